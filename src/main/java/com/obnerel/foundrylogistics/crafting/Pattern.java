package com.obnerel.foundrylogistics.crafting;

import com.obnerel.foundrylogistics.storage.ItemKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * A learned crafting shape: a 3×3 grid of stack templates plus the result they produced. The
 * result is stored rather than re-derived, so planning can answer "what does this make" without
 * a recipe lookup.
 */
public final class Pattern implements RecipeSource {
    /** Patterns use the crafting recipe type — that is what the grid can express. */
    public static final ResourceLocation CRAFTING = ResourceLocation.withDefaultNamespace("crafting");

    private final int id;                 // 0 until an id is assigned
    private final ResourceLocation recipe;
    private final List<ItemStack> grid;   // size 9, row-major, count 1; empty = air
    private final ItemStack output;
    private final List<Input> inputs;     // the grid collapsed to counts per item

    public Pattern(int id, ResourceLocation recipe, List<ItemStack> grid, ItemStack output) {
        this.id = id;
        this.recipe = recipe;
        // Always exactly 9 slots: a shorter list is padded with EMPTY, extra entries are ignored,
        // and counts drop to 1, so slots compare by item and components only.
        List<ItemStack> copy = new ArrayList<>(9);
        for (int i = 0; i < 9; i++) {
            ItemStack stack = i < grid.size() ? grid.get(i) : ItemStack.EMPTY;
            copy.add(stack.isEmpty() ? ItemStack.EMPTY : stack.copyWithCount(1));
        }
        this.grid = Collections.unmodifiableList(copy);
        // Copied, so later changes to the caller's stack do not reach the pattern.
        this.output = output.copy();

        // Equal templates pool in first-seen order. Example: 3 plank slots and 2 stick slots give
        // inputs planks x3, sticks x2.
        Map<ItemKey, Long> counts = new LinkedHashMap<>();
        for (ItemStack stack : copy) {
            if (!stack.isEmpty()) {
                counts.merge(ItemKey.of(stack), 1L, Long::sum);
            }
        }
        List<Input> list = new ArrayList<>();
        counts.forEach((key, count) -> list.add(new Input(key, count)));
        this.inputs = List.copyOf(list);
    }

    /**
     * Resolves the recipe through the level's recipe manager. Null when the grid is empty, no
     * crafting recipe matches, or the recipe's result is empty.
     */
    @Nullable public static Pattern of(Level level, List<ItemStack> grid) {
        CraftingInput input = input(grid);
        if (input.isEmpty()) {
            return null;
        }
        Optional<RecipeHolder<CraftingRecipe>> found = level.getRecipeManager()
                .getRecipeFor(RecipeType.CRAFTING, input, level);
        if (found.isEmpty()) {
            return null;
        }
        ItemStack result = found.get().value().assemble(input, level.registryAccess());
        if (result.isEmpty()) {
            return null;
        }
        // Id 0 means not yet assigned. The stored output is the assembled result, with its count.
        return new Pattern(0, found.get().id(), grid, result);
    }

    public static CraftingInput input(List<ItemStack> grid) {
        NonNullList<ItemStack> items = NonNullList.withSize(9, ItemStack.EMPTY);
        // Slots past the ninth are ignored and counts drop to 1, the same way the constructor
        // normalises the grid.
        for (int i = 0; i < 9 && i < grid.size(); i++) {
            ItemStack stack = grid.get(i);
            items.set(i, stack.isEmpty() ? ItemStack.EMPTY : stack.copyWithCount(1));
        }
        return CraftingInput.of(3, 3, items);
    }

    /** Copy with the given id. */
    public Pattern withId(int newId) {
        // The constructor copies grid and output again, so the two patterns share no mutable
        // stack.
        return new Pattern(newId, recipe, grid, output);
    }

    public int id() {
        return id;
    }

    public List<ItemStack> grid() {
        return grid;
    }

    @Override
    public String kind() {
        return JobStep.PATTERN;
    }

    @Override
    public ResourceLocation recipeType() {
        return CRAFTING;
    }

    @Override
    public ResourceLocation recipeId() {
        return recipe;
    }

    @Override
    public ItemStack output() {
        return output;
    }

    @Override
    public List<Input> inputs() {
        return inputs;
    }

    @Override
    public JobStep step(long crafts) {
        return JobStep.pattern(id, crafts);
    }

    /** Same recipe, output and grid; ids are not compared. */
    public boolean sameAs(Pattern o) {
        // Output count is not compared, only item and components. Grid counts are always 1.
        if (!recipe.equals(o.recipe) || !ItemStack.isSameItemSameComponents(output, o.output)) {
            return false;
        }
        for (int i = 0; i < 9; i++) {
            ItemStack a = grid.get(i);
            ItemStack b = o.grid.get(i);
            if (a.isEmpty() != b.isEmpty() || (!a.isEmpty() && !ItemStack.isSameItemSameComponents(a, b))) {
                return false;
            }
        }
        return true;
    }

    // === Persistence ===

    public CompoundTag save(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("Id", id);
        tag.putString("Recipe", recipe.toString());

        ListTag list = new ListTag();
        for (ItemStack stack : grid) {
            // Empty slots are written as empty compounds so the positions stay aligned.
            // parseOptional reads them back as EMPTY.
            list.add(stack.isEmpty() ? new CompoundTag() : stack.save(registries));
        }
        tag.put("Grid", list);
        tag.put("Output", output.save(registries));
        return tag;
    }

    /** Null when the recipe id or the output is unreadable: that entry is dropped. */
    @Nullable public static Pattern load(CompoundTag tag, HolderLookup.Provider registries) {
        ResourceLocation recipe = ResourceLocation.tryParse(tag.getString("Recipe"));
        ItemStack output = ItemStack.parseOptional(registries, tag.getCompound("Output"));

        // Only the recipe id and output reject an entry. A grid slot that fails to parse becomes
        // an empty slot instead.
        if (recipe == null || output.isEmpty()) {
            return null;
        }
        List<ItemStack> grid = new ArrayList<>(9);
        ListTag list = tag.getList("Grid", Tag.TAG_COMPOUND);
        for (int i = 0; i < 9; i++) {
            // A saved grid shorter than 9 is padded with empty slots.
            grid.add(i < list.size() ? ItemStack.parseOptional(registries, list.getCompound(i)) : ItemStack.EMPTY);
        }
        return new Pattern(tag.getInt("Id"), recipe, grid, output);
    }
}
