// Stand-in for JEI's API: a kind of recipe JEI shows (its id and class are taken, not kept).
package mezz.jei.api.recipe;

import net.minecraft.resources.ResourceLocation;

public final class RecipeType<T> {
    public RecipeType(ResourceLocation uid, Class<? extends T> recipeClass) {
    }
}
