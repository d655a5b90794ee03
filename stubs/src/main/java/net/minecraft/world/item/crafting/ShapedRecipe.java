// Stand-in for Minecraft's API: a crafting recipe with a pattern of keyed ingredients ("minecraft:crafting_shaped").
package net.minecraft.world.item.crafting;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
import java.util.Map;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ShapedRecipe implements CraftingRecipe {
    private final CraftingBookCategory category;
    private final List<String> pattern;
    private final Map<String, Ingredient> key;
    private final ItemStack result;
    private final int width;
    private final int height;
    private final NonNullList<Ingredient> ingredients;

    public ShapedRecipe(CraftingBookCategory category, List<String> pattern, Map<String, Ingredient> key, ItemStack result) {
        this.category = category;
        this.pattern = List.copyOf(pattern);
        this.key = Map.copyOf(key);
        this.result = result;
        this.height = pattern.size();
        this.width = pattern.isEmpty() ? 0 : pattern.getFirst().length();
        this.ingredients = NonNullList.withSize(width * height, Ingredient.EMPTY);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                String symbol = String.valueOf(pattern.get(y).charAt(x));
                if (symbol.equals(" ")) continue;
                Ingredient ingredient = key.get(symbol);
                // Only undefined symbols are rejected here; Minecraft also rejects unused keys,
                // rows of unequal width and patterns larger than 3x3, and trims empty outer rows
                // and columns.
                if (ingredient == null) throw new IllegalArgumentException("Pattern symbol '" + symbol + "' has no key");
                ingredients.set(x + y * width, ingredient);
            }
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override public NonNullList<Ingredient> getIngredients() {
        return ingredients;
    }

    @Override public CraftingBookCategory category() {
        return category;
    }

    @Override public boolean matches(CraftingInput input, Level level) {
        if (input.width() != width || input.height() != height) return false;
        return matches(input, false) || matches(input, true);
    }

    private boolean matches(CraftingInput input, boolean mirrored) {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                Ingredient ingredient = ingredients.get((mirrored ? width - 1 - x : x) + y * width);
                if (!ingredient.test(input.getItem(x, y))) return false;
            }
        }
        return true;
    }

    @Override public ItemStack assemble(CraftingInput input, HolderLookup.Provider registries) {
        return result.copy();
    }

    @Override public boolean canCraftInDimensions(int w, int h) {
        return w >= width && h >= height;
    }

    @Override public ItemStack getResultItem(HolderLookup.Provider registries) {
        return result;
    }

    @Override public RecipeSerializer<?> getSerializer() {
        return RecipeSerializer.SHAPED_RECIPE;
    }

    /** {category, pattern: ["ab", ...], key: {"a": ingredient, ...}, result: stack}. */
    public static class Serializer implements RecipeSerializer<ShapedRecipe> {
        /**
         * Minecraft's codec also reads group and show_notification fields; this one reads neither.
         */
        private static final MapCodec<ShapedRecipe> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                CraftingBookCategory.CODEC.optionalFieldOf("category", CraftingBookCategory.MISC).forGetter(r -> r.category),
                Codec.STRING.listOf().fieldOf("pattern").forGetter(r -> r.pattern),
                Codec.unboundedMap(Codec.STRING, Ingredient.CODEC).fieldOf("key").forGetter(r -> r.key),
                ItemStack.CODEC.fieldOf("result").forGetter(r -> r.result)
        ).apply(i, ShapedRecipe::new));

        @Override public MapCodec<ShapedRecipe> codec() {
            return CODEC;
        }
    }
}
