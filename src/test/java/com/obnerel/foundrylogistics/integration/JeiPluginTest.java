/*
 * Checks the JEI plugin by playing JEI. The nested Jei class collects the plugin's GUI handlers
 * and transfer handlers. It also serves as the transfer helper, so user errors come back as
 * Refusal records holding their message and slots. Slot and Slots lay a recipe out as JEI would,
 * and each Slot keeps the highlight colour drawn over it. Tests open a crafting terminal or a
 * plain terminal on the client and call transfer the way the recipe screen does: with doTransfer
 * false for checks, highlights and tooltips, and with true to act. They then read the grid, the
 * preview the amount popup asks for, or the refusal message.
 */
package com.obnerel.foundrylogistics.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnerel.foundrylogistics.TestGame;
import com.obnerel.foundrylogistics.client.ClientStock;
import com.obnerel.foundrylogistics.client.TerminalScreen;
import com.obnerel.foundrylogistics.jeiintegration.FoundryLogisticsJeiPlugin;
import com.obnerel.foundrylogistics.network.CraftActionPayload;
import com.obnerel.foundrylogistics.network.CraftPreviewPayload;
import com.obnerel.foundrylogistics.registry.ModBlocks;
import com.obnerel.foundrylogistics.storage.ItemKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import mezz.jei.api.constants.RecipeTypes;
import mezz.jei.api.gui.handlers.IGuiContainerHandler;
import mezz.jei.api.gui.ingredient.IRecipeSlotView;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.transfer.IRecipeTransferError;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandler;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandlerHelper;
import mezz.jei.api.recipe.transfer.IUniversalRecipeTransferHandler;
import mezz.jei.api.registration.IGuiHandlerRegistration;
import mezz.jei.api.registration.IRecipeTransferRegistration;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.neoforged.fml.loading.HostClient;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;

