/*
 * Plays the terminal and the crafting terminal as a player would. Helpers open a terminal beside
 * an online core with a drive bay, stock the net by shift-clicks, and send the same click,
 * craft-action and grid-transfer payloads the screen sends, ticking after each so the server
 * handles them. Checks read the client side: the open menu, the stock synced into ClientStock
 * under the menu's container id, and the player's chat messages. Tests tick again before reading
 * net amounts that have changed.
 */
package com.obnerel.foundrylogistics.terminal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnerel.foundrylogistics.TestGame;
import com.obnerel.foundrylogistics.client.ClientStock;
import com.obnerel.foundrylogistics.network.CraftActionPayload;
import com.obnerel.foundrylogistics.network.GridTransferPayload;
import com.obnerel.foundrylogistics.network.TerminalClickPayload;
import com.obnerel.foundrylogistics.network.TerminalClickPayload.Action;
import com.obnerel.foundrylogistics.registry.ModBlocks;
import com.obnerel.foundrylogistics.storage.FluidKey;
import com.obnerel.foundrylogistics.storage.ItemKey;
import com.obnerel.foundrylogistics.storage.StackKey;
import com.obnerel.foundrytest.FoundryTest;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.fml.loading.HostClient;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;

/** Jobs 9-11: the terminal, the crafting terminal's grid and the grid transfer, played through the client. */
class TerminalTest {
    /**
     * The terminal goes west of the core, and open puts the drive bay to its east.
     */
    static final BlockPos CORE = new BlockPos(0, 1, 2), TERMINAL = CORE.relative(Direction.WEST);
    static final ItemKey STONE = key(Items.STONE), PLANKS = key(Items.OAK_PLANKS), STICK = key(Items.STICK);
    /**
     * Menu slot indexes of the crafting result and of the grid's first cell; cells follow row by
     * row, so GRID + 3 is the cell below GRID.
     */
    static final int RESULT = TerminalMenu.RESULT_SLOT, GRID = TerminalMenu.FIRST_GRID_SLOT;

    static ItemKey key(Item item) {
        return ItemKey.of(new ItemStack(item));
    }

    /** The client's open menu, as the screen sees it. */
    static AbstractContainerMenu client() {
        return Minecraft.getInstance().player.containerMenu;
    }

    /** An online net (core, drive bay with a drive) with a terminal beside the core, opened by the player. */
    static TerminalMenu open(TestGame game, boolean crafting) {
        // The tick lets the opened menu reach the client before it is cast.
        game.onlineCore(CORE);
        game.driveBay(CORE.relative(Direction.EAST));
        game.place(game.player, crafting ? ModBlocks.CRAFTING_TERMINAL_ITEM.get() : ModBlocks.TERMINAL_ITEM.get(), TERMINAL);
        game.use(game.player, TERMINAL);
        game.tick(1);
        return (TerminalMenu) client();
    }

    /** The player shift-clicks stacks from inventory slot 30 into the net. */
    static void stock(TestGame game, ItemStack... stacks) {
        // Inventory slot 30 is shown as menu slot 30, so each stack is set there and shift-clicked
        // into the net; ten ticks then let the new stock reach ClientStock.
        for (ItemStack stack : stacks) {
            game.player.getInventory().setItem(30, stack);
            game.click(30, 0, ClickType.QUICK_MOVE);
        }
        game.tick(10);
    }

    static void click(TestGame game, Action action, StackKey key) {
        // A null key becomes an empty Optional, for the insert actions, which name no key.
        PacketDistributor.sendToServer(new TerminalClickPayload(client().containerId, Optional.ofNullable(key), action));
        game.tick(1);
    }

    static void craft(TestGame game, CraftActionPayload.Action action) {
        // Only the action varies; the payload's other fields are sent as zero and empty.
        PacketDistributor.sendToServer(new CraftActionPayload(client().containerId, action, 0, Optional.empty(), 0));
        game.tick(1);
    }

