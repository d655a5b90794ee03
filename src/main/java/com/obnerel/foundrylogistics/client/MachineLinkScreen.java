/*
 * Shows the recipe list the server pushed through accept and lets the player switch recipes on and
 * off. The payload sits in a static field and is used only while its window id matches this menu's
 * container id. Every render, click and scroll call rebuilds the filtered list through rows(), so
 * scroll always indexes the filtered list. It is reset to zero when the search text changes and
 * clamped again in renderBg. A click sends a toggle request and leaves the row unchanged, so a row
 * on screen changes only when a later payload replaces last.
 */
package com.obnerel.foundrylogistics.client;

import com.obnerel.foundrylogistics.client.widget.FlatButton;
import com.obnerel.foundrylogistics.crafting.Reason;
import com.obnerel.foundrylogistics.link.MachineLinkMenu;
import com.obnerel.foundrylogistics.net.NodeStatus;
import com.obnerel.foundrylogistics.network.LinkRecipesPayload;
import com.obnerel.foundrylogistics.network.LinkTogglePayload;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/** Searchable list of a linked machine's recipes that can be switched on and off. Filtering and paging happen client side over the full list. */
public class MachineLinkScreen extends AbstractContainerScreen<MachineLinkMenu> {
    private static final int WIDTH = 196;
    private static final int HEIGHT = 206;
    private static final int LIST_X = 8;
    private static final int LIST_Y = 36;
    /**
     * Row height in pixels; with ROWS visible rows the list area is ROWS * ROW = 140 pixels tall,
     * and both mouse hit tests divide by it.
     */
    private static final int ROW = 20;
    private static final int ROWS = 7;
    /**
     * Caps the input icons drawn in a row; the hover tooltip still lists every input.
     */
    private static final int MAX_INPUTS = 4;

    /** Last recipe list the server sent; kept across screens and matched to the menu by window id. */
    @Nullable
    private static LinkRecipesPayload last;

    @Nullable private EditBox search;
    /**
     * Index in the filtered list of the first visible row, kept between 0 and max(0, rows - ROWS).
     */
    private int scroll;

    public MachineLinkScreen(MachineLinkMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.imageWidth = WIDTH;
        this.imageHeight = HEIGHT;
    }

    public static void accept(LinkRecipesPayload payload) {
        // Replaces any earlier payload, even one for a different window; rows() ignores it unless
        // the window id matches.
        last = payload;
    }

    /** Recipes of the last payload if it belongs to this menu, filtered by the search text. */
    private List<LinkRecipesPayload.View> rows() {
        LinkRecipesPayload payload = last;
        // A payload from an earlier screen yields an empty list instead of recipes for the wrong
        // machine.
        if (payload == null || payload.windowId() != menu.containerId) return List.of();
        // The filter is trimmed and lower-cased, so "  Iron " matches an output named "Iron Ingot"
        // or an id string containing "iron".
        String filter = search == null ? "" : search.getValue().trim().toLowerCase(Locale.ROOT);
        List<LinkRecipesPayload.View> out = new ArrayList<>();
        for (LinkRecipesPayload.View view : payload.recipes()) {
            if (filter.isEmpty()) {
                out.add(view);
                continue;
            }
            if (view.output().getHoverName().getString().toLowerCase(Locale.ROOT).contains(filter)
                    || view.id().toString().contains(filter)) {
                out.add(view);
            }
        }
        return out;
    }

    @Override
    protected void init() {
        super.init();
        this.search = new EditBox(this.font, leftPos + 10, topPos + 22, 110, 11,
                Component.translatable("screen.foundrylogistics.machine_link.search"));
        this.search.setBordered(false);
        this.search.setMaxLength(64);
        this.search.setTextColor(Skin.TEXT);
        // Any edit to the search text jumps back to the top, so the offset can't point past a
        // shorter filtered list.
        this.search.setResponder(text -> scroll = 0);
        addRenderableWidget(this.search);

        addRenderableWidget(new FlatButton(leftPos + WIDTH - 66, topPos + 20, 58, 13,
                () -> Component.translatable("screen.foundrylogistics.machine_link.remember"), () -> button(MachineLinkMenu.BUTTON_REMEMBER)));
    }

