// Stand-in for Minecraft's API: a kind of recipe (crafting, smelting, a mod's machine...).
package net.minecraft.world.item.crafting;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public interface RecipeType<T extends Recipe<?>> {
    /**
     * Only crafting is registered; Minecraft also registers smelting and other types.
     */
    RecipeType<CraftingRecipe> CRAFTING = register("crafting");

    private static <T extends Recipe<?>> RecipeType<T> register(String name) {
        ResourceLocation id = ResourceLocation.withDefaultNamespace(name);
        return Registry.register(BuiltInRegistries.RECIPE_TYPE, id, new RecipeType<T>() {
            @Override public String toString() {
                return id.toString();
            }
        });
    }
}