    /** JEI's transfer: candidate items per grid slot, read row by row. */
    static void transfer(TestGame game, boolean max, Item... slots) {
        List<List<ItemStack>> lists = new ArrayList<>();
        for (int i = 0; i < 9; i++) {
            // Cells past the items given, or given as null, get an empty candidate list.
            lists.add(i < slots.length && slots[i] != null ? List.of(new ItemStack(slots[i])) : List.of());
        }
        PacketDistributor.sendToServer(new GridTransferPayload(client().containerId, lists, max));
        game.tick(1);
    }

    static long net(StackKey key) {
        // Reads the client's synced copy of the stock for the open window, not the server's
        // storage.
        return ClientStock.amount(client().containerId, key);
    }

    static String carried() {
        return show(client().getCarried());
    }

    static String slot(int index) {
        return show(client().getSlot(index).getItem());
    }

    static String show(ItemStack stack) {
        // Count and key joined into one string, empty for an empty stack, so asserts compare plain
        // text.
        return stack.isEmpty() ? "" : stack.getCount() + " " + ItemKey.of(stack);
    }

    /** How many of the item the client sees in the player's inventory slots. */
    static int inventory(Item item) {
        int n = 0;
        // Only the first PLAYER_SLOTS menu slots belong to the player, so the grid and result
        // stacks are not counted.
        for (int i = 0; i < TerminalMenu.PLAYER_SLOTS; i++) {
            ItemStack stack = client().getSlot(i).getItem();
            if (stack.is(item)) n += stack.getCount();
        }
        return n;
    }

    static String lastMessage(TestGame game) {
        return game.player.messages().getLast().getString();
    }

    static String name(Item item) {
        return new ItemStack(item).getHoverName().getString();
    }

    static String show(int count, Item item) {
        return show(new ItemStack(item, count));
    }

    @Test
    void terminalSyncsStockAndMovesItemsAndFluids() {
        try (TestGame game = TestGame.start()) {
            TerminalMenu menu = open(game, false);
            // The server and the client each hold their own TerminalMenu object under the same
            // container id.
            assertTrue(game.player.containerMenu instanceof TerminalMenu server && server != menu && server.containerId == menu.containerId);
            stock(game, new ItemStack(Items.STONE, 64), new ItemStack(Items.STONE, 36));
            assertEquals(100, net(STONE));
            assertEquals(0, inventory(Items.STONE));

            // Half is taken of at most one stack, rounded up: from 100 stone, 64 / 2 = 32; later,
            // 7 redstone gives 4. Insert-one puts 1 back, take-one adds 1, and take-stack tops up
            // to 64.
            click(game, Action.TAKE_HALF, STONE);
            assertEquals(show(32, Items.STONE), carried());
            click(game, Action.INSERT_ONE, null);
            assertEquals(show(31, Items.STONE), carried());
            click(game, Action.TAKE_ONE, STONE);
            assertEquals(show(32, Items.STONE), carried());
            click(game, Action.TAKE_STACK, STONE);
            assertEquals(show(64, Items.STONE), carried());
            click(game, Action.INSERT_CARRIED, null);
            assertEquals("", carried());
            // Take-to-inventory moves a full 64, leaving 100 - 64 = 36 once the stock has synced.
            click(game, Action.TAKE_TO_INVENTORY, STONE);
            assertEquals(64, inventory(Items.STONE));
            game.tick(10);
            assertEquals(36, net(STONE));

            FluidKey water = FluidKey.of(new FluidStack(Fluids.WATER, 1000));
            // Putting in a water bucket leaves an empty bucket and adds 1000 mB; take-stack on
            // water fills that carried bucket again.
            game.player.getInventory().setItem(31, new ItemStack(Items.WATER_BUCKET));
            game.click(31, 0, ClickType.PICKUP);
            click(game, Action.INSERT_CARRIED, null);
            assertEquals(show(1, Items.BUCKET), carried());
            game.tick(10);
            assertEquals(1000, net(water));
            click(game, Action.TAKE_STACK, water);
            assertEquals(show(1, Items.WATER_BUCKET), carried());
            game.tick(10);
            assertEquals(0, net(water));

            // Opened again, the terminal sends its whole stock to the new window.
            Minecraft.getInstance().gameMode.closeContainer();
            game.use(game.player, TERMINAL);
            game.tick(1);
            assertTrue(client().containerId != menu.containerId);
            assertEquals(36, net(STONE));
            assertEquals(0, net(water));
        }
    }

