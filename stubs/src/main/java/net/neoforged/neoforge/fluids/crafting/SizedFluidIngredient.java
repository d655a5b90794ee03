// Stand-in for NeoForge's API: a fluid ingredient with an amount in mB.
package net.neoforged.neoforge.fluids.crafting;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.fluids.FluidStack;

public record SizedFluidIngredient(FluidIngredient ingredient, int amount) {
    /** {"fluid": id | "tag": id, "amount": mB (default 1000)}. */
    public static final Codec<SizedFluidIngredient> FLAT_CODEC = RecordCodecBuilder.create(i -> i.group(
            ResourceLocation.CODEC.optionalFieldOf("fluid").forGetter(s -> s.ingredient.fluid()),
            ResourceLocation.CODEC.optionalFieldOf("tag").forGetter(s -> s.ingredient.tag()),
            Codec.INT.optionalFieldOf("amount", 1000).forGetter(SizedFluidIngredient::amount)
    ).apply(i, (fluid, tag, amount) -> new SizedFluidIngredient(new FluidIngredient(fluid, tag), amount)));

    /** The matching fluids, each with this ingredient's amount. */
    public FluidStack[] getFluids() {
        return ingredient.fluids().stream().map(stack -> stack.copyWithAmount(amount)).toArray(FluidStack[]::new);
    }
}
