// Stand-in for Minecraft's API: a kind of geometry buffer (drawing is a no-op, so nothing is kept).
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

public final class RenderType {
    private RenderType() {
    }

    public static RenderType entityCutoutNoCull(ResourceLocation texture) {
        return new RenderType();
    }
}
