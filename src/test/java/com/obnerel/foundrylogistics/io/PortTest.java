/*
 * Checks the port block, which ties the block below it to the net. It has three modes that the
 * mode button cycles: LINK shows a chest as net stock, IMPORT pulls the chest's items into the
 * net, and EXPORT fills the chest from the net. rig builds a fixed layout of an online core, an
 * interface at IFACE for reading and changing net stock, and a chest with a port on it. It leaves
 * the port's menu open, so game.button and game.click act on that menu. count sums a block's
 * handler slots, so the tests can compare the chest and the net before and after ticks. The tests
 * cover filters, redstone, export targets, statuses, priority, loops, the shared budget and a
 * limited scan window.
 */
package com.obnerel.foundrylogistics.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnerel.foundrylogistics.TestGame;
import com.obnerel.foundrylogistics.client.PortScreen;
import com.obnerel.foundrylogistics.net.NodeStatus;
import com.obnerel.foundrylogistics.registry.ModBlocks;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;
import org.junit.jupiter.api.Test;

/** Job 15: a port on an online net (4 operations a tick) with the host's chest below it. */
class PortTest {
    /**
     * CHEST is PORT.below(), which is where port() places the block, so rig's chest sits at CHEST;
     * IFACE is beside CORE.
     */
    static final BlockPos CORE = new BlockPos(2, 1, 0), PORT = new BlockPos(3, 1, 0),
            CHEST = new BlockPos(3, 0, 0), IFACE = new BlockPos(2, 1, 1);

    /** An online core with an interface beside it, then {@link #port} on a chest holding the given stacks. */
    static TestGame rig(ItemStack... inChest) {
        TestGame game = TestGame.start();
        game.onlineCore(CORE);
        game.place(game.player, ModBlocks.INTERFACE_ITEM.get(), IFACE);
        port(game, PORT, Items.CHEST, inChest);
        return game;
    }

    /** Places the block below pos (a chest gets the stacks), then a port on it, and opens the port's menu. */
    static void port(TestGame game, BlockPos pos, Item below, ItemStack... inChest) {
        game.place(game.player, below, pos.below());
        // Stack i goes into chest slot i and any remainder is dropped; the stacks are in place
        // before the port exists, so the port's first tick already sees them.
        for (int i = 0; i < inChest.length; i++) items(game, pos.below()).insertItem(i, inChest[i], false);
        game.place(game.player, ModBlocks.PORT_ITEM.get(), pos);
        // Using the port opens its menu, and the later button and click calls go to that menu.
        game.use(game.player, pos);
    }

    static IItemHandler items(TestGame game, BlockPos pos) {
        return game.level.getCapability(Capabilities.ItemHandler.BLOCK, pos, null);
    }

    /** How many of the item the block at pos holds, as its item capability shows it. */
    static int count(TestGame game, BlockPos pos, Item item) {
        IItemHandler h = items(game, pos);
        int n = 0;
        // Every slot is summed, so one item split over several slots counts as a single total.
        for (int i = 0; i < h.getSlots(); i++) if (h.getStackInSlot(i).is(item)) n += h.getStackInSlot(i).getCount();
        return n;
    }

    static PortMenu menu() {
        // Only valid while the open screen is a PortScreen; any other screen makes the cast throw
        // ClassCastException.
        return ((PortScreen) Minecraft.getInstance().screen).getMenu();
    }

    static PortMode stateMode(TestGame game) {
        // Reads the mode from the block state rather than from the menu.
        return game.level.getBlockState(PORT).getValue(PortBlock.MODE);
    }

