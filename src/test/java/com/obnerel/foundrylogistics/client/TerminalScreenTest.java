package com.obnerel.foundrylogistics.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnerel.foundrylogistics.TestGame;
import com.obnerel.foundrylogistics.client.widget.SideTab;
import com.obnerel.foundrylogistics.core.CoreBlockEntity;
import com.obnerel.foundrylogistics.network.JobsPayload;
import com.obnerel.foundrylogistics.registry.ModBlocks;
import com.obnerel.foundrylogistics.storage.ItemKey;
import com.obnerel.foundrylogistics.terminal.TerminalMenu;
import com.obnerel.foundrytest.FoundryTest;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Job 17: the terminal screen driven by the player's clicks, keys and typing. */
class TerminalScreenTest {
    static final Minecraft MC = Minecraft.getInstance();
    static final GuiGraphics GFX = new GuiGraphics();
    static final ItemKey STICK = ItemKey.of(new ItemStack(Items.STICK));

    /** Server ticks, each followed by a client frame: the screen ticks and draws. */
    static void frames(TestGame game, int n) {
        for (int i = 0; i < n; i++) {
            game.tick(1);
            if (MC.screen != null) {
                MC.screen.tick();
                MC.screen.render(GFX, -1, -1, 0);
            }
        }
    }

    static void click(double x, double y, int button) {
        MC.screen.render(GFX, (int) x, (int) y, 0);
        MC.screen.mouseClicked(x, y, button);
        MC.screen.mouseReleased(x, y, button);
        MinecraftServer.current().tickServer(); // the server syncs the menu (carried stack) before the next click
    }

    static void type(String text) {
        for (char c : text.toCharArray()) MC.screen.charTyped(c, 0);
    }

    static void key(int key) {
        MC.screen.keyPressed(key, 0, 0);
    }

    static <T extends AbstractWidget> T widget(Class<T> type, int index) {
        return MC.screen.children().stream().filter(type::isInstance).map(type::cast).skip(index).findFirst().orElseThrow();
    }

    static void press(AbstractWidget widget) {
        click(widget.getX() + 3, widget.getY() + 3, 0);
    }

    static AbstractContainerScreen<?> screen() {
        return (AbstractContainerScreen<?>) MC.screen;
    }

    /** A click on the menu slot with this index, where the screen draws it. */
    static void slot(int index, int button) {
        Slot slot = screen().getMenu().slots.get(index);
        click(screen().getGuiLeft() + slot.x + 8, screen().getGuiTop() + slot.y + 8, button);
    }

    /** A click on a stock grid cell. */
    static void cell(int column, int row, int button) {
        click(screen().getGuiLeft() + 16 + column * 18, screen().getGuiTop() + 38 + row * 18, button);
    }

    /** Clears the search box (right click) and types into it. */
    static void search(String text) {
        EditBox box = widget(EditBox.class, 0);
        click(box.getX() + 1, box.getY() + 1, 1);
        press(box);
        type(text);
    }

    /** Where the amount popup's card lies: {x, y}. */
    static int[] popup() {
        return new int[] {screen().getGuiLeft() + 4, Math.max(2, Math.min(screen().getGuiTop() + 20, MC.screen.height - 178))};
    }

    /**
     * An online core with a crafting terminal beside it; the player shift-clicks inventory slots
     * 20 to 23 into the net, lays two planks in the grid and remembers the sticks pattern.
     */
    static TerminalScreen terminalWithSticks(TestGame game, ItemStack... stock) {
        BlockPos core = new BlockPos(0, 1, 2);
        game.onlineCore(core);
        game.place(game.player, ModBlocks.CRAFTING_TERMINAL_ITEM.get(), core.relative(Direction.EAST));
        game.player.getInventory().setItem(20, new ItemStack(Items.OAK_PLANKS, 20));
        for (int i = 0; i < stock.length; i++) game.player.getInventory().setItem(21 + i, stock[i]);
        game.use(game.player, core.relative(Direction.EAST));
        Screen.setModifiers(true, false);
        for (int i = 20; i < 21 + stock.length; i++) slot(i, 0);
        frames(game, 11);
        search("plank");
        for (int gridSlot : new int[] {36, 39}) {
            cell(0, 0, 1); // shift + right: one plank onto the cursor
            Screen.setModifiers(false, false);
            slot(gridSlot, 0);
            Screen.setModifiers(true, false);
        }
        Screen.setModifiers(false, false);
        press(widget(SideTab.class, 1)); // remember
        frames(game, 11);
        return (TerminalScreen) MC.screen;
    }

