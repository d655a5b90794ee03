/*
 * Checks a machine link sitting on top of a test machine, which runs that machine's recipes for
 * crafting jobs started from a terminal. The helpers act as the client player. They build a
 * powered core with chips, a terminal, the machine and the link; click slots and screen rows; and
 * send CraftActionPayload packets. They read what the client was sent: stock and jobs through
 * ClientStock, recipe rows through a private static field of MachineLinkScreen. until ticks the
 * game until a condition holds and fails the test otherwise. The tests cover recipe lists, a full
 * job, filing junk, stuck machines, cancelling, failing recipes, remembering an unlisted machine,
 * and save and reload.
 */
package com.obnerel.foundrylogistics.link;

import static org.junit.jupiter.api.Assertions.*;

import com.obnerel.foundrylogistics.TestGame;
import com.obnerel.foundrylogistics.client.ClientStock;
import com.obnerel.foundrylogistics.client.MachineLinkScreen;
import com.obnerel.foundrylogistics.crafting.Reason;
import com.obnerel.foundrylogistics.net.NodeStatus;
import com.obnerel.foundrylogistics.network.CraftActionPayload;
import com.obnerel.foundrylogistics.network.CraftActionPayload.Action;
import com.obnerel.foundrylogistics.network.JobsPayload;
import com.obnerel.foundrylogistics.network.LinkRecipesPayload;
import com.obnerel.foundrylogistics.registry.ModBlocks;
import com.obnerel.foundrylogistics.storage.ItemKey;
import com.obnerel.foundrylogistics.storage.StackKey;
import com.obnerel.foundrytest.FoundryTest;
import com.obnerel.foundrytest.Press;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Optional;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;

/** Job 14: a machine link runs a test machine's recipes for crafting jobs. */
class MachineLinkTest {
    /**
     * LINK is straight above MACHINE, and TERMINAL is next to CORE.
     */
    static final BlockPos CORE = new BlockPos(0, 1, 0), TERMINAL = new BlockPos(0, 1, 1), LINK = new BlockPos(1, 1, 0),
            MACHINE = new BlockPos(1, 0, 0);
    /**
     * The recipe ids in the order the link lists them.
     */
    static final String DUD = "foundrytest:press_dud", PLATE = "foundrytest:press_plate";

    // ------------------------------------------------------------------ what a player does

    /** An online core (four logic chips, a full FE buffer), a terminal beside it, the machine and a link on top of it. */
    static void build(TestGame g, Item machine) {
        g.place(g.player, ModBlocks.CORE_ITEM.get(), CORE);
        // Four logic chips go into inventory slot 9, and shift-clicking menu slot 2 moves them
        // into the core.
        g.player.getInventory().setItem(9, new ItemStack(FoundryTest.LOGIC_CHIP.get(), 4));
        g.use(g.player, CORE);
        click(2, ClickType.QUICK_MOVE);
        close();
        IEnergyStorage energy = g.level.getCapability(Capabilities.EnergyStorage.BLOCK, CORE, null);
        // Keeps offering energy until a call accepts nothing, so the buffer ends full whatever a
        // single call may take.
        while (energy.receiveEnergy(Integer.MAX_VALUE, false) > 0) {
        }
        g.place(g.player, ModBlocks.TERMINAL_ITEM.get(), TERMINAL);
        g.place(g.player, machine, MACHINE);
        g.place(g.player, ModBlocks.MACHINE_LINK_ITEM.get(), LINK); // placed on the machine's top: it faces down
        g.tick(2);
    }

    static Player client() {
        return Minecraft.getInstance().player;
    }

    static void click(int slot, ClickType type) {
        // Sends the click through the client's game mode with mouse button 0, for the open menu's
        // containerId, as a real click would.
        Minecraft.getInstance().gameMode.handleInventoryMouseClick(client().containerMenu.containerId, slot, 0, type, client());
    }

    static void close() {
        Minecraft.getInstance().gameMode.closeContainer();
    }

    /** Opens the terminal and shift-clicks the stack from the hotbar into the network. */
    static void terminal(TestGame g, Item item, int count) {
        g.use(g.player, TERMINAL);
        // With a count of 0 no item is touched, so terminal(g, null, 0) only opens the terminal
        // and ticks once, and later ClientStock reads use its containerId.
        if (count > 0) {
            g.player.getInventory().setItem(0, new ItemStack(item, count));
            click(0, ClickType.QUICK_MOVE);
        }
        g.tick(1);
    }

    static void send(Action action, long id, Item item, long amount) {
        // The packet carries the open menu's containerId. The id is 0 for START and the job's id
        // for CANCEL, and the amount is how many items to craft.
        PacketDistributor.sendToServer(new CraftActionPayload(client().containerMenu.containerId, action, id,
                Optional.of((StackKey) key(item)), amount));
    }

