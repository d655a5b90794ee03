// Stand-in for Minecraft's API: the GUI drawing surface; every drawing call is a no-op here.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.List;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

public class GuiGraphics {
    private final PoseStack pose = new PoseStack();

    public PoseStack pose() {
        return pose;
    }

    public void fill(int minX, int minY, int maxX, int maxY, int colour) {
    }

    public void drawString(Font font, String text, int x, int y, int colour, boolean shadow) {
    }

    public void drawString(Font font, Component text, int x, int y, int colour, boolean shadow) {
    }

    public void drawString(Font font, FormattedCharSequence text, int x, int y, int colour, boolean shadow) {
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int colour) {
    }

    public void renderItem(ItemStack stack, int x, int y) {
    }

    public void renderItemDecorations(Font font, ItemStack stack, int x, int y) {
    }

    public void blit(int x, int y, int z, int width, int height, TextureAtlasSprite sprite,
                     float red, float green, float blue, float alpha) {
    }

    public void renderTooltip(Font font, Component text, int x, int y) {
    }

    public void renderTooltip(Font font, List<? extends FormattedCharSequence> lines, int x, int y) {
    }

    public void renderComponentTooltip(Font font, List<Component> lines, int x, int y) {
    }

    /**
     * Clips nothing in this stub; in Minecraft, drawing until disableScissor stays inside this
     * rectangle.
     */
    public void enableScissor(int minX, int minY, int maxX, int maxY) {
    }

    public void disableScissor() {
    }
}
