package com.obnerel.foundrylogistics.client.widget;

import com.obnerel.foundrylogistics.client.Skin;

import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * A one-icon tab that hangs off the panel's edge on a rail, optionally with a
 * count badge showing past it.
 */
public class SideTab extends AbstractButton {

    /** Width of the rail's bordered tray. */
    public static final int WIDTH = 19;

    /** Width of a tab's lit area. */
    public static final int SIZE = 16;

    public static final int HEAD_SIZE = 14;

    /** Narrowest the badge is ever drawn. */
    private static final int BADGE_MIN_WIDTH = 13;

    /** Extra width the badge adds to the rail's area. */
    private static final int BADGE_ROOM = SIZE + 4 + 6;

    private final Side side;
    private final int edge;
    private final Supplier<IconButton.Icon> icon;
    private final Supplier<Component> tip;
    private final BooleanSupplier lit;
    private final Runnable action;
    @Nullable
    private final IntSupplier badge;
    private final Font font;
    private final int size;

    /** Which side of the panel the rail hangs off. */
    public enum Side {
        LEFT, RIGHT;

        /** Left edge of a {@code width}-pixel box inset {@code offset} from {@code edge}. */
        int x(int edge, int offset, int width) {
            // The box always includes the edge column. With edge 100, offset 0 and width 19, RIGHT
            // gives 100 (100..118) and LEFT gives 82 (82..100).
            return this == RIGHT ? edge + offset : edge - offset - (width - 1);
        }
    }

    /** The tip currently attached as a tooltip; rebuilt only when its text changes. */
    private Component shownTip = Component.empty();

    public SideTab(Side side, int edge, int y, int size, Font font, Supplier<IconButton.Icon> icon,
                   Supplier<Component> tip, BooleanSupplier lit, @Nullable IntSupplier badge, Runnable action) {
        // 18 wide, which matches the tray's fill drawn by rail.
        super(side.x(edge, 0, WIDTH - 1), y, WIDTH - 1, size, tip.get());
        this.side = side;
        this.edge = edge;
        this.size = size;
        this.font = font;
        this.icon = icon;
        this.tip = tip;
        this.lit = lit;
        this.badge = badge;
        this.action = action;
    }

    /**
     * The whole group's height: a one-pixel margin around buttons separated by
     * one-pixel gaps.
     */
    public static int railHeight(int buttons, int size) {
        // For example, 3 buttons of 16 give 2 + 48 + 2 = 52.
        return 2 + buttons * size + (buttons - 1);
    }

    /** Where button {@code index} sits in a group whose margin is at {@code top}. */
    public static int buttonY(int top, int index, int size) {
        // For example, index 2 with size 16 gives top + 35, which skips the margin, two buttons
        // and two gaps.
        return top + 1 + index * size + index;
    }

    /** Draws the rail that every button on it rests against. */
    public static void rail(GuiGraphics graphics, Side side, int edge, int y, int buttons, int size) {
        int length = railHeight(buttons, size);
        int border = Skin.blend(Skin.LOGISTICS, 0xFF1D2229, 0.25F);

        // frame: a dark plate, a bordered tray inside it, and the tray's fill
        span(graphics, side, edge, 0, WIDTH + 1, y - 1, y + length + 1, 0xFF0B0E12);
        span(graphics, side, edge, 0, WIDTH, y, y + length, border);
        span(graphics, side, edge, 0, WIDTH - 1, y + 1, y + length - 1, 0xFF1D2229);

        // covers the seam toward the panel
        span(graphics, side, edge, -1, 2, y + 1, y + length - 1, 0xFF1D2229);

        // a groove between neighbouring buttons
        for (int i = 1; i < buttons; i++) {
            // The pixel row just above button i, which is the gap between it and the one before.
            int rule = buttonY(y, i, size) - 1;
            span(graphics, side, edge, 2, SIZE - 1, rule, rule + 1, 0xFF0D1014);
        }
    }

    /** A horizontal run at an offset from the edge, placed for this side. */
    private static void span(GuiGraphics graphics, Side side, int edge, int offset, int width,
                             int top, int bottom, int colour) {
        int left = side.x(edge, offset, width);
        graphics.fill(left, top, left + width, bottom, colour);
    }

    /** The screen area a rail covers, widened by room for the badge when one shows. */
    public static Rect2i area(Side side, int edge, int y, int buttons, int size, boolean badge) {
        int length = railHeight(buttons, size);
        // Matches the dark plate drawn by rail, which is 20 wide and one pixel past each end, plus
        // 26 when a badge shows.
        int width = WIDTH + 1 + (badge ? BADGE_ROOM : 0);
        return new Rect2i(side.x(edge, 0, width), y - 1, width, length + 2);
    }

    @Override
    public void onPress() {
        action.run();
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        Component now = tip.get();
        if (!now.equals(shownTip)) {
            shownTip = now;
            setMessage(now);
            setTooltip(Tooltip.create(now));
        }

        // The 16-pixel lit area starts one pixel inside the button.
        int x = getX() + 1;
        int y = getY();

        // the button itself:
        boolean hover = isHovered() && active;
        boolean on = lit.getAsBoolean();
        if (hover || on) {
            // The hover shade wins over the lit shade.
            graphics.fill(x, y, x + SIZE, y + size, hover ? 0xFF2A333E : 0xFF232A33);
        }

        int colour;
        if (!active) colour = 0xFF4A5461;
        else if (on || hover) colour = Skin.LOGISTICS;
        else colour = 0xFFF2F5F8;
        IconButton.draw(graphics, icon.get(), x + (SIZE - 8) / 2, y + (size - 8) / 2, colour);

        if (badge != null) {
            int n = badge.getAsInt();
            // Zero or negative hides the badge. Anything above 99 shows as "99+".
            if (n > 0) drawBadge(graphics, n > 99 ? "99+" : Integer.toString(n));
        }
    }

    /** A live tally at the tab's far edge, outside the panel's bounds. */
    private void drawBadge(GuiGraphics graphics, String text) {
        int glyph = font.width(text) - 1;
        // glyph + 8 leaves about 4 pixels on each side. The badge is never narrower than 13.
        int width = Math.max(BADGE_MIN_WIDTH, glyph + 8);
        // Starts at offset 18 from the edge, which overlaps the tray's outer column.
        int left = side.x(this.edge, WIDTH - 1, width);
        int top = this.getY() - 1;
        int bottom = this.getY() + size + 1;

        // raised so it draws over nearby widgets; the outline is one pixel wider than the fill
        graphics.pose().pushPose();
        // Pushed forward by 200 so it draws over nearby widgets. popPose must always follow.
        graphics.pose().translate(0, 0, 200);
        // Placed for width + 1, so the outline reaches one pixel past the fill on the far side. It
        // also extends one pixel above and below.
        int ring = side.x(this.edge, WIDTH - 1, width + 1);
        graphics.fill(ring, top - 1, ring + width + 1, bottom + 1, 0xFF0B0E12);
        graphics.fill(left, top, left + width, bottom, Skin.LOGISTICS);
        graphics.fill(left + 1, top + 1, left + width - 1, bottom - 1, 0xFF0B0E12);
        // The vertical offset assumes 6-pixel-tall glyphs. With size 16, the box is 18 tall and
        // the text sits 6 down.
        graphics.drawString(font, text, left + (width - glyph) / 2, top + (bottom - top - 6) / 2,
                0xFFF2F5F8, false);
        graphics.pose().popPose();
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }
}