    /** Opens the link's menu; clicks the given rows of its screen's recipe list. */
    static MachineLinkMenu link(TestGame g, int... rows) {
        g.use(g.player, LINK);
        g.tick(1);
        AbstractContainerScreen<?> screen = (AbstractContainerScreen<?>) Minecraft.getInstance().screen;
        for (int row : rows) {
            // Rows are 20 pixels apart, starting 40 below the top of the GUI, so row 1 is clicked
            // at y = top + 60; each click is followed by a tick.
            screen.mouseClicked(screen.getGuiLeft() + 14, screen.getGuiTop() + 40 + row * 20, 0);
            g.tick(1);
        }
        return (MachineLinkMenu) client().containerMenu;
    }

    /** The recipe list the link screen shows: "id=enabled" per row. */
    static List<String> rows() throws ReflectiveOperationException {
        // Reads the private static field last by reflection.
        Field last = MachineLinkScreen.class.getDeclaredField("last");
        last.setAccessible(true);
        LinkRecipesPayload payload = (LinkRecipesPayload) last.get(null);
        // A payload sent for another window is ignored, so rows from an earlier menu are never
        // returned.
        if (payload == null || payload.windowId() != client().containerMenu.containerId) return List.of();
        // For example "foundrytest:press_plate=true".
        return payload.recipes().stream().map(view -> view.id() + "=" + view.enabled()).toList();
    }

    static ItemKey key(Item item) {
        return ItemKey.of(new ItemStack(item));
    }

    static long stock(Item item) {
        return ClientStock.amount(client().containerMenu.containerId, key(item));
    }

    /** The terminal's jobs view: the only job. */
    static JobsPayload.View job() {
        List<JobsPayload.View> jobs = ClientStock.jobs(client().containerMenu.containerId);
        // Fails, printing the job list, unless there is exactly one job.
        assertEquals(1, jobs.size(), jobs::toString);
        return jobs.getFirst();
    }

    static boolean job(String state, String reason) {
        List<JobsPayload.View> jobs = ClientStock.jobs(client().containerMenu.containerId);
        // A null state or reason matches any value.
        return jobs.size() == 1 && (state == null || jobs.getFirst().state().equals(state))
                && (reason == null || jobs.getFirst().reason().equals(reason));
    }

    /** A one-plate job on the mill with the plate recipe enabled; the machine, held by redstone, holds its inputs. */
    static void heldPlateJob(TestGame g) {
        build(g, Press.MILL_ITEM.get());
        terminal(g, Items.IRON_INGOT, 2);
        close();
        link(g, 1);
        close();
        // A signal of 15 on the machine holds it, and until then waits for both ingots to sit in
        // its slot 0.
        g.level.setSignal(MACHINE, 15);
        terminal(g, null, 0);
        send(Action.START, 0, Press.PLATE.get(), 1);
        until(g, 40, () -> machine(g).getStackInSlot(0).getCount() == 2);
    }

    static int until(TestGame g, int max, BooleanSupplier done) {
        for (int t = 0; t < max; t++) {
            // Returns how many ticks passed before the condition held, which is 0 if it already
            // held.
            if (done.getAsBoolean()) return t;
            g.tick(1);
        }
        fail("not within " + max + " ticks");
        return max;
    }

    static IItemHandler machine(TestGame g) {
        // The machine is read through its top face, where the link sits.
        return g.level.getCapability(Capabilities.ItemHandler.BLOCK, MACHINE, Direction.UP);
    }

    // ------------------------------------------------------------------ the job

    @Test
    void linkMenuListsRecipesAndTheLinkCraftsAJobThroughTheMachine() throws Exception {
        try (TestGame g = TestGame.start()) {
            build(g, Press.MILL_ITEM.get());
            terminal(g, Items.IRON_INGOT, 10);
            close();

            MachineLinkMenu menu = link(g);
            assertEquals(NodeStatus.ONLINE, menu.status());
            assertNull(menu.reason());
            assertEquals(List.of(DUD + "=false", PLATE + "=false"), rows());
            // Clicking row 1 turns on the plate recipe, which was off.
            link(g, 1);
            assertEquals(List.of(DUD + "=false", PLATE + "=true"), rows());
            close();

            terminal(g, null, 0);
            // Trace: 10 ingots make 5 plates, 2 ingots each, the same 2 that heldPlateJob's one
            // plate loads, so no ingots are left.
            send(Action.START, 0, Press.PLATE.get(), 5);
            until(g, 200, () -> job("done", null));
            assertEquals(5, stock(Press.PLATE.get()));
            assertEquals(0, stock(Items.IRON_INGOT));
            assertTrue(machine(g).getStackInSlot(0).isEmpty() && machine(g).getStackInSlot(1).isEmpty());
        }
    }

    // ------------------------------------------------------------------ rules the job rests on

    @Test
    void idleLinkFilesWhatIsNotAnInputEverySecond() {
        try (TestGame g = TestGame.start()) {
            build(g, Press.MILL_ITEM.get());
            // Sticks are not an input; until allows 21 ticks, one more than a second, for them to
            // reach the net.
            machine(g).insertItem(0, new ItemStack(Items.STICK, 3), false); // a hopper feeds the machine junk
            terminal(g, null, 0);
            until(g, 21, () -> stock(Items.STICK) == 3);
            assertTrue(machine(g).getStackInSlot(0).isEmpty());
        }
    }