    @Test
    void craftingTerminalCraftsFromTheGridAndRefillsIt() {
        try (TestGame game = TestGame.start()) {
            open(game, true);
            stock(game, new ItemStack(Items.OAK_PLANKS, 8));
            // Two planks carried; right-clicks drop one into the grid's first cell and one below
            // it, which the stick recipe turns into 4.
            game.player.getInventory().setItem(30, new ItemStack(Items.OAK_PLANKS, 2));
            game.click(30, 0, ClickType.PICKUP);
            game.click(GRID, 1, ClickType.PICKUP);
            game.click(GRID + 3, 1, ClickType.PICKUP);
            game.tick(1);
            assertEquals(show(4, Items.STICK), slot(RESULT));

            // Taking the result uses one plank per cell and refills both from the net, leaving 8 -
            // 2 = 6; the sticks are then put down in slot 30.
            game.click(RESULT, 0, ClickType.PICKUP);
            game.tick(10);
            assertEquals(show(4, Items.STICK), carried());
            assertEquals(show(1, Items.OAK_PLANKS), slot(GRID));
            assertEquals(show(1, Items.OAK_PLANKS), slot(GRID + 3));
            assertEquals(6, net(PLANKS));
            game.click(30, 0, ClickType.PICKUP);

            // Shift-taking crafts on while the net refills the grid: 4 more crafts, then the grid runs dry.
            game.click(RESULT, 0, ClickType.QUICK_MOVE);
            game.tick(10);
            // 4 sticks already held plus 4 crafts of 4 gives 20: the grid's 2 planks and the net's
            // 6 make 8, two per craft.
            assertEquals(20, inventory(Items.STICK));
            assertEquals("", slot(GRID));
            assertEquals("", slot(RESULT));
            assertEquals(0, net(PLANKS));

            // Remember needs a grid that matches a recipe, so the empty grid fails; the transfer
            // then puts planks in the first cell and the one below it.
            craft(game, CraftActionPayload.Action.REMEMBER);
            assertEquals("No recipe matches the grid", lastMessage(game));
            stock(game, new ItemStack(Items.OAK_PLANKS, 6));
            transfer(game, false, Items.OAK_PLANKS, null, null, Items.OAK_PLANKS);
            craft(game, CraftActionPayload.Action.REMEMBER);
            assertEquals("Pattern saved (1 of 32)", lastMessage(game));
            craft(game, CraftActionPayload.Action.REMEMBER);
            assertEquals("This pattern is already saved", lastMessage(game));

            // Grid-to-net returns both planks, so the net again holds 6.
            craft(game, CraftActionPayload.Action.GRID_TO_NET);
            game.tick(10);
            assertEquals("", slot(GRID));
            assertEquals(6, net(PLANKS));
            game.tick(10);
            transfer(game, false, Items.OAK_PLANKS, null, null, Items.OAK_PLANKS);
            // Grid-to-inventory moves the two grid planks into the player's slots.
            craft(game, CraftActionPayload.Action.GRID_TO_INVENTORY);
            assertEquals("", slot(GRID + 3));
            assertEquals(2, inventory(Items.OAK_PLANKS));

            game.tick(10);
            transfer(game, false, Items.OAK_PLANKS, null, null, Items.OAK_PLANKS);
            // Breaking the terminal drops the grid's two single planks.
            game.player.breakBlock(TERMINAL);
            List<String> dropped = game.level.droppedItems().stream().map(TerminalTest::show).toList();
            assertEquals(2, dropped.stream().filter(show(1, Items.OAK_PLANKS)::equals).count(), dropped.toString());
        }
    }