    private void button(int id) {
        if (this.minecraft != null && this.minecraft.gameMode != null) {
            // Sends the button id to the server, where the open menu with this container id
            // handles it.
            this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, id);
        }
    }

    /** While the search box has focus it takes every key but Escape, so typing doesn't close the screen. */
    @Override
    public boolean keyPressed(int key, int scanCode, int modifiers) {
        if (this.search != null && this.search.isFocused() && key != GLFW.GLFW_KEY_ESCAPE) {
            // A key the box doesn't act on still counts as handled while the box can take input,
            // so keys such as the inventory key don't close the screen while typing.
            return this.search.keyPressed(key, scanCode, modifiers)
                    || this.search.canConsumeInput() || super.keyPressed(key, scanCode, modifiers);
        }
        return super.keyPressed(key, scanCode, modifiers);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // With 10 filtered rows the highest offset is 10 - 7 = 3; with 7 or fewer it is 0 and the
        // list can't scroll.
        int max = Math.max(0, rows().size() - ROWS);
        // Each wheel notch moves one row; a positive scrollY (wheel up) lowers the offset.
        scroll = Mth.clamp(scroll - (int) Math.signum(scrollY), 0, max);
        return true;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Mouse position relative to the list's top-left corner; the hit area is WIDTH - 16 = 180
        // by 140 pixels.
        int x = (int) mouseX - leftPos - LIST_X;
        int y = (int) mouseY - topPos - LIST_Y;
        if (button == 0 && x >= 0 && x < WIDTH - 16 && y >= 0 && y < ROWS * ROW) {
            List<LinkRecipesPayload.View> rows = rows();
            // For example y = 45 falls in visible row 45 / 20 = 2, so the recipe at scroll + 2 is
            // picked.
            int index = scroll + y / ROW;
            if (index < rows.size()) {
                LinkRecipesPayload.View view = rows.get(index);
                // Asks the server to flip the recipe; the local view keeps its old state until a
                // new payload arrives.
                PacketDistributor.sendToServer(
                        new LinkTogglePayload(menu.containerId, view.id(), !view.enabled()));
                Minecraft.getInstance().getSoundManager()
                        .play(SimpleSoundInstance.forUI(
                                SoundEvents.UI_BUTTON_CLICK, 1.0F));
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        List<LinkRecipesPayload.View> rows = rows();
        int x = mouseX - leftPos - LIST_X;
        int y = mouseY - topPos - LIST_Y;
        // The same hit test as mouseClicked, so the tooltip belongs to the row a click would
        // toggle.
        if (x >= 0 && x < WIDTH - 16 && y >= 0 && y < ROWS * ROW) {
            int index = scroll + y / ROW;
            if (index < rows.size()) {
                LinkRecipesPayload.View view = rows.get(index);
                List<Component> lines = new ArrayList<>();
                lines.add(view.output().getHoverName());
                for (ItemStack input : view.inputs()) {
                    lines.add(Component.literal(input.getCount() + " x ").append(input.getHoverName())
                            .withColor(Skin.MUTED));
                }
                if (!view.fluid().isEmpty()) {
                    lines.add(Component.literal(view.fluid().getAmount() + " mB ").append(view.fluid().getHoverName())
                            .withColor(Skin.MUTED));
                }
                lines.add(Component.literal(view.id().toString()).withColor(Skin.MUTED));
                graphics.renderComponentTooltip(this.font, lines, mouseX, mouseY);
                // Returning here skips the normal slot tooltip so the two never overlap.
                return;
            }
        }
        renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // HEIGHT - 4 as the inventory line puts the groove at 189 and leaves only a thin
        // header-coloured strip below it.
        Skin.panel(graphics, leftPos, topPos, WIDTH, HEIGHT, Skin.LOGISTICS, HEIGHT - 4);

        // Search well (inset, borderless EditBox) and list well.
        Skin.well(graphics, leftPos + 8, topPos + 20, 116, 13);
        int listW = WIDTH - 16;
        // Two extra pixels for the well's edge and lip.
        int listH = ROWS * ROW + 2;
        Skin.well(graphics, leftPos + LIST_X - 1, topPos + LIST_Y - 1, listW + 2, listH);

        List<LinkRecipesPayload.View> rows = rows();
        // The list can shrink after a new payload or a filter change; super.render calls renderBg
        // before renderLabels, so the page counter below uses this clamped offset.
        scroll = Mth.clamp(scroll, 0, Math.max(0, rows.size() - ROWS));
        for (int row = 0; row < ROWS && scroll + row < rows.size(); row++) {
            LinkRecipesPayload.View view = rows.get(scroll + row);
            int rowX = leftPos + LIST_X;
            int rowY = topPos + LIST_Y + row * ROW;
            // Enabled rows get a faint translucent tint of the accent (alpha 0x20).
            if (view.enabled()) graphics.fill(rowX, rowY, rowX + listW, rowY + ROW, 0x2035C8B4);
            drawCheckbox(graphics, rowX + 3, rowY + 5, view.enabled());
            graphics.renderItem(view.output(), rowX + 17, rowY + 2);
            graphics.renderItemDecorations(this.font, view.output(), rowX + 17, rowY + 2);
            // Inputs after an arrow, at most MAX_INPUTS of them.
            int inX = rowX + 40;
            // The arrow sits at rowX + 37 and the inputs start at rowX + 46, each 17 pixels apart.
            graphics.drawString(this.font, "\u2190", inX - 3, rowY + 6, Skin.MUTED, false);
            inX += 6;
            int shown = 0;
            for (ItemStack input : view.inputs()) {
                // Post-increment lets exactly MAX_INPUTS icons through; the fifth input breaks the
                // loop.
                if (shown++ >= MAX_INPUTS) break;
                graphics.renderItem(input, inX, rowY + 2);
                graphics.renderItemDecorations(this.font, input, inX, rowY + 2);
                inX += 17;
            }
            if (!view.fluid().isEmpty()) {
                graphics.drawString(this.font, view.fluid().getAmount() + "mB", inX + 1, rowY + 6, Skin.MUTED, false);
                // The fluid amount text reserves 30 pixels before the name.
                inX += 30;
            }
            Component name = view.output().getHoverName();
            // Free width for the name; with four inputs and no fluid, inX is rowX + 114 and space
            // is 180 - 3 - 117 = 60.
            int space = rowX + listW - 3 - (inX + 3);
            if (space > 12) {
                // The name is cut to fit the width without any ellipsis.
                String clipped = this.font.plainSubstrByWidth(name.getString(), space);
                graphics.drawString(this.font, clipped, inX + 3, rowY + 6,
                        view.enabled() ? Skin.TEXT : Skin.MUTED, false);
            }
        }
    }

    /** 10px box, filled with the accent when the recipe is on. */
    private static void drawCheckbox(GuiGraphics graphics, int x, int y, boolean enabled) {
        graphics.fill(x, y, x + 10, y + 10, 0xFF101418);
        // The inner 8 by 8 square leaves a one-pixel dark border.
        graphics.fill(x + 1, y + 1, x + 9, y + 9, enabled ? Skin.LOGISTICS : 0xFF2A3038);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.drawString(this.font, this.title, this.titleLabelX, this.titleLabelY, Skin.TEXT, false);
        LinkRecipesPayload payload = last;

        NodeStatus status = menu.status();
        Component state = Component.translatable("status.foundrylogistics.node." + status.key());
        int statusColour = switch (status) {
            case ONLINE -> Skin.GOOD;
            case NETWORK_FULL -> Skin.WARN;
            default -> Skin.BAD;
        };
        // Right-aligned so it ends 16 pixels from the panel edge, just left of the accent stud.
        graphics.drawString(this.font, state, this.imageWidth - 16 - this.font.width(state),
                this.titleLabelY, statusColour, false);

        // Bottom line: the menu's reason if there is one, else a summary of the recipes, else a hint that none arrived.
        List<LinkRecipesPayload.View> rows = rows();
        // Works out to 192 pixels from the panel top, under the list.
        int footerY = HEIGHT - 100 + 86;
        Component line;
        int colour;
        Reason reason = menu.reason();
        if (reason != null) {
            line = reason.text();
            colour = Skin.WARN;
        } else if (payload == null || payload.windowId() != menu.containerId || payload.recipes().isEmpty()) {
            line = Component.translatable("screen.foundrylogistics.machine_link.no_recipes");
            colour = Skin.MUTED;
        } else {
            // Counts enabled recipes over the whole payload, ignoring the search filter.
            long enabled = payload.recipes().stream().filter(LinkRecipesPayload.View::enabled).count();
            ResourceLocation machine = payload.machine();
            Component block = BuiltInRegistries.BLOCK.get(machine).getName();
            line = Component.translatable("screen.foundrylogistics.machine_link.summary",
                    block, enabled, payload.recipes().size());
            colour = Skin.MUTED;
        }
        graphics.drawString(this.font, this.font.plainSubstrByWidth(line.getString(), WIDTH - 16),
                8, footerY, colour, false);

        if (rows.size() > ROWS) {
            // With 12 filtered rows and scroll 3 this reads "4-10/12", drawn three pixels below
            // the list.
            String page = (scroll + 1) + "-" + Math.min(rows.size(), scroll + ROWS) + "/" + rows.size();
            graphics.drawString(this.font, page, WIDTH - 8 - this.font.width(page), LIST_Y + ROWS * ROW + 3,
                    Skin.MUTED, false);
        }
    }
}