    @Test
    void portLinksImportsAndExportsTheChest() {
        try (TestGame game = rig(new ItemStack(Items.STONE, 10))) {
            // A new port starts in LINK.
            assertEquals(PortMode.LINK, menu().mode());
            game.tick(1);
            assertEquals(10, count(game, IFACE, Items.STONE), "LINK shows the chest as net stock");
            // Trace: the chest's 10 stone less the 4 taken through the interface leaves the 6
            // asserted next.
            assertEquals(4, items(game, IFACE).extractItem(0, 4, false).getCount());
            assertEquals(6, count(game, CHEST, Items.STONE), "taking from the net takes from the chest");

            // Each press steps the mode LINK, IMPORT, EXPORT, then back to LINK, as
            // buttonsAndGhostSlotsReachTheMenu shows.
            game.button(PortMenu.BUTTON_MODE);
            assertEquals(PortMode.IMPORT, stateMode(game));
            game.tick(1);
            // The 6 stone lie in one chest slot, so a single tick moves all of them.
            assertEquals(0, count(game, CHEST, Items.STONE));
            assertEquals(6, count(game, IFACE, Items.STONE), "imported into the net's own storage");

            game.button(PortMenu.BUTTON_MODE);
            assertEquals(PortMode.EXPORT, stateMode(game));
            // Shift-clicking this stone puts stone in the filter; the assert on slot 9 below shows
            // the player's five are left as they were.
            game.player.getInventory().setItem(9, new ItemStack(Items.STONE, 5));
            game.click(9, 0, ClickType.QUICK_MOVE);
            // Two presses raise the target from 0 to 2. Export then stops with 2 stone in the
            // chest, and the net drops from 6 to 4.
            game.button(PortMenu.BUTTON_TARGET_UP);
            game.button(PortMenu.BUTTON_TARGET_UP);
            game.tick(2);
            assertEquals(2, count(game, CHEST, Items.STONE), "exported up to the target level");
            assertEquals(4, count(game, IFACE, Items.STONE));
            assertEquals(5, game.player.getInventory().getItem(9).getCount(), "the filter took a copy");
            assertEquals(2, menu().target());
            assertEquals(NodeStatus.TARGET_FULL, menu().status());
        }
    }

    @Test
    void buttonsAndGhostSlotsReachTheMenu() {
        try (TestGame game = rig()) {
            // One press gives WHITELIST; the press at 191 turns it back to BLACKLIST.
            game.button(PortMenu.BUTTON_FILTER_MODE);
            // Redstone presses step HIGH, LOW, then IGNORE, as redstoneModesGateTheWork shows, so
            // two presses give LOW.
            game.button(PortMenu.BUTTON_REDSTONE);
            game.button(PortMenu.BUTTON_REDSTONE);
            // One step down and then twelve up ends at MAX_PRIORITY, so the count of presses above
            // the maximum does not matter.
            game.button(PortMenu.BUTTON_PRIORITY_DOWN);
            for (int i = 0; i < 12; i++) game.button(PortMenu.BUTTON_PRIORITY_UP);
            // One stack step up and one single step down leave the target at 63.
            game.button(PortMenu.BUTTON_TARGET_UP_STACK);
            game.button(PortMenu.BUTTON_TARGET_DOWN);
            for (int i = 0; i < 3; i++) game.button(PortMenu.BUTTON_MODE);
            game.tick(1);
            PortMenu menu = menu();
            assertEquals(FilterMode.WHITELIST, menu.filterMode());
            assertEquals(RedstoneMode.LOW, menu.redstone());
            assertEquals(PortBlockEntity.MAX_PRIORITY, menu.priority(), "priority stops at the maximum");
            assertEquals(63, menu.target());
            assertEquals(PortMode.LINK, stateMode(game), "three presses cycle the mode back");
            // Two stack steps down from 63 would go below zero, and the target holds at 0 instead.
            game.button(PortMenu.BUTTON_TARGET_DOWN_STACK);
            game.button(PortMenu.BUTTON_TARGET_DOWN_STACK);
            game.button(PortMenu.BUTTON_FILTER_MODE);
            game.tick(1);
            assertEquals(0, menu.target(), "target stops at 0");
            assertEquals(FilterMode.BLACKLIST, menu.filterMode());

            // Ghost slots: a click copies one of the carried stack, shift-clicks fill the first free slot once.
            PortFilter filter = ((PortBlockEntity) game.level.getBlockEntity(PORT)).filter();
            game.player.getInventory().setItem(9, new ItemStack(Items.STONE, 5));
            game.player.getInventory().setItem(10, new ItemStack(Items.STICK, 3));
            // Picks up the five stone and clicks filter slot 4, which takes one as a copy; the
            // click at 203 puts the stone back into slot 9.
            game.click(9, 0, ClickType.PICKUP);
            game.click(4, 0, ClickType.PICKUP);
            assertEquals(5, game.player.containerMenu.getCarried().getCount(), "the carried stack stays whole");
            game.click(9, 0, ClickType.PICKUP);
            // The first shift-click puts a stick into filter slot 0, and the second finds the
            // stick already there and adds nothing.
            game.click(10, 0, ClickType.QUICK_MOVE);
            game.click(10, 0, ClickType.QUICK_MOVE);
            assertEquals(1, filter.getStackInSlot(4).getCount());
            assertTrue(filter.getStackInSlot(4).is(Items.STONE));
            assertTrue(filter.getStackInSlot(0).is(Items.STICK));
            assertTrue(filter.getStackInSlot(1).isEmpty(), "the same item is not added twice");
            assertEquals(3, game.player.getInventory().getItem(10).getCount());
            // An empty hand clears slot 4, and a shift-click on slot 0 clears the stick.
            game.click(4, 0, ClickType.PICKUP);
            game.click(0, 0, ClickType.QUICK_MOVE);
            assertTrue(filter.isEmpty(), "an empty-handed click and a shift-click clear a slot");
        }
    }

