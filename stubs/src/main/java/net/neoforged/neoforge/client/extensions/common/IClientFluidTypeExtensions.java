// Stand-in for NeoForge's API: a fluid's client-side looks; the stand-in has no textures.
package net.neoforged.neoforge.client.extensions.common;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.fluids.FluidStack;

public interface IClientFluidTypeExtensions {
    IClientFluidTypeExtensions DEFAULT = new IClientFluidTypeExtensions() {
    };

    static IClientFluidTypeExtensions of(Fluid fluid) {
        return DEFAULT;
    }

    /** No texture: callers skip drawing. */
    default ResourceLocation getStillTexture(FluidStack stack) {
        return null;
    }

    default int getTintColor(FluidStack stack) {
        return 0xFFFFFFFF;
    }
}
