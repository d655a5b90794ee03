/*
 * Draws a port's state and turns button presses into menu button ids for the server. Button labels
 * are suppliers that read the menu each time they are drawn, so they follow values synced from the
 * server without rebuilding widgets. The priority and target lines are dimmed unless the mode is
 * LINK or EXPORT respectively, and a hint replaces the tooltip over an empty filter slot.
 */
package com.obnerel.foundrylogistics.client;

import com.obnerel.foundrylogistics.client.widget.FlatButton;
import com.obnerel.foundrylogistics.io.PortFilter;
import com.obnerel.foundrylogistics.io.PortMenu;
import com.obnerel.foundrylogistics.io.PortMode;
import com.obnerel.foundrylogistics.net.NodeStatus;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

/** Port panel: mode, redstone, priority and target on the panel top, then the ghost filter and player inventory. */
public class PortScreen extends AbstractContainerScreen<PortMenu> {
    private static final int WIDTH = 176;

    // Menu button ids.
    private static final int BTN_MODE = 0;
    private static final int BTN_FILTER = 1;
    private static final int BTN_REDSTONE = 2;
    private static final int BTN_PRIO_UP = 3;
    private static final int BTN_PRIO_DOWN = 4;
    private static final int BTN_TARGET_UP = 5;
    private static final int BTN_TARGET_DOWN = 6;
    /**
     * Shift variants are separate ids; the screen only picks which id to send and does no
     * arithmetic on the value.
     */
    private static final int BTN_TARGET_SHIFT_UP = 7;
    private static final int BTN_TARGET_SHIFT_DOWN = 8;

    public PortScreen(PortMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.imageWidth = WIDTH;
        this.imageHeight = 186;
        // Moves the "Inventory" label down to sit above the player slots in the taller panel.
        this.inventoryLabelY = 93;
    }

    @Override
    protected void init() {
        super.init();
        // Top row: mode, redstone and filter mode; below it -/+ pairs for priority and target, the target ones
        // sending other ids while shift is held.
        int x = leftPos;
        int y = topPos;
        addRenderableWidget(new FlatButton(x + 7, y + 18, 52, 13, () ->
                Component.translatable("screen.foundrylogistics.port.mode." + menu.mode().getSerializedName()),
                () -> button(BTN_MODE)));
        addRenderableWidget(new FlatButton(x + 62, y + 18, 52, 13, () ->
                Component.translatable("screen.foundrylogistics.port.redstone." + menu.redstone().getSerializedName()),
                () -> button(BTN_REDSTONE)));
        addRenderableWidget(new FlatButton(x + 117, y + 18, 52, 13, () ->
                Component.translatable("screen.foundrylogistics.port.filter." + menu.filterMode().getSerializedName()),
                () -> button(BTN_FILTER)));
        addRenderableWidget(new FlatButton(x + 141, y + 34, 13, 11, () -> Component.literal("-"), () -> button(BTN_PRIO_DOWN)));
        addRenderableWidget(new FlatButton(x + 156, y + 34, 13, 11, () -> Component.literal("+"), () -> button(BTN_PRIO_UP)));
        // Shift is read when the button is pressed, not when the widget is built, so one button
        // serves both ids.
        addRenderableWidget(new FlatButton(x + 141, y + 47, 13, 11, () -> Component.literal("-"),
                () -> button(Screen.hasShiftDown() ? BTN_TARGET_SHIFT_DOWN : BTN_TARGET_DOWN)));
        addRenderableWidget(new FlatButton(x + 156, y + 47, 13, 11, () -> Component.literal("+"),
                () -> button(Screen.hasShiftDown() ? BTN_TARGET_SHIFT_UP : BTN_TARGET_UP)));
    }

    private void button(int id) {
        if (this.minecraft != null && this.minecraft.gameMode != null) {
            this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, id);
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        // Unlike a real slot, the filter explains itself when empty.
        if (this.hoveredSlot != null && this.hoveredSlot.index < PortFilter.SLOTS && !this.hoveredSlot.hasItem()) {
            graphics.renderTooltip(this.font, Component.translatable("screen.foundrylogistics.port.filter_hint"), mouseX, mouseY);
        } else {
            renderTooltip(graphics, mouseX, mouseY);
        }
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // PortMenu.INVENTORY_Y places the groove and darker band where the player inventory
        // starts.
        Skin.panel(graphics, leftPos, topPos, this.imageWidth, this.imageHeight, Skin.LOGISTICS, PortMenu.INVENTORY_Y);
        for (Slot slot : this.menu.slots) {
            // One 18 by 18 well per slot, offset by one pixel so the 16-pixel item sits inside the
            // edge and lip.
            Skin.well(graphics, leftPos + slot.x - 1, topPos + slot.y - 1, 18, 18);
        }
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.drawString(this.font, this.title, this.titleLabelX, this.titleLabelY, Skin.TEXT, false);
        graphics.drawString(this.font, this.playerInventoryTitle, this.inventoryLabelX, this.inventoryLabelY, Skin.MUTED, false);

        NodeStatus status = menu.status();
        Component text = Component.translatable("status.foundrylogistics.node." + status.key());
        int colour = switch (status) {
            case ONLINE -> Skin.GOOD;
            // Full target and waiting for a signal show as warnings; every other non-online status
            // shows as bad.
            case TARGET_FULL, WAITING_SIGNAL -> Skin.WARN;
            default -> Skin.BAD;
        };
        graphics.drawString(this.font, text, this.imageWidth - 8 - this.font.width(text), this.titleLabelY, colour, false);

        boolean link = menu.mode() == PortMode.LINK;
        boolean export = menu.mode() == PortMode.EXPORT;

        graphics.drawString(this.font, Component.translatable("screen.foundrylogistics.port.priority", menu.priority()),
                8, 36, link ? Skin.TEXT : Skin.MUTED, false);

        // A target of zero or below is shown as the "off" text instead of a number.
        Component target = menu.target() <= 0
                ? Component.translatable("screen.foundrylogistics.port.target_off")
                : Component.literal(Integer.toString(menu.target()));
        graphics.drawString(this.font, Component.translatable("screen.foundrylogistics.port.target", target),
                8, 49, export ? Skin.TEXT : Skin.MUTED, false);
        // Label for the filter row, drawn muted whatever the mode.
        graphics.drawString(this.font, Component.translatable("screen.foundrylogistics.port.filter"), 8, 56, Skin.MUTED, false);
    }
}