    @Test
    void redstoneModesGateTheWork() {
        // Three single stones in three slots, so each tick's one move is visible: 3, 2, 1, 0.
        try (TestGame game = rig(new ItemStack(Items.STONE, 1), new ItemStack(Items.STONE, 1), new ItemStack(Items.STONE, 1))) {
            // One press gives IMPORT, and the redstone press after it gives HIGH.
            game.button(PortMenu.BUTTON_MODE);
            game.button(PortMenu.BUTTON_REDSTONE);
            game.tick(2);
            assertEquals(3, count(game, CHEST, Items.STONE), "HIGH waits for a signal");
            assertEquals(NodeStatus.WAITING_SIGNAL, menu().status());
            game.level.setSignal(PORT, 15);
            game.tick(1);
            assertEquals(2, count(game, CHEST, Items.STONE));
            game.button(PortMenu.BUTTON_REDSTONE);
            game.tick(2);
            assertEquals(2, count(game, CHEST, Items.STONE), "LOW waits while powered");
            game.level.setSignal(PORT, 0);
            game.tick(1);
            assertEquals(1, count(game, CHEST, Items.STONE));
            game.button(PortMenu.BUTTON_REDSTONE);
            game.level.setSignal(PORT, 15);
            game.tick(1);
            assertEquals(0, count(game, CHEST, Items.STONE), "IGNORE works either way");
        }
    }

    @Test
    void filterModesDecideWhatMovesAndWhatLinks() {
        try (TestGame game = rig(new ItemStack(Items.STONE, 4), new ItemStack(Items.STICK, 3))) {
            game.player.getInventory().setItem(9, new ItemStack(Items.STONE));
            // The stone goes into the filter, which starts as a blacklist.
            game.click(9, 0, ClickType.QUICK_MOVE);
            game.tick(1);
            assertEquals(0, count(game, IFACE, Items.STONE), "a blacklisted item is not linked");
            assertEquals(3, count(game, IFACE, Items.STICK));
            game.button(PortMenu.BUTTON_FILTER_MODE);
            game.tick(1);
            assertEquals(4, count(game, IFACE, Items.STONE), "whitelisted: only the named item is linked");
            assertEquals(0, count(game, IFACE, Items.STICK));

            game.button(PortMenu.BUTTON_MODE);
            // Now in IMPORT with the stone whitelisted: three ticks move all 4 stone and leave the
            // 3 sticks.
            game.tick(3);
            assertEquals(0, count(game, CHEST, Items.STONE));
            assertEquals(3, count(game, CHEST, Items.STICK), "whitelist imports only the named item");
            // Puts 2 stone back so the blacklist case below has both items to choose from.
            items(game, CHEST).insertItem(0, new ItemStack(Items.STONE, 2), false);
            game.button(PortMenu.BUTTON_FILTER_MODE);
            game.tick(3);
            assertEquals(0, count(game, CHEST, Items.STICK), "blacklist imports all but the named item");
            assertEquals(2, count(game, CHEST, Items.STONE));
            // An empty-handed click clears filter slot 0, so the whitelist that follows names
            // nothing.
            game.click(0, 0, ClickType.PICKUP);
            game.button(PortMenu.BUTTON_FILTER_MODE);
            game.tick(2);
            assertEquals(2, count(game, CHEST, Items.STONE), "an empty whitelist lets nothing through");
        }
    }

