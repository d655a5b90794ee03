/*
 * Plays drive bays in a started game, with a core in most tests. Each test places blocks and
 * mounts drives built by DriveTest's crafting helpers, either by menu clicks or through the
 * block's item handler. It then checks the lamps, the usage stamped on removed drives, capacity,
 * the save files and where the net's shared storage routes items. The static helpers read a bay's
 * item handler, its block entity and the client's open menu, and ticks run before client menus are
 * read. Each test owns its game through try-with-resources, and the save test closes one game
 * before restarting from it.
 */
package com.obnerel.foundrylogistics.storage;

import static com.obnerel.foundrylogistics.storage.DriveBayBlockEntity.LAMP_DUPLICATE;
import static com.obnerel.foundrylogistics.storage.DriveBayBlockEntity.LAMP_EMPTY;
import static com.obnerel.foundrylogistics.storage.DriveBayBlockEntity.LAMP_NONE;
import static com.obnerel.foundrylogistics.storage.DriveBayBlockEntity.LAMP_USED;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnerel.foundrylogistics.TestGame;
import com.obnerel.foundrylogistics.core.CoreMenu;
import com.obnerel.foundrylogistics.registry.ModBlocks;
import com.obnerel.foundrylogistics.registry.ModDataComponents;
import com.obnerel.foundrylogistics.registry.ModItems;
import com.obnerel.foundrytest.FoundryTest;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.items.IItemHandler;
import org.junit.jupiter.api.Test;

/** Job 7: drives in the drive bay; job 8: what drives store lasts through save and restart. */
class DriveBayTest {
    /**
     * Keys built from one-item stacks, used where NetStorage takes a key and an amount instead of
     * a stack.
     */
    static final StackKey IRON = ItemKey.of(new ItemStack(Items.IRON_INGOT)), GOLD = ItemKey.of(new ItemStack(Items.GOLD_INGOT));

    /**
     * A null side asks for the block's item handler without a face, so insertItem and extractItem
     * act as automation would, outside any menu.
     */
    static IItemHandler slots(TestGame game, BlockPos pos) {
        return game.level.getCapability(Capabilities.ItemHandler.BLOCK, pos, null);
    }

    /**
     * Casts without a check, so the position must hold a drive bay.
     */
    static DriveBayBlockEntity bay(TestGame game, BlockPos pos) {
        return (DriveBayBlockEntity) game.level.getBlockEntity(pos);
    }

    /**
     * The cast takes its type from the caller's assignment, so expecting the wrong menu type fails
     * with ClassCastException at the caller, not here.
     */
    static <T> T clientMenu() {
        @SuppressWarnings("unchecked") T menu = (T) Minecraft.getInstance().player.containerMenu;
        return menu;
    }

