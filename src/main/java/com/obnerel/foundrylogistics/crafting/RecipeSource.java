package com.obnerel.foundrylogistics.crafting;

import com.obnerel.foundrylogistics.storage.StackKey;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * One recipe provider as the planner sees it: the inputs a run
 * consumes and the output it yields.
 */
public interface RecipeSource {
    /** Short label of the source kind. */
    String kind();

    /** The recipe's type id. */
    ResourceLocation recipeType();

    /** The recipe's registry id. */
    ResourceLocation recipeId();

    /** The primary output of one run. */
    ItemStack output();

    /** All item/fluid inputs of one run. */
    List<Input> inputs();

    /** The controller-side step for the given run count. */
    JobStep step(long crafts);

    /** One aggregated recipe input. */
    record Input(StackKey key, long count) {}
}