    @Test
    void exportLevelsAndStatuses() {
        try (TestGame game = rig()) {
            IItemHandler net = items(game, IFACE);
            // Three stacks of 64, 192 stone in all, go into the net through the interface.
            for (int i = 0; i < 3; i++) net.insertItem(0, new ItemStack(Items.STONE, 64), false);
            // Two presses give EXPORT; with an empty filter the status is NO_FILTER.
            game.button(PortMenu.BUTTON_MODE);
            game.button(PortMenu.BUTTON_MODE);
            game.tick(1);
            assertEquals(NodeStatus.NO_FILTER, menu().status());
            game.player.getInventory().setItem(9, new ItemStack(Items.STONE));
            game.click(9, 0, ClickType.QUICK_MOVE);
            game.tick(2);
            assertEquals(128, count(game, CHEST, Items.STONE), "target 0: one stack per operation");
            game.button(PortMenu.BUTTON_TARGET_UP_STACK);
            game.button(PortMenu.BUTTON_TARGET_UP_STACK);
            game.button(PortMenu.BUTTON_TARGET_UP);
            game.tick(2);
            // Trace: the target is one stack up twice plus one, that is 129, and the chest already
            // held 128, so only the deficit of 1 moves.
            assertEquals(129, count(game, CHEST, Items.STONE), "only the deficit below the target moves");
            assertEquals(NodeStatus.TARGET_FULL, menu().status());

            game.player.breakBlock(CHEST);
            game.tick(1);
            assertEquals(NodeStatus.NO_TARGET, menu().status());
            // One press from EXPORT gives LINK, while the new chest is filled with sticks.
            game.button(PortMenu.BUTTON_MODE);
            game.place(game.player, Items.CHEST, CHEST);
            items(game, CHEST).insertItem(0, new ItemStack(Items.STICK, 64), false);
            // Ticks between inserts so each tick's budget refreshes, and stops at the first insert
            // the net hands back in part or whole, or after 40 ticks.
            for (int i = 0; i < 40 && net.insertItem(0, new ItemStack(Items.STONE, 64), false).isEmpty(); i++) game.tick(1);
            // This press gives IMPORT, which is asserted to move no sticks and to report
            // NETWORK_FULL.
            game.button(PortMenu.BUTTON_MODE);
            game.tick(1);
            assertEquals(64, count(game, CHEST, Items.STICK));
            assertEquals(NodeStatus.NETWORK_FULL, menu().status());
        }
    }

    @Test
    void aScanWindowSmallerThanTheChestStillReachesItsLaterSlots() throws Exception {
        // Runs the test with linkScanSlotsPerTick set to 8, so each scan window covers 8 chest
        // slots.
        TestGame.withServerSetting("linkScanSlotsPerTick", 8, () -> {
            try (TestGame game = rig()) {
                // Slot 20 lies past the first window of slots 0 to 7.
                items(game, CHEST).insertItem(20, new ItemStack(Items.STONE, 10), false);
                game.button(PortMenu.BUTTON_MODE);
                game.tick(3);
                assertEquals(0, count(game, CHEST, Items.STONE), "import moves on past an empty window");

                // Slots 0 to 7 each hold 64 sticks, so any exported stone lands past the first
                // window, and export only stops at 2 if those later slots are counted.
                for (int i = 0; i < 8; i++) items(game, CHEST).insertItem(i, new ItemStack(Items.STICK, 64), false);
                // This press gives EXPORT.
                game.button(PortMenu.BUTTON_MODE);
                game.player.getInventory().setItem(9, new ItemStack(Items.STONE));
                game.click(9, 0, ClickType.QUICK_MOVE);
                game.button(PortMenu.BUTTON_TARGET_UP);
                game.button(PortMenu.BUTTON_TARGET_UP);
                game.tick(3);
                assertEquals(2, count(game, CHEST, Items.STONE), "the level counts the slots past the window");
            }
        });
    }

