package com.obnerel.foundrylogistics.storage;

import com.obnerel.foundrylogistics.chip.ChipInfo;
import com.obnerel.foundrylogistics.chip.Chips;
import com.obnerel.foundrylogistics.registry.ModDataComponents;
import com.obnerel.foundrylogistics.registry.ModItems;
import com.obnerel.foundrylogistics.registry.ModRecipes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Assembles a drive from a drive and {@linkplain Chips memory chips} in any arrangement on the crafting table.
 */
public class DriveAssemblyRecipe extends CustomRecipe {
  /**
   * Chips in the grid are folded into the drive's stored chip list; the grid stacks themselves are
   * consumed one per slot by the crafting table.
   */
  public DriveAssemblyRecipe(CraftingBookCategory category) {
    super(category);
  }

  @Override
  public boolean matches(CraftingInput input, Level level) {
    return result(input) != null;
  }

  @Override
  public ItemStack assemble(CraftingInput input, HolderLookup.Provider registries) {
    ItemStack result = result(input);
    // A grid that is not a legal assembly yields nothing rather than null.
    return result == null ? ItemStack.EMPTY : result;
  }

  /**
   * The drive with every chip in the grid folded in, or null if the grid isn't a legal assembly.
   */
  @Nullable
  public static ItemStack result(CraftingInput input) {
    ItemStack drive = ItemStack.EMPTY;
    List<ItemStack> added = new ArrayList<>();
    for (int i = 0; i < input.size(); i++) {
      ItemStack stack = input.getItem(i);
      if (stack.isEmpty()) continue;
      if (stack.is(ModItems.DRIVE.get())) {
        // Only one drive may be in the grid; a second one rejects the whole grid.
        if (!drive.isEmpty()) return null;
        drive = stack;
      } else if (Chips.isMemory(stack)) {
        // Each grid slot contributes one chip, whatever its stack count.
        added.add(stack.copyWithCount(1));
      } else {
        return null;
      }
    }
    // There must be both a drive and at least one chip to add.
    if (drive.isEmpty() || added.isEmpty()) return null;

    // Existing chips are stored as stacks, so a count above one means several chips of one kind.
    List<ItemStack> chips = DriveItem.chips(drive);
    // Stage 0 means the drive holds no chips yet. The first added chip then sets the stage, and
    // every chip must match it. For example, an empty drive with a level 2 and a level 3 chip is
    // rejected.
    int stage = DriveItem.stage(drive);
    int count = 0;
    for (ItemStack chip : chips) count += chip.getCount();
    for (ItemStack chip : added) {
      ChipInfo info = Chips.info(chip);
      if (info == null || (stage != 0 && info.level() != stage)) return null;
      stage = info.level();
    }
    // A drive holds at most four chips
    if (count + added.size() > 4) return null;

    for (ItemStack chip : added) merge(chips, chip);
    // The result is always a single drive, even if the drive stack had more.
    ItemStack result = drive.copyWithCount(1);
    result.set(ModDataComponents.DRIVE_CHIPS.get(), ItemContainerContents.fromItems(chips));
    return result;
  }

  /**
   * Add a chip to the list, stacking it onto its own kind or opening a new slot.
   */
  private static void merge(List<ItemStack> chips, ItemStack chip) {
    for (ItemStack present : chips) {
      if (ItemStack.isSameItemSameComponents(present, chip)) {
        present.grow(chip.getCount());
        return;
      }
    }
    chips.add(chip.copy());
  }

  /**
   * Shapeless - any grid with room for a drive and a chip will do.
   */
  @Override
  public boolean canCraftInDimensions(int width, int height) {
    // Two cells are enough for one drive and one chip.
    return width * height >= 2;
  }

  @Override
  public RecipeSerializer<?> getSerializer() {
    return ModRecipes.DRIVE_ASSEMBLY.get();
  }
}
