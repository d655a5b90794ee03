package com.obnerel.foundrylogistics.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Flat, square GUI painting: beveled panels tinted by the owning machine, engraved slot wells, a striped energy
 * bar and a celled progress track.
 */
public final class Skin {
    /** Foundry Logistics' own accent. */
    public static final int LOGISTICS = 0xFF35C8B4;

    public static final int TEXT = 0xF2F5F8;
    public static final int MUTED = 0xA3ADB8;
    public static final int GOOD = 0x56D97A;
    public static final int BAD = 0xFF6B5E;
    public static final int WARN = 0xF2B544;
    public static final int VEIL = 0xC0161A20;

    // One accent per owning block.
    public static final int FURNACE = 0xFFFF8A3D;
    public static final int CRUSHER = 0xFFF2C230;
    public static final int GENERATOR = 0xFF5FD068;
    public static final int BATTERY = 0xFF4FA8FF;
    public static final int SOLAR = 0xFFFFD84A;
    public static final int QUARRY = 0xFFC48A4C;

    private static final int EDGE = 0xFF0B0E12;
    private static final int RIM_LIGHT = 0xFF56616F;
    private static final int RIM_DARK = 0xFF1A1E25;
    private static final int BODY = 0xFF2C323C;
    private static final int HEAD = 0xFF1D2229;
    private static final int WELL = 0xFF161A20;
    private static final int WELL_EDGE = 0xFF0D1014;
    private static final int WELL_LIP = 0xFF4A5461;

    private Skin() {
    }

    /**
     * Shell with a header band: dark edge, light and dark rim, flat body, header band with the accent strip under
     * it, accent stud in the corner. {@code inventoryY} is where the player inventory starts; a groove is cut there
     * and the rest of the body below is painted in the header colour.
     */
    public static void panel(GuiGraphics graphics, int x, int y, int width, int height, int accent, int inventoryY) {
        // Layers overpaint each other. The light rim survives only on the top and left, the dark
        // rim only on the right and bottom, and the body fills the inside.
        graphics.fill(x, y, x + width, y + height, EDGE);
        graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, RIM_LIGHT);
        graphics.fill(x + 2, y + 2, x + width - 1, y + height - 1, RIM_DARK);
        graphics.fill(x + 2, y + 2, x + width - 2, y + height - 2, BODY);

        graphics.fill(x + 2, y + 2, x + width - 2, y + 15, HEAD);
        graphics.fill(x + 2, y + 15, x + width - 2, y + 16, accent);
        graphics.fill(x + 2, y + 16, x + width - 2, y + 17, RIM_DARK);
        // Corner stud: a 6×4 dark block with a 4×2 accent core, 6 px in from the right edge.
        graphics.fill(x + width - 12, y + 6, x + width - 6, y + 10, EDGE);
        graphics.fill(x + width - 11, y + 7, x + width - 7, y + 9, accent);