    @Test
    void aMachineThatStopsIsReportedStuckUntilItRunsAgain() {
        try (TestGame g = TestGame.start()) {
            build(g, Press.MILL_ITEM.get());
            terminal(g, Items.IRON_INGOT, 2);
            close();
            link(g, 1);
            close();
            g.level.setSignal(MACHINE, 15); // a lever holds the machine
            terminal(g, null, 0);
            send(Action.START, 0, Press.PLATE.get(), 1);
            // The stuck reason appears no sooner than 590 ticks after the job starts.
            int waited = until(g, 700, () -> job(null, Reason.MACHINE_STUCK.id()));
            assertTrue(waited >= 590, "stuck after " + waited);
            assertEquals(2, machine(g).getStackInSlot(0).getCount());
            close();
            assertEquals(Reason.MACHINE_STUCK, link(g).reason());
            close();

            g.level.setSignal(MACHINE, 0);
            terminal(g, null, 0);
            until(g, 100, () -> job("done", null));
            // Once the job is done, its reason is the empty string.
            assertEquals("", job().reason());
            assertEquals(1, stock(Press.PLATE.get()));
        }
    }

    @Test
    void cancelledWorkIsLeftInTheMachineAndItsProductFiledLater() {
        try (TestGame g = TestGame.start()) {
            heldPlateJob(g);
            // The job runs 20 ticks before the cancel, then 20 more before its reason is checked.
            g.tick(20);
            send(Action.CANCEL, job().id(), Press.PLATE.get(), 0);
            until(g, 40, () -> job("cancelled", null));
            g.tick(20);
            assertEquals(Reason.LEFT_IN_MACHINE.id(), job().reason());
            // The reason's args name the item left in the machine, the iron ingot.
            assertEquals(List.of(key(Items.IRON_INGOT)), job().args());

            g.level.setSignal(MACHINE, 0); // released work drains: the product still reaches the net
            until(g, 60, () -> stock(Press.PLATE.get()) == 1);
            assertEquals(0, stock(Items.IRON_INGOT));
        }
    }

    @Test
    void anUncertainRecipeThatKeepsFailingEndsInOutputsMissing() {
        try (TestGame g = TestGame.start()) {
            // The sieve is fed 16 redstone, and row 0 turns on the recipe that gives gold.
            build(g, Press.SIEVE_ITEM.get());
            terminal(g, Items.REDSTONE, 16);
            close();
            link(g, 0);
            close();
            terminal(g, null, 0);
            send(Action.START, 0, Items.GOLD_INGOT, 1);
            until(g, 800, () -> job(null, Reason.OUTPUTS_MISSING.id()));
            // Each lost operation was handed out again with fresh inputs until more than 8 were lost.
            assertEquals(16 - 9, stock(Items.REDSTONE));
            // The job stays running with OUTPUTS_MISSING as its reason.
            assertEquals("running", job().state());
            close();
            assertEquals(Reason.OUTPUTS_MISSING, link(g).reason());
        }
    }

    @Test
    void rememberReadsAnUnlistedMachineByTheRecipeTypeNamedLikeIt() throws Exception {
        try (TestGame g = TestGame.start()) {
            build(g, Press.PRESS_ITEM.get());
            MachineLinkMenu menu = link(g);
            // The press is not listed: the link reports UNSUPPORTED and shows no rows.
            assertEquals(Reason.UNSUPPORTED, menu.reason());
            assertEquals(List.of(), rows());

            // After BUTTON_REMEMBER the reason clears and the press lists the same two ids as the
            // mill.
            Minecraft.getInstance().gameMode.handleInventoryButtonClick(menu.containerId, MachineLinkMenu.BUTTON_REMEMBER);
            g.tick(1);
            assertNull(menu.reason());
            assertEquals(List.of(DUD + "=false", PLATE + "=false"), rows());
        } finally {
            // The remembered profile is kept for the whole run; other tests meet the press unread.
            LinkProfiles.override(Press.PRESS.get(), null);
        }
    }

    @Test
    void enabledRecipesAndTheWorkInHandSurviveASaveAndReload() throws Exception {
        // Not in a try block, because the first game must be closed before restart reopens its
        // world.
        TestGame before = TestGame.start();
        heldPlateJob(before);
        before.close();

        try (TestGame g = TestGame.restart(before)) {
            // The hold signal is set again on the restarted level.
            g.level.setSignal(MACHINE, 15);
            link(g);
            assertEquals(List.of(DUD + "=false", PLATE + "=true"), rows());
            close();
            // The link still knows the operation it started: cancelled, it is reported left in the machine.
            terminal(g, null, 0);
            until(g, 40, () -> job("running", null));
            send(Action.CANCEL, job().id(), Press.PLATE.get(), 0);
            until(g, 40, () -> job("cancelled", Reason.LEFT_IN_MACHINE.id()));
        }
    }
}
