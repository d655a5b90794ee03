// Stand-in for Minecraft's API: a crafting recipe with ingredients in any arrangement ("minecraft:crafting_shapeless").
package net.minecraft.world.item.crafting;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ShapelessRecipe implements CraftingRecipe {
    private final CraftingBookCategory category;
    private final ItemStack result;
    private final NonNullList<Ingredient> ingredients;

    public ShapelessRecipe(CraftingBookCategory category, ItemStack result, List<Ingredient> ingredients) {
        this.category = category;
        this.result = result;
        this.ingredients = NonNullList.create();
        this.ingredients.addAll(ingredients);
    }

    @Override public NonNullList<Ingredient> getIngredients() {
        return ingredients;
    }

    @Override public CraftingBookCategory category() {
        return category;
    }

    /** Every non-empty item is used by exactly one ingredient (found by backtracking). */
    @Override public boolean matches(CraftingInput input, Level level) {
        List<ItemStack> items = new ArrayList<>();
        for (int i = 0; i < input.size(); i++) if (!input.getItem(i).isEmpty()) items.add(input.getItem(i));
        return items.size() == ingredients.size() && assign(items, 0, new boolean[ingredients.size()]);
    }

    private boolean assign(List<ItemStack> items, int index, boolean[] used) {
        if (index == items.size()) return true;
        for (int i = 0; i < ingredients.size(); i++) {
            if (used[i] || !ingredients.get(i).test(items.get(index))) continue;
            used[i] = true;
            if (assign(items, index + 1, used)) return true;
            used[i] = false;
        }
        return false;
    }

    @Override public ItemStack assemble(CraftingInput input, HolderLookup.Provider registries) {
        return result.copy();
    }

    @Override public boolean canCraftInDimensions(int width, int height) {
        return width * height >= ingredients.size();
    }

    @Override public ItemStack getResultItem(HolderLookup.Provider registries) {
        return result;
    }

    @Override public RecipeSerializer<?> getSerializer() {
        return RecipeSerializer.SHAPELESS_RECIPE;
    }

    /** {category, ingredients: [ingredient, ...], result: stack}. */
    public static class Serializer implements RecipeSerializer<ShapelessRecipe> {
        /**
         * Minecraft's codec also reads group and rejects an empty ingredient list or more than
         * nine ingredients; this one checks neither.
         */
        private static final MapCodec<ShapelessRecipe> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                CraftingBookCategory.CODEC.optionalFieldOf("category", CraftingBookCategory.MISC).forGetter(r -> r.category),
                ItemStack.CODEC.fieldOf("result").forGetter(r -> r.result),
                Ingredient.CODEC_NONEMPTY.listOf().fieldOf("ingredients").forGetter(r -> r.ingredients)
        ).apply(i, ShapelessRecipe::new));

        @Override public MapCodec<ShapelessRecipe> codec() {
            return CODEC;
        }
    }
}
