// Stand-in for NeoForge's API: matches a fluid by id or by fluid tag.
package net.neoforged.neoforge.fluids.crafting;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * A record holding an optional id and an optional tag, which matches on either one; NeoForge's
 * FluidIngredient is an abstract class with one subtype per kind.
 */
public record FluidIngredient(Optional<ResourceLocation> fluid, Optional<ResourceLocation> tag) implements Predicate<FluidStack> {
    @Override public boolean test(FluidStack stack) {
        if (stack.isEmpty()) return false;
        if (fluid.isPresent() && BuiltInRegistries.FLUID.get(fluid.get()) == stack.getFluid()) return true;
        return tag.isPresent() && stack.getFluidHolder().is(TagKey.create(Registries.FLUID, tag.get()));
    }

    /** Every fluid this accepts, as 1000 mB stacks. */
    public List<FluidStack> fluids() {
        List<FluidStack> out = new ArrayList<>();
        fluid.ifPresent(id -> out.add(new FluidStack(BuiltInRegistries.FLUID.get(id), 1000)));
        tag.ifPresent(id -> {
            for (Holder<Fluid> holder : BuiltInRegistries.FLUID.getTagOrEmpty(TagKey.create(Registries.FLUID, id))) {
                out.add(new FluidStack(holder.value(), 1000));
            }
        });
        return out;
    }
}
