/*
 * Registers the serializer for the drive assembly crafting recipe on a DeferredRegister that
 * register() attaches to the mod event bus.
 */
package com.obnerel.foundrylogistics.registry;

import com.obnerel.foundrylogistics.storage.DriveAssemblyRecipe;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.SimpleCraftingRecipeSerializer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModRecipes {
    public static final DeferredRegister<RecipeSerializer<?>> SERIALIZERS =
            DeferredRegister.create(Registries.RECIPE_SERIALIZER, "foundrylogistics");

    /**
     * SimpleCraftingRecipeSerializer stores no ingredients or result, only the crafting book
     * category, and passes that category to the DriveAssemblyRecipe constructor.
     */
    public static final DeferredHolder<RecipeSerializer<?>, SimpleCraftingRecipeSerializer<DriveAssemblyRecipe>> DRIVE_ASSEMBLY =
            SERIALIZERS.register("drive_assembly", () ->
                    new SimpleCraftingRecipeSerializer<>(DriveAssemblyRecipe::new));

    private ModRecipes() {}

    public static void register(IEventBus modEventBus) {
        SERIALIZERS.register(modEventBus);
    }
}