        // The groove is two pixels at inventoryY - 13 and -12, and the header-coloured band runs
        // from inventoryY - 11 down to the bottom rim.
        graphics.fill(x + 2, y + inventoryY - 13, x + width - 2, y + inventoryY - 12, RIM_DARK);
        graphics.fill(x + 2, y + inventoryY - 12, x + width - 2, y + inventoryY - 11, RIM_LIGHT);
        graphics.fill(x + 2, y + inventoryY - 11, x + width - 2, y + height - 2, HEAD);
    }

    /** Panel with no header or inventory band. */
    public static void frame(GuiGraphics graphics, int x, int y, int width, int height) {
        graphics.fill(x, y, x + width, y + height, EDGE);
        graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, RIM_LIGHT);
        graphics.fill(x + 2, y + 2, x + width - 1, y + height - 1, RIM_DARK);
        graphics.fill(x + 2, y + 2, x + width - 2, y + height - 2, BODY);
    }

    /** Paints just the header band of a panel. */
    public static void head(GuiGraphics graphics, int x, int y, int width, int accent) {
        graphics.fill(x + 2, y + 2, x + width - 2, y + 15, HEAD);
        graphics.fill(x + 2, y + 15, x + width - 2, y + 16, accent);
        graphics.fill(x + 2, y + 16, x + width - 2, y + 17, RIM_DARK);
    }

    /** Section label in the accent: text at the left, an engraved line running out to {@code right}. */
    public static void section(GuiGraphics graphics, Font font, Component text, int x, int y, int right) {
        graphics.drawString(font, text, x, y, LOGISTICS, false);
        int line = x + font.width(text) + 4;
        // The line is skipped when the text already reaches past right.
        if (line < right) {
            graphics.fill(line, y + 4, right, y + 5, RIM_DARK);
            graphics.fill(line, y + 5, right, y + 6, 0xFF3A424D);
        }
    }

    /** Engraved two-pixel rule. */
    public static void groove(GuiGraphics graphics, int x, int y, int right) {
        graphics.fill(x, y, right, y + 1, RIM_DARK);
        graphics.fill(x, y + 1, right, y + 2, 0xFF3A424D);
    }

    /** Carved well: dark top-left edge, light bottom-right lip, flat inside. */
    public static void well(GuiGraphics graphics, int x, int y, int width, int height) {
        // The lip fills everything first; the edge colour then covers all but the bottom row and
        // right column, leaving the lip visible only there.
        graphics.fill(x, y, x + width, y + height, WELL_LIP);
        graphics.fill(x, y, x + width - 1, y + height - 1, WELL_EDGE);
        graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, WELL);
    }

    /**
     * Vertical energy bar filled from the bottom. Every third row is left as a gap; lit rows fade from red to
     * yellow and get a highlight at the left edge.
     */
    public static void energy(GuiGraphics graphics, int x, int y, int width, int height, int filled) {
        well(graphics, x - 1, y - 1, width + 2, height + 2);
        for (int dy = 0; dy < height; dy++) {
            // Gap rows still count toward filled. With height 30 and filled 15, rows 0–14 are lit
            // except 2, 5, 8, 11 and 14.
            if (dy % 3 == 2) continue;
            // The hue depends on the row's height in the whole bar, not in the filled part, so a
            // half-full bar stops mid-gradient.
            int colour = dy < filled ? blend(0xFFD9412B, 0xFFFFD166, dy / (float) height) : 0xFF2A2023;
            int py = y + height - 1 - dy;
            graphics.fill(x, py, x + width, py + 1, colour);
            if (dy < filled) graphics.fill(x, py, x + 1, py + 1, blend(colour, 0xFFFFFFFF, 0.35F));
        }
    }

    /** Progress track of three-pixel cells on a four-pixel pitch in the owning hue, brown when stalled. */
    public static void progress(GuiGraphics graphics, int x, int y, int width, int height, int done, boolean stuck, int accent) {
        well(graphics, x - 1, y - 1, width + 2, height + 2);
        for (int dx = 0; dx * 4 < width; dx++) {
            int px = x + dx * 4;
            // The last cell is cut at the track's end. For width 22, cells start at 0, 4 … 20, and
            // the last is 2 px wide.
            int pw = Math.min(px + 3, x + width) - px;
            // A cell lights as soon as done passes its start, so done = 1 already lights the first
            // cell.
            boolean lit = done > dx * 4;
            int colour = stuck ? 0xFF7A5A1E : lit ? accent : 0xFF262C35;
            graphics.fill(px, y + 1, px + pw, y + height - 1, colour);
            if (lit && !stuck) graphics.fill(px, y + 1, px + pw, y + 2, blend(colour, 0xFFFFFFFF, 0.4F));
        }
    }

    /** Per-channel linear blend of the RGB parts of two colours; the result is always opaque. */
    public static int blend(int from, int to, float share) {
        int result = 0xFF000000;
        // Shifts 0, 8 and 16 cover blue, green and red; the inputs' alpha is ignored.
        for (int shift = 0; shift <= 16; shift += 8) {
            int fromChannel = (from >> shift) & 0xFF;
            int toChannel = (to >> shift) & 0xFF;
            // Rounded per channel. For example, 0 to 255 with share 0.35 gives round(89.25) = 89.
            result |= Math.round(fromChannel + (toChannel - fromChannel) * share) << shift;
        }
        return result;
    }
}
