// Stand-in for Minecraft's API: a sprite in an atlas; here each covers the whole atlas, so UVs pass through.
package net.minecraft.client.renderer.texture;

public class TextureAtlasSprite {
    public float getU(float u) {
        return u;
    }

    public float getV(float v) {
        return v;
    }
}