    @Test
    void gridTransferFillsTheGridAndOrdersWhatIsMissing() {
        try (TestGame game = TestGame.start()) {
            open(game, true);
            // An assembler is placed beside the core; with the stick pattern remembered below, the
            // net has sticks made when it lacks them.
            game.place(game.player, ModBlocks.ASSEMBLER_ITEM.get(), CORE.relative(Direction.SOUTH));
            stock(game, new ItemStack(Items.OAK_PLANKS, 2), new ItemStack(Items.STONE, 3));
            transfer(game, false, Items.OAK_PLANKS, null, null, Items.OAK_PLANKS);
            craft(game, CraftActionPayload.Action.REMEMBER);
            // The redstone is only in the inventory, not in the net, so the transfer has to take
            // it from there.
            game.player.getInventory().setItem(30, new ItemStack(Items.REDSTONE));
            game.tick(10);

            // With no sticks in the net but a remembered pattern, the transfer fills stone from
            // the net and redstone from the inventory, leaves the stick cell empty and orders the
            // sticks.
            transfer(game, false, Items.STICK, Items.STONE, Items.REDSTONE);
            assertEquals("Crafting the missing: " + name(Items.STICK), lastMessage(game));
            assertEquals("", slot(GRID));
            assertEquals(show(1, Items.STONE), slot(GRID + 1));
            assertEquals(show(1, Items.REDSTONE), slot(GRID + 2));
            assertEquals(0, inventory(Items.REDSTONE));
            assertEquals("", slot(RESULT));

            // After 60 ticks one craft's 4 sticks have arrived: 1 fills the grid and 3 stay in the
            // net, the full grid now shows a gold ingot, and 3 - 1 = 2 stone remain.
            game.tick(60);
            assertEquals("Crafting grid refilled", lastMessage(game));
            assertEquals(show(1, Items.STICK), slot(GRID));
            assertEquals(show(1, Items.GOLD_INGOT), slot(RESULT));
            assertEquals(3, net(STICK));
            assertEquals(2, net(STONE));
        }
    }

    @Test
    void takesAndInsertsAreCappedByWhatIsThereAndWhatFits() {
        try (TestGame game = TestGame.start()) {
            open(game, false);
            ItemKey redstone = key(Items.REDSTONE);
            stock(game, new ItemStack(Items.REDSTONE, 7), new ItemStack(Items.STONE, 64));
            click(game, Action.TAKE_HALF, redstone);
            assertEquals(show(4, Items.REDSTONE), carried());
            // Take-stack of another item while carrying redstone does nothing; take-stack of
            // redstone adds the 3 left, giving all 7.
            click(game, Action.TAKE_STACK, STONE);
            assertEquals(show(4, Items.REDSTONE), carried());
            click(game, Action.TAKE_STACK, redstone);
            assertEquals(show(7, Items.REDSTONE), carried());
            click(game, Action.INSERT_CARRIED, null);

            // A carried stack only fills up to its stack size.
            game.player.getInventory().setItem(30, new ItemStack(Items.STONE, 60));
            game.click(30, 0, ClickType.PICKUP);
            // 60 carried stone needs only 4 more to reach 64, so the net keeps 64 - 4 = 60.
            click(game, Action.TAKE_STACK, STONE);
            assertEquals(show(64, Items.STONE), carried());
            game.click(30, 0, ClickType.PICKUP);

            // Into the inventory only what fits: 50 stone in one slot, the rest full of sticks.
            for (int i = 0; i < 36; i++) game.player.getInventory().setItem(i, new ItemStack(Items.STICK, 64));
            game.player.getInventory().setItem(0, new ItemStack(Items.STONE, 50));
            // Slot 0 takes 14 to reach 64, leaving 60 - 14 = 46 in the net.
            click(game, Action.TAKE_TO_INVENTORY, STONE);
            assertEquals(64, inventory(Items.STONE));
            game.tick(10);
            assertEquals(46, net(STONE));

            // A full net: the last shift-clicked stack only partly moves, a carried stack not at all.
            for (int i = 0; i < 36; i++) game.player.getInventory().setItem(i, ItemStack.EMPTY);
            // The loop stops once a shift-click leaves stone behind in slot 30; the net holds 6000
            // in all, 7 of it redstone, so stone ends at 6000 - 7.
            do {
                game.player.getInventory().setItem(30, new ItemStack(Items.STONE, 64));
                game.click(30, 0, ClickType.QUICK_MOVE);
            } while (game.player.getInventory().getItem(30).isEmpty());
            game.tick(10);
            int left = inventory(Items.STONE);
            assertTrue(left > 0 && left < 64);
            assertEquals(6000 - 7, net(STONE));
            // The leftover is picked up and insert-carried, and it stays carried because no room
            // is left.
            game.click(30, 0, ClickType.PICKUP);
            click(game, Action.INSERT_CARRIED, null);
            assertEquals(show(left, Items.STONE), carried());
        }
    }

