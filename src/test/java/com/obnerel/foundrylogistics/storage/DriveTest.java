/*
 * Checks drive assembly through the game's own crafting recipes, taking chips back out by
 * sneak-use, and the tooltip that reports chips and stored items. The helpers lay out 3x3 grids,
 * chain crafts to give a drive a chosen number of chips, and read tooltip lines as plain strings.
 * Tests compare those strings and the chips counted in the player's inventory. DriveBayTest reuses
 * drive and blank to get drives it can mount.
 */
package com.obnerel.foundrylogistics.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnerel.foundrylogistics.TestGame;
import com.obnerel.foundrylogistics.registry.ModBlocks;
import com.obnerel.foundrylogistics.registry.ModItems;
import com.obnerel.foundrytest.FoundryTest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;
import org.junit.jupiter.api.Test;

/** Job 6: drives get memory chips through drive_assembly, give them back on shift-use, and show them in the tooltip. */
class DriveTest {
    /**
     * Stands for an empty grid cell.
     */
    static final ItemStack NONE = ItemStack.EMPTY;

    /** What the game's crafting gives for this 3x3 grid (row by row; missing cells empty), or EMPTY. */
    static ItemStack craft(Level level, ItemStack... grid) {
        // Padding to nine cells lets callers pass only the first cells; assemble builds the result
        // without using up the stacks given, so callers can reuse them.
        List<ItemStack> items = new ArrayList<>(Arrays.asList(grid));
        while (items.size() < 9) items.add(NONE);
        CraftingInput input = CraftingInput.of(3, 3, items);
        return level.getRecipeManager().getRecipeFor(RecipeType.CRAFTING, input, level)
                .map(recipe -> recipe.value().assemble(input, level.registryAccess())).orElse(NONE);
    }

    static ItemStack chip(int stage) {
        // Stage 1 gives the first memory chip; any other value gives the stage-2 chip.
        return new ItemStack(stage == 1 ? FoundryTest.MEMORY_CHIP.get() : FoundryTest.MEMORY_CHIP_2.get());
    }

    /** An empty drive, as a creative player takes it. */
    static ItemStack blank() {
        return new ItemStack(ModItems.DRIVE.get());
    }

    /** A drive crafted from a blank one with this many stage-1 chips. */
    static ItemStack drive(Level level, int chips) {
        ItemStack drive = blank();
        // Each pass crafts the previous result with one more chip in the next cell; a refused step
        // turns the drive into EMPTY, and the next pass starts from that.
        for (int i = 0; i < chips; i++) drive = craft(level, drive, chip(1));
        return drive;
    }

    static List<String> tooltip(ItemStack stack) {
        // Builds the tooltip the client screen would show and keeps only each line's text.
        return Screen.getTooltipFromItem(Minecraft.getInstance(), stack).stream().map(Component::getString).toList();
    }

    static ItemStack shiftUse(TestGame game, ItemStack drive) {
        // Sneaking is set only around this one use, so later uses in the same test are plain ones;
        // the result is whatever is in hand afterwards.
        game.player.setItemInHand(InteractionHand.MAIN_HAND, drive);
        game.player.setShiftKeyDown(true);
        game.player.useItem(InteractionHand.MAIN_HAND);
        game.player.setShiftKeyDown(false);
        return game.player.getItemInHand(InteractionHand.MAIN_HAND);
    }

    static int count(TestGame game, ItemStack like) {
        // Sums counts over the main inventory list by item alone, so every chip of one stage is
        // counted together.
        return game.player.getInventory().items.stream().filter(s -> s.is(like.getItem())).mapToInt(ItemStack::getCount).sum();
    }

    @Test
    void craftedDriveShowsItsChipsAndShiftUseGivesThemBack() {
        try (TestGame game = TestGame.start()) {
            // A blank between two chips gives 2 chips; that drive crafted again with two more
            // chips in other cells gives 4, the limit, at 1000 storage each.
            ItemStack drive = craft(game.level, chip(1), blank(), chip(1));
            drive = craft(game.level, NONE, chip(1), NONE, drive, NONE, NONE, NONE, chip(1));
            assertEquals(List.of("Drive", "Chips: 4 of 4 (stage 1)", "Stored: 0 of 4000, 0 types",
                    "Sneak and use to take the chips out"), tooltip(drive));

            // All four chips go back to the inventory, and the stripped drive then accepts a
            // stage-2 chip.
            ItemStack stripped = shiftUse(game, drive);
            assertEquals(List.of("Drive", "No chips: add memory chips in a crafting grid"), tooltip(stripped));
            assertEquals(4, count(game, chip(1)));
            assertEquals("Chips: 1 of 4 (stage 2)", tooltip(craft(game.level, stripped, chip(2))).get(1));

            // Drives do not stack: two crafted alike stay two, and each gives back its own chips.
            for (int i = 0; i < 2; i++) game.player.getInventory().add(drive(game.level, 2));
            List<ItemStack> drives = game.player.getInventory().items.stream().filter(s -> DriveItem.chipCount(s) == 2).toList();
            assertEquals(2, drives.size());
            // Each of the two alike drives gives back its own 2 chips: 4 + 2 * 2 = 8.
            for (ItemStack one : drives) shiftUse(game, one);
            assertEquals(8, count(game, chip(1)));
        }
    }