    @Test
    void aLowerPriorityLinkComesAfterTheCoreEvenForItsOwnItems() {
        try (TestGame game = rig(new ItemStack(Items.STONE, 5))) {
            IItemHandler net = items(game, IFACE);
            game.tick(1);
            // Trace: at equal priority the 2 stone go to the chest, which already holds stone: 5 +
            // 2 = 7.
            net.insertItem(0, new ItemStack(Items.STONE, 2), false);
            assertEquals(7, count(game, CHEST, Items.STONE), "equal priority: the source holding the item first");
            // After lowering the port's priority, the 4 stone go to the core instead: the chest
            // keeps 7 and the net shows 7 + 4 = 11.
            game.button(PortMenu.BUTTON_PRIORITY_DOWN);
            game.tick(1);
            net.insertItem(0, new ItemStack(Items.STONE, 4), false);
            assertEquals(7, count(game, CHEST, Items.STONE));
            assertEquals(11, count(game, IFACE, Items.STONE));
        }
    }

    @Test
    void aPortFacingAnInterfaceIsALoop() {
        try (TestGame game = TestGame.start()) {
            game.onlineCore(CORE);
            // The port sits on an interface, with no stacks to insert.
            port(game, PORT, ModBlocks.INTERFACE_ITEM.get());
            game.tick(1);
            assertEquals(NodeStatus.LOOP, menu().status(), "LINK into any interface loops");
            game.button(PortMenu.BUTTON_MODE);
            game.tick(1);
            assertEquals(NodeStatus.ONLINE, menu().status(), "IMPORT from another net's interface is allowed");
            // The cable at CORE.below() sits beside the interface at PORT.below(), and the asserts
            // expect that interface to be on the port's own net from then on.
            game.place(game.player, ModBlocks.BUS_CABLE_ITEM.get(), CORE.below());
            game.tick(1);
            assertEquals(NodeStatus.LOOP, menu().status(), "IMPORT from its own net's interface loops");
        }
    }

    @Test
    void portsShareTheNetsOperationBudget() {
        try (TestGame game = TestGame.start()) {
            game.onlineCore(CORE);
            // Five ports along x from 3 to 7 hold two single stones each, 10 in all.
            for (int x = 3; x < 8; x++) {
                port(game, new BlockPos(x, 1, 0), Items.CHEST, new ItemStack(Items.STONE, 1), new ItemStack(Items.STONE, 1));
                // port() just opened this port's menu, so the press sets only this port to IMPORT.
                game.button(PortMenu.BUTTON_MODE);
            }
            game.tick(1);
            int left = 0;
            for (int x = 3; x < 8; x++) left += count(game, new BlockPos(x, 0, 0), Items.STONE);
            // Trace: 10 stones, 4 operations in the tick, one stone each, leaves 6.
            assertEquals(10 - 4, left, "four operations a tick, one per port and pass");
        }
    }

    @Test
    void linkFollowsTheChest() {
        try (TestGame game = rig(new ItemStack(Items.STONE, 10))) {
            game.tick(1);
            // Trace: 10 + 5 added − 3 taken = 12. The interface still shows 10 after one tick and
            // 12 after 25 more.
            items(game, CHEST).insertItem(5, new ItemStack(Items.STONE, 5), false);
            items(game, CHEST).extractItem(0, 3, false);
            game.tick(1);
            assertEquals(10, count(game, IFACE, Items.STONE), "outside changes wait for the next scan");
            game.tick(25);
            assertEquals(12, count(game, IFACE, Items.STONE));
            game.player.breakBlock(CHEST);
            game.tick(1);
            assertEquals(0, count(game, IFACE, Items.STONE), "a broken chest leaves no stock behind");
            assertEquals(NodeStatus.NO_TARGET, menu().status());
            // A fresh chest on the same spot is linked again without touching the port.
            game.place(game.player, Items.CHEST, CHEST);
            items(game, CHEST).insertItem(0, new ItemStack(Items.STICK, 5), false);
            game.tick(1);
            assertEquals(5, count(game, IFACE, Items.STICK), "a new chest is linked");
        }
    }
}
