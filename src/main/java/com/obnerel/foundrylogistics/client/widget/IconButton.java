package com.obnerel.foundrylogistics.client.widget;

import com.obnerel.foundrylogistics.client.Skin;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/**
 * A flat, hand-drawn icon button. Hovering a button lights it from within rather
 * than drawing an outline.
 */
public class IconButton extends AbstractButton {

    /** The symbols, by meaning rather than outline. */
    public enum Icon {
        JOBS,
        BACK,
        REMEMBER,
        PATTERNS,
        TO_NET,
        TO_INVENTORY
    }

    private final Supplier<Icon> icon;
    private final Supplier<Component> tip;
    private final BooleanSupplier lit;
    private final Runnable action;

    /** The tip currently attached as a tooltip; rebuilt only when its text changes. */
    private Component shownTip = Component.empty();

    public IconButton(int x, int y, int size, Supplier<Icon> icon, Supplier<Component> tip, BooleanSupplier lit,
                      Runnable action) {
        super(x, y, size, size, tip.get());
        this.icon = icon;
        this.tip = tip;
        this.lit = lit;
        this.action = action;
    }

    @Override
    public void onPress() {
        action.run();
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The tooltip is rebuilt only when the text differs, so a new Tooltip is not created every
        // frame.
        Component now = tip.get();
        if (!now.equals(shownTip)) {
            shownTip = now;
            setMessage(now);
            setTooltip(Tooltip.create(now));
        }

        // The background is drawn before the hover fill and the icon, because later fills paint
        // over earlier ones.
        Skin.well(graphics, getX(), getY(), width, height);

        boolean hover = isHoveredOrFocused() && active;
        // The hover fill stays one pixel inside the well's edge on every side.
        if (hover) graphics.fill(getX() + 1, getY() + 1, getX() + width - 1, getY() + height - 1, 0xFF232A33);

        int colour;
        // Disabled wins over lit and hover. Lit and hover share the accent colour.
        if (!active) colour = 0xFF4A5461;
        else if (lit.getAsBoolean() || hover) colour = Skin.LOGISTICS;
        else colour = 0xFFF2F5F8;
        // Centres the 8-pixel icon. For example, a size of 16 puts it 4 pixels in on each axis.
        draw(graphics, icon.get(), getX() + (width - 8) / 2, getY() + (height - 8) / 2, colour);
    }

    /** Draws one of the shapes in an 8×8 box at the given corner. */
    public static void draw(GuiGraphics graphics, Icon icon, int x, int y, int colour) {
        // Every fill takes exclusive right and bottom edges, so x + 8 is the first column past the
        // box.
        switch (icon) {
            case JOBS -> {
                // list: three bullet dots, each with a line beside it
                for (int row = 0; row < 3; row++) {
                    // Rows start 3 pixels apart: y, y + 3, y + 6.
                    int ry = y + row * 3;
                    graphics.fill(x, ry, x + 2, ry + 2, colour);
                    graphics.fill(x + 3, ry, x + 8, ry + 1, colour);
                    // The second line of each row is one pixel shorter and half-blended toward the
                    // dark background.
                    graphics.fill(x + 3, ry + 1, x + 7, ry + 2, Skin.blend(colour, 0xFF161A20, 0.5F));
                }
            }
            case BACK -> {
                // arrow pointing left: a bar with a head
                graphics.fill(x + 2, y + 3, x + 8, y + 5, colour);
                for (int i = 0; i < 4; i++) {
                    // Column i runs from y + 3 - i to y + 5 + i. The head is 2 pixels tall at x
                    // and widens to 8 at x + 3, so the point faces left.
                    graphics.fill(x + i, y + 3 - i, x + i + 1, y + 5 + i, colour);
                }
            }
            case REMEMBER -> {
                // a framed plus
                graphics.fill(x, y, x + 8, y + 1, colour);
                graphics.fill(x, y + 7, x + 8, y + 8, colour);
                graphics.fill(x, y, x + 1, y + 8, colour);
                graphics.fill(x + 7, y, x + 8, y + 8, colour);
                graphics.fill(x + 2, y + 3, x + 6, y + 5, colour);
                graphics.fill(x + 3, y + 2, x + 5, y + 6, colour);
            }
            case PATTERNS -> {
                // grid: a three-by-three of chips
                for (int row = 0; row < 3; row++) {
                    for (int col = 0; col < 3; col++) {
                        // 2×2 chips on a 3-pixel pitch. Three of them span exactly 8 pixels.
                        graphics.fill(x + col * 3, y + row * 3, x + col * 3 + 2, y + row * 3 + 2, colour);
                    }
                }
            }
            case TO_NET -> {
                // arrow rising to a bar along the top
                graphics.fill(x, y, x + 8, y + 1, colour);
                // The shaft runs from row 3 down to the bottom. The two head rows above it narrow
                // upward.
                graphics.fill(x + 3, y + 3, x + 5, y + 8, colour);
                graphics.fill(x + 1, y + 4, x + 7, y + 5, colour);
                graphics.fill(x + 2, y + 3, x + 6, y + 4, colour);
            }
            case TO_INVENTORY -> {
                // arrow dropping to a bar along the bottom
                graphics.fill(x, y + 7, x + 8, y + 8, colour);
                // The shaft runs from the top to row 5. The two head rows narrow downward.
                graphics.fill(x + 3, y, x + 5, y + 5, colour);
                graphics.fill(x + 1, y + 3, x + 7, y + 4, colour);
                graphics.fill(x + 2, y + 4, x + 6, y + 5, colour);
            }
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }
}