    @Test
    void drivesMountByMenuAndAutomationAndLeaveStamped() {
        try (TestGame game = TestGame.start()) {
            // Core, first bay and second bay sit in a row going east, each block touching the
            // next.
            BlockPos core = new BlockPos(0, 1, 2), pos = core.relative(Direction.EAST), second = pos.relative(Direction.EAST);
            game.place(game.player, ModBlocks.CORE_ITEM.get(), core);
            game.place(game.player, ModBlocks.DRIVE_BAY_ITEM.get(), pos);
            game.place(game.player, ModBlocks.DRIVE_BAY_ITEM.get(), second);
            // Inventory slots 9 and 10 hold a one-chip and a two-chip drive for the menu clicks
            // below.
            game.player.getInventory().setItem(9, DriveTest.drive(game.level, 1));
            game.player.getInventory().setItem(10, DriveTest.drive(game.level, 2));
            game.use(game.player, pos);
            // Menu slot 8 is picked up and dropped on bay slot 0, then slot 9 is shift-moved into
            // the next free bay slot, 1; automation then fills slot 2 with a four-chip drive.
            game.click(8, 0, ClickType.PICKUP);
            game.click(0, 0, ClickType.PICKUP);
            game.click(9, 0, ClickType.QUICK_MOVE);
            slots(game, pos).insertItem(2, DriveTest.drive(game.level, 4), false);
            // Fifty iron lands in the first drive, and a copy of that drive, carrying the same id,
            // goes into the second bay.
            bay(game, pos).net().storage().insert(new ItemStack(Items.IRON_INGOT, 50), false);
            slots(game, second).insertItem(0, slots(game, pos).getStackInSlot(0).copy(), false);
            // One tick lets lamp and permille data reach the client; bay slot 3 has no drive, so
            // its lamp is NONE, and 50 of 1000 stored gives 50 permille.
            game.tick(1);
            DriveBayMenu menu = clientMenu();
            assertEquals(List.of((int) LAMP_USED, (int) LAMP_EMPTY, (int) LAMP_EMPTY, (int) LAMP_NONE),
                    List.of(menu.lamp(0), menu.lamp(1), menu.lamp(2), menu.lamp(3)));
            assertEquals(50, menu.permille(0));

            // Picking the drive out stamps it with 50 used of 1000 and 1 type before it goes back
            // to the inventory; the copy in the second bay still shows a duplicate although the id
            // is now free.
            game.click(0, 0, ClickType.PICKUP);
            assertEquals(new DriveUsage(50, 1000, 1), menu.getCarried().get(ModDataComponents.DRIVE_USAGE.get()));
            game.click(8, 0, ClickType.PICKUP);
            game.use(game.player, second);
            assertEquals(LAMP_DUPLICATE, ((DriveBayMenu) clientMenu()).lamp(0));
            game.use(game.player, core);
            game.tick(1);
            CoreMenu coreMenu = clientMenu();
            assertEquals(1000 + 2000 + 4000, coreMenu.wide(10));
            assertEquals(2, coreMenu.value(12));

            // Breaking the bay drops the two-chip and four-chip drives, each stamped with 0 used
            // since nothing was stored in them, plus the bay item itself.
            game.player.breakBlock(pos);
            List<ItemStack> dropped = game.level.droppedItems();
            assertEquals(List.of(2, 4), dropped.stream().filter(stack -> stack.is(ModItems.DRIVE.get()))
                    .peek(stack -> assertEquals(0, stack.get(ModDataComponents.DRIVE_USAGE.get()).used()))
                    .map(DriveItem::chipCount).sorted().toList());
            assertTrue(dropped.stream().anyMatch(stack -> stack.is(ModBlocks.DRIVE_BAY_ITEM.get())));
        }
    }

    @Test
    void storedItemsAreInTheSavedFileAndComeBackAfterRestart() throws Exception {
        BlockPos pos = new BlockPos(0, 1, 2);
        TestGame first = TestGame.start();
        // The data folder path is taken before the first game closes, because the file checks
        // after the restart still need it.
        Path data = first.server.getWorldPath(LevelResource.ROOT).resolve("data");
        Path full, empty;
        try (first) {
            first.place(first.player, ModBlocks.DRIVE_BAY_ITEM.get(), pos);
            // Two one-chip drives: 1000 iron exactly fills the first, 30 gold goes to the second
            // and is taken out again, leaving that drive mounted but empty.
            slots(first, pos).insertItem(0, DriveTest.drive(first.level, 1), false);
            slots(first, pos).insertItem(1, DriveTest.drive(first.level, 1), false);
            NetStorage storage = bay(first, pos).net().storage();
            storage.insert(new ItemStack(Items.IRON_INGOT, 1000), false);
            storage.insert(new ItemStack(Items.GOLD_INGOT, 30), false);
            storage.extract(GOLD, 30, false);
            first.server.saveAll();
            // Each drive's file name comes from DriveStorage.name of the drive's id, read from the
            // stack in its bay slot.
            full = data.resolve(DriveStorage.name(DriveItem.id(slots(first, pos).getStackInSlot(0))) + ".dat");
            empty = data.resolve(DriveStorage.name(DriveItem.id(slots(first, pos).getStackInSlot(1))) + ".dat");
            // The file is compressed NBT whose data compound holds an Entries list; the full drive
            // has one entry with Count 1000, and the empty drive's file still exists right after
            // saving.
            List<Tag> entries = NbtIo.readCompressed(full, NbtAccounter.unlimitedHeap()).getCompound("data").getList("Entries", Tag.TAG_COMPOUND);
            assertEquals(1, entries.size());
            assertEquals(1000, ((CompoundTag) entries.getFirst()).getLong("Count"));
            assertTrue(Files.exists(empty));
        }
        // After the restart the empty drive's file is gone while both drives stay mounted, and the
        // 1000 iron comes back.
        try (TestGame again = TestGame.restart(first)) {
            assertFalse(Files.exists(empty));
            assertTrue(Files.exists(full));
            assertEquals(1000, bay(again, pos).net().storage().amount(IRON));
            assertEquals(2, bay(again, pos).mountedCount());
        }
    }