    @Test
    void powerlessOrOfflineNetsAndPlayersWithoutAccessMoveNothing() {
        try (TestGame game = TestGame.start()) {
            ServerPlayer alice = game.player;
            // Alice's core gets a logic chip through its menu but no energy, so inserting leaves
            // the carried stone alone and a grid action reports no power.
            game.place(alice, ModBlocks.CORE_ITEM.get(), CORE);
            alice.getInventory().setItem(9, new ItemStack(FoundryTest.LOGIC_CHIP.get()));
            game.use(alice, CORE);
            game.click(2, 0, ClickType.QUICK_MOVE);
            game.button(10);
            Minecraft.getInstance().gameMode.closeContainer();
            game.place(alice, ModBlocks.CRAFTING_TERMINAL_ITEM.get(), TERMINAL);
            game.tick(1);
            game.use(alice, TERMINAL);
            alice.getInventory().setItem(30, new ItemStack(Items.STONE, 10));
            game.click(30, 0, ClickType.PICKUP);
            click(game, Action.INSERT_CARRIED, null);
            assertEquals(show(10, Items.STONE), carried());
            craft(game, CraftActionPayload.Action.GRID_TO_NET);
            assertEquals("The network has no power", lastMessage(game));

            // Filling the core's energy storage through its capability powers the net, and the
            // same insert then goes through.
            game.level.getCapability(Capabilities.EnergyStorage.BLOCK, CORE, null).receiveEnergy(20_000, false);
            game.tick(1);
            click(game, Action.INSERT_CARRIED, null);
            assertEquals("", carried());

            // The core is public: Bob opens the terminal; made private, his clicks move nothing and it closes.
            ServerPlayer bob = game.join("Bob");
            // From here the client plays Bob's side, so client() and net() read his window.
            HostClient.join(bob);
            game.use(bob, TERMINAL);
            game.tick(10);
            assertEquals(10, net(STONE));
            game.use(alice, CORE);
            // Alice presses core button 10 on her server menu; Bob's next take moves nothing, and
            // his terminal closes on both sides.
            alice.containerMenu.clickMenuButton(alice, 10);
            click(game, Action.TAKE_STACK, STONE);
            assertEquals("", show(bob.containerMenu.getCarried()));
            assertTrue(!(bob.containerMenu instanceof TerminalMenu) && !(client() instanceof TerminalMenu));
            game.use(bob, TERMINAL);
            assertEquals("No access: this network belongs to Alice", bob.messages().getLast().getString());
            assertTrue(!(bob.containerMenu instanceof TerminalMenu));

            // Without its core the net is offline.
            HostClient.join(alice);
            alice.breakBlock(CORE);
            game.use(alice, TERMINAL);
            game.tick(1);
            // The grid transfer reports the net as offline and fills no cell.
            transfer(game, false, Items.STONE);
            assertEquals("The network is offline", lastMessage(game));
            assertEquals("", slot(GRID));
        }
    }

