package com.obnerel.foundrylogistics.link;

import java.util.List;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.neoforged.neoforge.common.crafting.SizedIngredient;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.crafting.SizedFluidIngredient;

/** A recipe the way a machine runs it. */
public record MachineRecipe(
        ResourceLocation id,
        /** Sized counts inside: a recipe may take more than one of something. */
        List<SizedIngredient> inputs,
        /** An extra item the recipe asks for, if any. */
        Optional<Ingredient> catalyst,
        /** The fluid that goes in, if any. */
        Optional<SizedFluidIngredient> fluidIn,
        ItemStack result,
        FluidStack fluidOut,
        /** Whether the result is not guaranteed. */
        boolean uncertain) {

    /** Has a result and item inputs. */
    public boolean offerable() {
        // Recipes that fail this stay in the list but are never shown in the menu.
        return !result.isEmpty() && !inputs.isEmpty();
    }

    public boolean isInput(ItemStack stack) {
        // An empty stack is never an input, even where an ingredient would match it.
        if (stack.isEmpty()) return false;
        for (SizedIngredient ingredient : inputs)
            if (ingredient.ingredient().test(stack)) return true;
        // The catalyst also counts as an input item.
        return catalyst.isPresent() && catalyst.get().test(stack);
    }

    public boolean isFluidInput(FluidStack stack) {
        // Tests the fluid only through the ingredient, not against the sized amount. An empty
        // stack never counts.
        return !stack.isEmpty() && fluidIn.isPresent() && fluidIn.get().ingredient().test(stack);
    }
}
