/*
 * A flat-styled clickable widget: each frame it re-reads its label from a supplier, draws a
 * recessed well, marks hover or focus with a strip along the bottom, greys the text when inactive,
 * and runs its action on press.
 */
package com.obnerel.foundrylogistics.client.widget;

import com.obnerel.foundrylogistics.client.Skin;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/**
 * A button drawn in the machine UI's own flat style rather than the vanilla
 * button sprites, so it sits in the terminal's palette.
 */
public class FlatButton extends AbstractButton {

    private final Runnable action;
    private final Supplier<Component> label;

    public FlatButton(int x, int y, int width, int height, Supplier<Component> label, Runnable action) {
        // The label's first value seeds the superclass message; renderWidget replaces it each
        // frame.
        super(x, y, width, height, label.get());
        this.label = label;
        this.action = action;
    }

    @Override
    public void onPress() {
        action.run();
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        setMessage(label.get());
        Skin.well(graphics, getX(), getY(), width, height);

        boolean hover = isHoveredOrFocused() && active;
        // The strip is one pixel tall on the second-to-last row, inset one pixel each side, so
        // width 40 lights 38 pixels.
        if (hover) graphics.fill(getX() + 1, getY() + height - 2, getX() + width - 1, getY() + height - 1, Skin.LOGISTICS);
        Font font = Minecraft.getInstance().font;
        int colour = active ? Skin.TEXT : Skin.MUTED;
        // (height - 8) / 2 centres an 8-pixel text row; height 20 puts its top at y + 6.
        graphics.drawCenteredString(font, getMessage(), getX() + width / 2, getY() + (height - 8) / 2, colour);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }
}