/** Job 21: JEI loads the plugin, shows recipes over the terminal and asks its handlers to transfer them. */
class JeiPluginTest {
    /** Plays JEI: takes the plugin's registrations and runs transfers the way its recipe screen does. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    static final class Jei implements IGuiHandlerRegistration, IRecipeTransferRegistration, IRecipeTransferHandlerHelper {
        // Handlers stay in registration order; transfer picks the first handler that matches.
        final List<IGuiContainerHandler> gui = new ArrayList<>();
        final List<IRecipeTransferHandler> handlers = new ArrayList<>();
        final List<IUniversalRecipeTransferHandler> universal = new ArrayList<>();

        Jei() {
            FoundryLogisticsJeiPlugin plugin = new FoundryLogisticsJeiPlugin();
            plugin.registerGuiHandlers(this);
            // Only these two registration hooks are called; the plugin's other hooks never run
            // here.
            plugin.registerRecipeTransferHandlers(this);
        }

        // The screen class is dropped; extraAreas asks every handler.
        @Override public <T extends AbstractContainerScreen<?>> void addGuiContainerHandler(Class<? extends T> c, IGuiContainerHandler<T> h) { gui.add(h); }
        @Override public IRecipeTransferHandlerHelper getTransferHelper() { return this; }
        @Override public <C extends AbstractContainerMenu, R> void addRecipeTransferHandler(IRecipeTransferHandler<C, R> h, RecipeType<R> type) {
            // Each per-type handler must report the recipe type it was registered under.
            assertEquals(type, h.getRecipeType());
            handlers.add(h);
        }
        @Override public <C extends AbstractContainerMenu> void addUniversalRecipeTransferHandler(IUniversalRecipeTransferHandler<C> h) { universal.add(h); }
        @Override public IRecipeTransferError createUserErrorWithTooltip(Component message) { return new Refusal(message, List.of()); }
        // The slots are copied, so a test can count which slots a refusal names.
        @Override public IRecipeTransferError createUserErrorForMissingSlots(Component message, Collection<IRecipeSlotView> slots) { return new Refusal(message, List.copyOf(slots)); }

        List<Rect2i> extraAreas(AbstractContainerScreen<?> screen) {
            List<Rect2i> out = new ArrayList<>();
            // Areas from every GUI handler are joined into one list.
            for (IGuiContainerHandler h : gui) out.addAll(h.getGuiExtraAreas(screen));
            return out;
        }

        /** The transfer button: the handler for the recipe type and open menu, else the universal one. */
        IRecipeTransferError transfer(RecipeType<?> type, Object recipe, Slots slots, boolean doTransfer) {
            AbstractContainerMenu menu = Minecraft.getInstance().player.containerMenu;
            for (IRecipeTransferHandler h : handlers) {
                // The first handler whose recipe type and container class both match wins;
                // maxTransfer is passed as false.
                if (h.getRecipeType().equals(type) && h.getContainerClass().isInstance(menu)) {
                    return h.transferRecipe(menu, recipe, slots, Minecraft.getInstance().player, false, doTransfer);
                }
            }
            // Falls back to the first universal handler, which must accept the open menu.
            IUniversalRecipeTransferHandler h = universal.getFirst();
            assertTrue(h.getContainerClass().isInstance(menu));
            return h.transferRecipe(menu, recipe, slots, Minecraft.getInstance().player, false, doTransfer);
        }
    }

    record Refusal(Component message, List<IRecipeSlotView> slots) implements IRecipeTransferError {
        /**
         * Marks refusals as USER_FACING, apart from the COSMETIC results that only highlight.
         */
        @Override public Type getType() { return Type.USER_FACING; }
    }

    /** A shown recipe slot; remembers the tint JEI was asked to draw over it. */
    static final class Slot implements IRecipeSlotView {
        final List<ItemStack> stacks;
        /**
         * Stays 0 until drawHighlight runs, so 0 means untinted.
         */
        int tint;

        Slot(List<ItemStack> stacks) { this.stacks = stacks; }
        @Override public Stream<ItemStack> getItemStacks() { return stacks.stream(); }
        /**
         * Empty for a slot with no stacks, such as a blank grid cell.
         */
        @Override public Optional<ItemStack> getDisplayedItemStack() { return stacks.stream().findFirst(); }
        @Override public void drawHighlight(GuiGraphics graphics, int colour) { tint = colour; }
    }

    record Slots(List<Slot> inputs, List<Slot> outputs) implements IRecipeSlotsView {
        @Override public List<IRecipeSlotView> getSlotViews(RecipeIngredientRole role) {
            // copyOf widens List<Slot> to List<IRecipeSlotView>; any role other than INPUT gets
            // the outputs.
            return List.copyOf(role == RecipeIngredientRole.INPUT ? inputs : outputs);
        }

        /** A recipe laid out as JEI lays it: one input slot per ingredient, one output slot. */
        static Slots of(Recipe<?> recipe) {
            List<Slot> inputs = new ArrayList<>();
            // An empty ingredient still gets a slot, with no stacks, so slot positions match the
            // recipe's ingredient order.
            for (Ingredient ingredient : recipe.getIngredients()) inputs.add(new Slot(List.of(ingredient.getItems())));
            // The result is read through the client level's registry access.
            ItemStack out = recipe.getResultItem(Minecraft.getInstance().level.registryAccess());
            return new Slots(inputs, List.of(new Slot(List.of(out))));
        }

        static Slots output(ItemStack... out) {
            // Output only, for handlers that look at nothing but the product.
            return new Slots(List.of(), List.of(new Slot(List.of(out))));
        }
    }

    static RecipeHolder<?> recipe(TestGame game, String name) {
        // orElseThrow fails the test at once if the recipe is not loaded.
        return game.level.getRecipeManager().byKey(ResourceLocation.fromNamespaceAndPath("foundrytest", name)).orElseThrow();
    }

    static List<String> lines(IRecipeTransferError error) {
        List<String> out = new ArrayList<>();
        // getTooltip hands over the line list; each line is kept as its plain string.
        error.getTooltip(lines -> lines.forEach(line -> out.add(line.getString())));
        return out;
    }

    @Test
    void craftingTransferFillsTheGridAndOtherRecipesOpenTheAmountPopup() {
        try (TestGame game = TestGame.start()) {
            BlockPos core = new BlockPos(0, 1, 2);
            game.onlineCore(core);
            game.place(game.player, ModBlocks.CRAFTING_TERMINAL_ITEM.get(), core.relative(Direction.EAST));
            game.place(game.player, ModBlocks.TERMINAL_ITEM.get(), core.relative(Direction.WEST));
            // JEI runs for an operator who joins now: the server's transfer cooldown is kept per
            // player across worlds, so no other test's transfer meets this one.
            ServerPlayer op = game.join("JeiUser");
            // Permission level 2 makes the joining player an operator.
            op.setPermissionLevel(2);
            HostClient.join(op);
            Jei jei = new Jei();
            RecipeHolder<?> chest = recipe(game, "jei_chest");

            game.use(op, core.relative(Direction.EAST));
            TerminalScreen screen = (TerminalScreen) Minecraft.getInstance().screen;
            // Window id of the crafting terminal, used by the actions below.
            int window = screen.getMenu().containerId;
            game.tick(2);
            // Tab and rail lie outside the window.
            List<Rect2i> areas = jei.extraAreas(screen);
            // The crafting terminal has two extra areas; each must end by the window's left edge
            // (plus 1) or begin at its right side (plus 193).
            assertEquals(2, areas.size());
            assertTrue(areas.stream().allMatch(a -> a.getX() + a.getWidth() <= screen.getGuiLeft() + 1
                    || a.getX() >= screen.getGuiLeft() + 193));

            // Nothing stocked, nothing craftable: refused, every slot named.
            Slots shown = Slots.of(chest.value());
            // doTransfer false only checks; with nothing stocked or craftable the handler refuses.
            Refusal refused = (Refusal) jei.transfer(RecipeTypes.CRAFTING, chest, shown, false);
            assertEquals("Nothing to move", refused.message().getString());
            // Three slots are named: the recipe's inputs that are not blank.
            assertEquals(3, refused.slots().size());

            // One stone into the net; an iron-to-sticks pattern remembered, its iron put away.
            op.getInventory().setItem(20, new ItemStack(Items.STONE));
            op.getInventory().setItem(21, new ItemStack(Items.IRON_INGOT));
            // The stone is shift-clicked into the net.
            game.click(20, 0, ClickType.QUICK_MOVE);
            game.click(21, 0, ClickType.PICKUP);
            // The iron goes into grid cell 0 (menu slot 36) as the pattern's sample.
            game.click(36, 0, ClickType.PICKUP);
            PacketDistributor.sendToServer(CraftActionPayload.of(window, CraftActionPayload.Action.REMEMBER));
            // REMEMBER saves the pattern from the grid, then GRID_TO_NET puts the iron into the
            // net.
            PacketDistributor.sendToServer(CraftActionPayload.of(window, CraftActionPayload.Action.GRID_TO_NET));
            game.tick(2);

            shown = Slots.of(chest.value());
            IRecipeTransferError marks = jei.transfer(RecipeTypes.CRAFTING, chest, shown, false);
            assertEquals(IRecipeTransferError.Type.COSMETIC, marks.getType());
            // Only the redstone cannot be had, so one slot is missing.
            assertEquals(1, marks.getMissingCountHint());
            // Drawing the error writes each slot's highlight into its tint.
            marks.showError(new GuiGraphics(), 0, 0, shown, 0, 0);
            // stick craftable (green), redstone missing (red), stone stocked and the blank cell untinted
            assertEquals(List.of(0x8035C8B4, 0x80FF6B5E, 0, 0), shown.inputs().stream().map(s -> s.tint).toList());
            assertEquals(List.of("Will be crafted: item.minecraft.stick", "Missing: item.minecraft.redstone", "Click to fill the grid"), lines(marks));

            // A null result means the transfer went ahead.
            assertNull(jei.transfer(RecipeTypes.CRAFTING, chest, shown, true));
            game.tick(1);
            // The shape sits top-left at its own width: the stone (third input) lands in cell 3.
            assertTrue(op.containerMenu.getSlot(36 + 3).getItem().is(Items.STONE));
            // With width 2 in a 3-wide grid, input i goes to row i / 2, column i % 2; the stone (i
            // = 2) lands in 1 * 3 + 0 = 3. Cell 1 would hold the redstone, which the network
            // lacks, so it stays empty.
            assertTrue(op.containerMenu.getSlot(36 + 1).getItem().isEmpty());

            // The plain terminal: a crafting recipe asks for its output, 4 sticks.
            screen.onClose();
            game.use(op, core.relative(Direction.WEST));
            TerminalScreen plain = (TerminalScreen) Minecraft.getInstance().screen;
            game.tick(2);
            // The plain terminal has only one extra area.
            assertEquals(1, jei.extraAreas(plain).size());
            RecipeHolder<?> sticks = recipe(game, "jei_stick");
            assertNull(jei.transfer(RecipeTypes.CRAFTING, sticks, Slots.of(sticks.value()), true));
            // JEI closes its recipe view: the terminal screen is shown again with the popup open
            // on 4, so a typed 0 makes 40, and the popup asks the server for that preview.
            Minecraft.getInstance().setScreen(plain);
            // Appends to the popup's 4, making 40.
            plain.charTyped('0', 0);
            // The screen ticks give the popup time to send its preview request; the game tick then
            // brings the answer back.
            for (int i = 0; i < 5; i++) plain.tick();
            game.tick(1);
            CraftPreviewPayload preview = ClientStock.preview(plain.getMenu().containerId);
            assertEquals(ItemKey.of(new ItemStack(Items.STICK)), preview.target());
            assertEquals(40, preview.amount());
        }
    }

    @Test
    void stockIsPromisedOnceAndRequestsNeedACraftableOutput() {
        try (TestGame game = TestGame.start()) {
            BlockPos core = new BlockPos(0, 1, 2);
            game.onlineCore(core);
            game.place(game.player, ModBlocks.CRAFTING_TERMINAL_ITEM.get(), core.relative(Direction.EAST));
            // The stone stays in the player's inventory, not in the net.
            game.player.getInventory().setItem(20, new ItemStack(Items.STONE));
            game.use(game.player, core.relative(Direction.EAST));
            int window = Minecraft.getInstance().player.containerMenu.containerId;
            game.tick(2);
            Jei jei = new Jei();

            // One stone in the inventory fills one of the two stone slots, however often JEI asks in a tick.
            RecipeHolder<?> pair = recipe(game, "jei_pair");
            for (int i = 0; i < 3; i++) {
                // The pair recipe needs two stone. If both slots could claim the single stone, the
                // missing count would be 0; every call reports 1.
                assertEquals(1, jei.transfer(RecipeTypes.CRAFTING, pair, Slots.of(pair.value()), false).getMissingCountHint());
            }

            // Any other recipe type goes to the universal handler, which asks for the output.
            RecipeType<Object> other = new RecipeType<>(ResourceLocation.fromNamespaceAndPath("foundrytest", "other"), Object.class);
            // With no output slot there is nothing to ask for.
            Refusal none = (Refusal) jei.transfer(other, "recipe", new Slots(List.of(), List.of()), false);
            assertEquals("This recipe makes nothing", none.message().getString());
            // No remembered pattern makes sticks yet, so even a real transfer is refused.
            Refusal notCraftable = (Refusal) jei.transfer(other, "recipe", Slots.output(new ItemStack(Items.STICK)), true);
            assertEquals("The network cannot craft item.minecraft.stick", notCraftable.message().getString());

            game.player.getInventory().setItem(21, new ItemStack(Items.IRON_INGOT));
            // One tick before the clicks moves the new iron into the open menu.
            game.tick(1);
            game.click(21, 0, ClickType.PICKUP);
            game.click(36, 0, ClickType.PICKUP);
            // The pattern is remembered from the iron left in the grid; the iron is not moved to
            // the net.
            PacketDistributor.sendToServer(CraftActionPayload.of(window, CraftActionPayload.Action.REMEMBER));
            game.tick(2);
            IRecipeTransferError craft = jei.transfer(other, "recipe", Slots.output(new ItemStack(Items.STICK)), false);
            assertEquals(IRecipeTransferError.Type.COSMETIC, craft.getType());
            // The button takes the same colour as a craftable slot, and the tooltip offers to
            // craft the output.
            assertEquals(0x8035C8B4, craft.getButtonHighlightColor());
            assertEquals(List.of("Click to craft item.minecraft.stick"), lines(craft));
        }
    }
}