    @Test
    void takingTheResultConsumesItsSlotsAndRefillsOnlyEmptiedOnes() {
        try (TestGame game = TestGame.start()) {
            open(game, true);
            stock(game, new ItemStack(Items.OAK_PLANKS, 1));
            // Three planks carried: two right-clicked into the centre cell and one into the cell
            // below it.
            game.player.getInventory().setItem(30, new ItemStack(Items.OAK_PLANKS, 3));
            game.click(30, 0, ClickType.PICKUP);
            game.click(GRID + 4, 1, ClickType.PICKUP);
            game.click(GRID + 4, 1, ClickType.PICKUP);
            game.click(GRID + 7, 1, ClickType.PICKUP);
            // One craft takes a plank from each cell: the centre keeps 1, and the emptied cell is
            // refilled with the net's only plank. The second craft empties both, and with the net
            // at 0 nothing is refilled.
            game.click(RESULT, 0, ClickType.PICKUP);
            game.tick(10);
            assertEquals(show(4, Items.STICK), carried());
            assertEquals(show(1, Items.OAK_PLANKS), slot(GRID + 4));
            assertEquals(show(1, Items.OAK_PLANKS), slot(GRID + 7));
            assertEquals(0, net(PLANKS));
            game.click(RESULT, 0, ClickType.PICKUP);
            game.tick(1);
            assertEquals(show(8, Items.STICK), carried());
            assertEquals("", slot(GRID + 4) + slot(GRID + 7) + slot(RESULT));

            // Patterns fill up: 32 with four memory chips, then no room.
            stock(game, new ItemStack(Items.STICK), new ItemStack(Items.STONE), new ItemStack(Items.REDSTONE));
            for (int n = 0; n < 33; n++) {
                Item[] grid = new Item[9];
                // Each n gives its own layout: stick in cell n / 8, stone 1 + n % 8 cells after it
                // wrapping past 9, and redstone in the first free cell. For n = 9 that is stick 1,
                // stone 3, redstone 0; the 33rd layout is refused.
                grid[n / 8] = Items.STICK;
                grid[(n / 8 + 1 + n % 8) % 9] = Items.STONE;
                int free = 0;
                while (grid[free] != null) free++;
                grid[free] = Items.REDSTONE;
                transfer(game, false, grid);
                craft(game, CraftActionPayload.Action.REMEMBER);
                game.tick(10);
                assertEquals(n < 32 ? "Pattern saved (" + (n + 1) + " of 32)" : "No room for more patterns (32)", lastMessage(game));
            }
        }
    }

    @Test
    void gridTransferTakesWhatIsThereAndNamesWhatIsMissing() {
        try (TestGame game = TestGame.start()) {
            open(game, true);
            stock(game, new ItemStack(Items.OAK_PLANKS, 10), new ItemStack(Items.STONE));
            // With max set, the 10 planks are split over the two cells, 5 each.
            transfer(game, true, Items.OAK_PLANKS, null, null, Items.OAK_PLANKS);
            assertEquals(show(5, Items.OAK_PLANKS), slot(GRID));
            assertEquals(show(5, Items.OAK_PLANKS), slot(GRID + 3));
            assertEquals(show(4, Items.STICK), slot(RESULT));
            // A transfer sent straight after leaves the grid as it was; after ten ticks the next
            // transfer goes through.
            transfer(game, false, Items.STONE);
            assertEquals(show(5, Items.OAK_PLANKS), slot(GRID));

            game.tick(10);
            // With no assembler or pattern, sticks and redstone are only named as missing; stone
            // is placed, and the planks leave the grid, so the net holds 10 again.
            transfer(game, false, Items.STICK, Items.STONE, Items.REDSTONE);
            assertEquals("Missing: " + name(Items.STICK) + ", " + name(Items.REDSTONE), lastMessage(game));
            assertEquals(show(1, Items.STONE), slot(GRID + 1));
            assertEquals("", slot(GRID) + slot(GRID + 3));
            game.tick(10);
            assertEquals(10, net(PLANKS));
        }
    }
}