    @Test
    void capacityCountsEveryChipAndEachTypeTakesItsOverhead() throws Exception {
        try (TestGame game = TestGame.start()) {
            BlockPos pos = new BlockPos(0, 1, 2);
            game.place(game.player, ModBlocks.DRIVE_BAY_ITEM.get(), pos);
            // Two stage-2 chips plus a one-chip drive give 2 * 8000 + 1000 = 17000; taking the
            // first drive out leaves 1000.
            slots(game, pos).insertItem(0, TestGame.drive(new ItemStack(FoundryTest.MEMORY_CHIP_2.get(), 2)), false);
            slots(game, pos).insertItem(1, DriveTest.drive(game.level, 1), false);
            NetStorage storage = bay(game, pos).net().storage();
            assertEquals(2 * 8000 + 1000, storage.capacity());
            slots(game, pos).extractItem(0, 1, false);
            assertEquals(1000, storage.capacity());
            // A stack insert returns what did not fit: 1200 iron into room for 1000 leaves 200.
            assertEquals(200, storage.insert(new ItemStack(Items.IRON_INGOT, 1200), false).getCount());
            storage.extract(IRON, 1000, false);

            // With an overhead of 100 per stored type, a key insert returns the amount taken: 1000
            // iron gets 1000 - 100 = 900, using all 1000, so gold has no room for its own
            // overhead; removing all iron frees the overhead too.
            TestGame.withServerSetting("typeOverhead", 100, () -> {
                assertEquals(900, storage.insert(IRON, 1000, false));
                assertEquals(1000, storage.used());
                assertEquals(0, storage.insert(GOLD, 1, false));
                storage.extract(IRON, 900, false);
                assertEquals(0, storage.used());
                // Fluids take one unit per started 1000 mB; a started unit can be topped up when full.
                assertEquals(FluidStack.EMPTY, storage.insert(new FluidStack(Fluids.WATER, 1500), false));
                // 1500 mB starts two units, so used is 2 + 100 = 102; iron then gets 1000 - 102 -
                // 100 = 798; 600 more water tops the second unit from 1500 to 2000 and returns
                // 100.
                assertEquals(102, storage.used());
                assertEquals(798, storage.insert(IRON, 1000, false));
                assertEquals(100, storage.insert(new FluidStack(Fluids.WATER, 600), false).getAmount());
                assertEquals(1000, storage.used());
            });
        }
    }