    @Test
    void assemblyRefusesGridsThatAreNoLegalDrive() {
        try (TestGame game = TestGame.start()) {
            Level level = game.level;
            ItemStack one = drive(level, 1), three = drive(level, 3);
            // Refused grids: no chip, chips without a drive, two drives, a non-memory chip, a
            // foreign item, mixed stages, a stage-2 chip on a stage-1 drive, and anything past
            // four chips, whether five at once or three plus two.
            assertTrue(craft(level, blank()).isEmpty());
            assertTrue(craft(level, chip(1), chip(1)).isEmpty());
            assertTrue(craft(level, blank(), blank(), chip(1)).isEmpty());
            assertTrue(craft(level, blank(), new ItemStack(FoundryTest.LOGIC_CHIP.get())).isEmpty());
            assertTrue(craft(level, blank(), chip(1), new ItemStack(Items.STICK)).isEmpty());
            assertTrue(craft(level, blank(), chip(1), chip(2)).isEmpty());
            assertTrue(craft(level, one, chip(2)).isEmpty());
            assertTrue(craft(level, blank(), chip(1), chip(1), chip(1), chip(1), chip(1)).isEmpty());
            assertTrue(craft(level, three, chip(1), chip(1)).isEmpty());
            // One chip per grid slot, and one drive out of a stack of drives.
            ItemStack folded = craft(level, blank().copyWithCount(2), chip(1).copyWithCount(3));
            assertEquals(1, folded.getCount());
            assertEquals("Chips: 1 of 4 (stage 1)", tooltip(folded).get(1));
            assertEquals("Chips: 4 of 4 (stage 1)", tooltip(craft(level, three, chip(1))).get(1));
            assertEquals("Chips: 2 of 4 (stage 2)", tooltip(craft(level, chip(2), blank(), chip(2))).get(1));
        }
    }

    @Test
    void takeApartRefusesDrivesHoldingDataOrMounted() {
        try (TestGame game = TestGame.start()) {
            BlockPos pos = new BlockPos(0, 1, 2);
            game.place(game.player, ModBlocks.DRIVE_BAY_ITEM.get(), pos);
            IItemHandler bay = game.level.getCapability(Capabilities.ItemHandler.BLOCK, pos, null);
            bay.insertItem(0, drive(game.level, 1), false);
            ((DriveBayBlockEntity) game.level.getBlockEntity(pos)).net().storage().insert(new ItemStack(Items.IRON_INGOT, 50), false);
            ItemStack full = bay.extractItem(0, 1, false);
            assertEquals(List.of("Drive", "Chips: 1 of 4 (stage 1)", "Stored: 50 of 1000, 1 types"), tooltip(full));
            // Sneak-use is refused while the drive holds data: the chips stay in it and a message
            // is sent.
            assertEquals(List.of("Chips: 1 of 4 (stage 1)"), tooltip(shiftUse(game, full)).subList(1, 2));
            assertEquals("The drive still holds items or is in use", game.player.messages().getLast().getString());

            bay.insertItem(1, drive(game.level, 2), false);
            // A copy of a mounted drive shares its id, so it is refused as in use, which is the
            // second message.
            ItemStack copy = bay.getStackInSlot(1).copy();
            assertEquals("Chips: 2 of 4 (stage 1)", tooltip(shiftUse(game, copy)).get(1));
            assertEquals(2, game.player.messages().size());

            // A blank gives nothing back and sends no message, and a use without sneaking leaves
            // the chips in place, so no chip ever reaches the inventory.
            assertEquals(List.of("Drive", "No chips: add memory chips in a crafting grid"), tooltip(shiftUse(game, blank())));
            game.player.setItemInHand(InteractionHand.MAIN_HAND, drive(game.level, 1));
            game.player.useItem(InteractionHand.MAIN_HAND);
            assertEquals("Chips: 1 of 4 (stage 1)", tooltip(game.player.getItemInHand(InteractionHand.MAIN_HAND)).get(1));
            assertEquals(2, game.player.messages().size());
            assertEquals(0, count(game, chip(1)));
        }
    }
}