    @Test
    void terminalScreenFromPlayerInput() {
        try (TestGame game = TestGame.start()) {
            TerminalScreen screen = terminalWithSticks(game, new ItemStack(Items.IRON_INGOT, 10),
                    new ItemStack(FoundryTest.MEMORY_CHIP_2.get()));
            TerminalMenu server = (TerminalMenu) game.player.containerMenu;
            int window = server.containerId;
            CoreBlockEntity core = server.core();
            assertEquals(1, ClientStock.patterns(window).size());
            assertTrue(ClientStock.entry(window, STICK).craftable());
            assertEquals(18, ClientStock.amount(window, ItemKey.of(new ItemStack(Items.OAK_PLANKS))));

            // Search filters: @mod, #tag and plain words, read by what a click on the first cell takes.
            search("@foundrytest");
            cell(0, 0, 0);
            assertTrue(server.getCarried().is(FoundryTest.MEMORY_CHIP_2.get()));
            cell(0, 0, 0); // carried: inserted back
            assertTrue(server.getCarried().isEmpty());
            search("#ingots");
            cell(0, 0, 1); // right: half a stack
            assertEquals(new ItemStack(Items.IRON_INGOT, 5).toString(), server.getCarried().toString());
            cell(0, 0, 0);
            search("plank");
            Screen.setModifiers(true, false);
            cell(0, 0, 0); // shift + left: a stack to the inventory
            Screen.setModifiers(false, false);
            assertEquals(18, game.player.getInventory().items.stream().filter(s -> s.is(Items.OAK_PLANKS)).mapToInt(ItemStack::getCount).sum());
            frames(game, 11);
            assertEquals(0, ClientStock.amount(window, ItemKey.of(new ItemStack(Items.OAK_PLANKS))));

            // Middle click on the craftable sticks opens the popup; an amount typed there is previewed and started.
            search("stick");
            cell(0, 0, 2);
            key(GLFW.GLFW_KEY_BACKSPACE);
            type("8");
            frames(game, 6);
            assertEquals(8, ClientStock.preview(window).amount());
            assertEquals(8, ClientStock.preview(window).lines().getFirst().crafted());
            int[] p = popup();
            click(p[0] + 145, p[1] + 38, 0); // Start
            frames(game, 2);
            List<JobsPayload.View> jobs = ClientStock.jobs(window);
            assertEquals(1, jobs.size());
            assertEquals(8, jobs.getFirst().amount());

            // The jobs view lists the job; its cross cancels it.
            press(widget(SideTab.class, 0));
            click(screen.getGuiLeft() + 161, screen.getGuiTop() + 39, 0);
            frames(game, 2);
            assertTrue(List.of("returning", "cancelled").contains(ClientStock.jobs(window).getFirst().state()));
            press(widget(SideTab.class, 0));

            // Ctrl + click opens the popup again: keep Set, then Remove.
            Screen.setModifiers(false, true);
            cell(0, 0, 0);
            Screen.setModifiers(false, false);
            click(p[0] + 12, p[1] + 149, 1); // the keep field, cleared
            type("16");
            click(p[0] + 99, p[1] + 151, 0); // Set
            frames(game, 11);
            assertEquals(16, ClientStock.entry(window, STICK).keep());
            assertEquals(16, core.crafting().keepTarget(STICK));
            cell(0, 0, 2);
            click(p[0] + 153, p[1] + 151, 0); // Remove
            assertEquals(0, core.crafting().keepTarget(STICK));

            // Patterns view: left opens the pattern's popup (its preview comes back), right forgets it.
            press(widget(SideTab.class, 2));
            cell(0, 0, 0);
            frames(game, 6);
            assertEquals(STICK, ClientStock.preview(window).target());
            key(GLFW.GLFW_KEY_ESCAPE);
            cell(0, 0, 1);
            frames(game, 2);
            assertEquals(0, ClientStock.patterns(window).size());
            press(widget(SideTab.class, 2));

            // Rail: to the net, then (one plank laid again) to the inventory.
            press(widget(SideTab.class, 3));
            assertTrue(server.craftGrid().isEmpty());
            frames(game, 11);
            assertEquals(2, ClientStock.amount(window, ItemKey.of(new ItemStack(Items.OAK_PLANKS))));
            search("plank");
            Screen.setModifiers(true, false);
            cell(0, 0, 1);
            Screen.setModifiers(false, false);
            slot(36, 0);
            assertEquals(1, server.craftGrid().getItem(0).getCount());
            press(widget(SideTab.class, 4));
            assertTrue(server.craftGrid().isEmpty());
            assertEquals(19, game.player.getInventory().items.stream().filter(s -> s.is(Items.OAK_PLANKS)).mapToInt(ItemStack::getCount).sum());
        }
    }

    /** The amount field may not ask for more than the server grants (1,000,000), or no preview ever matches it. */
    @Test
    void typedAmountStaysWithinWhatTheServerPlans() {
        try (TestGame game = TestGame.start()) {
            terminalWithSticks(game);
            int window = game.player.containerMenu.containerId;
            search("stick");
            cell(0, 0, 2);
            key(GLFW.GLFW_KEY_BACKSPACE);
            type("9999999");
            frames(game, 6);
            key(GLFW.GLFW_KEY_ENTER); // Start as Enter
            frames(game, 2);
            assertEquals(1, ClientStock.jobs(window).size());
            assertTrue(ClientStock.jobs(window).getFirst().amount() <= 1_000_000);
        }
    }
}
