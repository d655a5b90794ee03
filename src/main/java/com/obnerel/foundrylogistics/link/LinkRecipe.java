package com.obnerel.foundrylogistics.link;

import com.obnerel.foundrylogistics.crafting.JobStep;
import com.obnerel.foundrylogistics.crafting.RecipeSource;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * A recipe that lives in a machine behind a link.
 *
 * <p>It names the link that runs it and the machine recipe it stands for.
 */
public record LinkRecipe(long linkPos, ResourceLocation recipeType, MachineRecipe recipe, List<RecipeSource.Input> inputs)
        implements RecipeSource {

    @Override
    public String kind() {
        // Tells link recipes apart from the other RecipeSource kinds.
        return "link";
    }

    /** The machine recipe's id. */
    @Override
    public ResourceLocation recipeId() {
        return recipe.id();
    }

    @Override
    public ItemStack output() {
        // Returns the machine recipe's own stack, which may be shared through the cache, so
        // callers must copy it before changing it.
        return recipe.result();
    }

    /**
     * The id goes in as text, and the link later matches it the way LinkProfiles.recipe does, by
     * the id's string form.
     */
    @Override
    public JobStep step(long crafts) {
        // The step names the recipe by its id.
        return JobStep.link(linkPos, recipe.id().toString(), crafts);
    }
}