    @Test
    void insertsGoByPriorityThenToHoldersAndExtractsTakeOutsideStorageFirst() {
        try (TestGame game = TestGame.start()) {
            // The core sits in the middle, the bay to its east and the port to its west, above the
            // chest it links.
            BlockPos core = new BlockPos(0, 1, 2), pos = core.relative(Direction.EAST), port = core.relative(Direction.WEST);
            game.onlineCore(core);
            game.place(game.player, ModBlocks.DRIVE_BAY_ITEM.get(), pos);
            game.place(game.player, Items.CHEST, port.below());
            game.place(game.player, ModBlocks.PORT_ITEM.get(), port);
            slots(game, pos).insertItem(0, DriveTest.drive(game.level, 1), false);
            slots(game, pos).insertItem(1, DriveTest.drive(game.level, 1), false);
            game.tick(2);
            DriveBayBlockEntity bay = bay(game, pos);
            NetStorage storage = bay.net().storage();
            // Equal priority: drives before the core and the linked chest, in slot order.
            storage.insert(IRON, 1000, false);
            storage.insert(GOLD, 10, false);
            // Iron fills drive 0 exactly at 1000, so gold has to go to drive 1.
            assertEquals(List.of(1000L, 10L), List.of(bay.source(0).amount(IRON), bay.source(1).amount(GOLD)));
            // Room again in the first drive, but gold goes on to the drive already holding it.
            storage.extract(IRON, 10, false);
            storage.insert(GOLD, 5, false);
            assertEquals(List.of(0L, 15L), List.of(bay.source(0).amount(GOLD), bay.source(1).amount(GOLD)));
            // The port's priority raised through its menu: the linked chest comes first.
            game.use(game.player, port);
            // Button 3 of the port menu raises its priority, and the ticks let that take effect
            // before the next insert.
            game.button(3);
            game.tick(2);
            storage.insert(GOLD, 5, false);
            IItemHandler chest = slots(game, port.below());
            assertEquals(5, chest.getStackInSlot(0).getCount());
            // Extraction takes from outside storage first, then the core, then drives.
            storage.insert(IRON, 20, false);
            storage.extract(GOLD, 7, false);
            assertTrue(chest.getStackInSlot(0).isEmpty());
            assertEquals(13, bay.source(1).amount(GOLD));
        }
    }

    @Test
    void aDriveMountsInOnePlaceOnlyAndBlankDrivesStayOut() {
        try (TestGame game = TestGame.start()) {
            BlockPos pos = new BlockPos(0, 1, 2), other = pos.relative(Direction.EAST);
            game.place(game.player, ModBlocks.DRIVE_BAY_ITEM.get(), pos);
            game.place(game.player, ModBlocks.DRIVE_BAY_ITEM.get(), other);
            // The two bays touch, so the net read from either bay includes the drives of both; a
            // copied stack carries the original drive's id.
            IItemHandler here = slots(game, pos), there = slots(game, other);
            here.insertItem(0, DriveTest.drive(game.level, 1), false);
            ItemStack copy = here.getStackInSlot(0).copy();
            here.insertItem(1, copy.copy(), false);
            there.insertItem(0, copy.copy(), false);
            // Both copies light DUPLICATE while the original, holding nothing, shows EMPTY; only
            // the original adds its 1000 to the capacity.
            assertEquals(List.of(LAMP_EMPTY, LAMP_DUPLICATE, LAMP_DUPLICATE), List.of(bay(game, pos).lamp(0), bay(game, pos).lamp(1), bay(game, other).lamp(0)));
            NetStorage storage = bay(game, pos).net().storage();
            assertEquals(1000, storage.capacity());
            // Taken out, the drive frees its id; a duplicate takes it only when put in again.
            here.extractItem(0, 1, false);
            assertEquals(0, storage.capacity());
            there.insertItem(0, there.extractItem(0, 1, false), false);
            assertEquals(LAMP_EMPTY, bay(game, other).lamp(0));
            assertEquals(1000, storage.capacity());

            // A blank drive is refused whole, and of two copies stacked together only one goes in,
            // since a bay slot holds one drive.
            assertEquals(1, here.insertItem(2, DriveTest.blank(), false).getCount());
            assertEquals(1, here.insertItem(2, copy.copyWithCount(2), false).getCount());
            game.player.getInventory().setItem(9, DriveTest.blank());
            // Shift-moving a blank through the menu is refused as well: bay slot 3 stays empty and
            // the inventory keeps the blank.
            game.use(game.player, pos);
            game.click(8, 0, ClickType.QUICK_MOVE);
            assertTrue(here.getStackInSlot(3).isEmpty());
            assertEquals(1, game.player.getInventory().getItem(9).getCount());
        }
    }
}
