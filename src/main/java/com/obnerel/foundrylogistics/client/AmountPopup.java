package com.obnerel.foundrylogistics.client;

import com.obnerel.foundrylogistics.client.widget.FlatButton;
import com.obnerel.foundrylogistics.client.widget.StockGrid;
import com.obnerel.foundrylogistics.crafting.Reason;
import com.obnerel.foundrylogistics.network.CraftActionPayload;
import com.obnerel.foundrylogistics.network.CraftPreviewPayload;
import com.obnerel.foundrylogistics.network.StockSyncPayload;
import com.obnerel.foundrylogistics.storage.ItemKey;
import com.obnerel.foundrylogistics.storage.StackKey;
import com.obnerel.foundrylogistics.terminal.TerminalCrafting;

import java.util.List;
import java.util.Optional;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * The stock list's click popup — not a Screen, just a framed card with its own widgets, at z 400 so it sits over the terminal contents.
 * Coordinates are all derived from {@link #place}.
 */
final class AmountPopup {

    /**
     * Card size; isInside and the click-to-close test use these bounds.
     */
    static final int WIDTH = 186;
    static final int HEIGHT = 176;

    private static final int LINE = 10;
    private static final int CRAFT_Y = 21;
    /**
     * The preview well starts below the craft section's title, field and button row.
     */
    private static final int PREVIEW_Y = CRAFT_Y + 29;
    private static final int VISIBLE_LINES = 5;
    private static final int HEAD = 11;
    /**
     * Top of the keep section. Its field, buttons and status line are offset from here.
     */
    private static final int KEEP_Y = 134;

    /** Header and order of the three amount columns. */
    private static final String[] COLUMNS = {"stock", "missing", "crafted"};

    /** The stack this popup is about; the preview is planned for it. */
    private final StackKey key;
    /**
     * Window id sent in every action payload and used for every ClientStock lookup.
     */
    private final int window;
    private final Font font;
    private final Runnable close;

    private final EditBox amount;
    private final EditBox keepAmount;
    private final FlatButton start;
    private final FlatButton set;
    private final FlatButton remove;
    private final FlatButton exit;

    /**
     * Keep amount as it stood when the popup opened. It is not refreshed while open, and Remove is
     * enabled only when it is positive.
     */
    private final long keepNow;

    private int x;
    private int y;

    /** The amount the last preview was requested for, so edits are debounced to one request at a time. */
    private long asked = -1;
    /**
     * Tick of the last edit to the crafting field. A preview is requested only once this is 4 or
     * more ticks old.
     */
    private int changedAt;
    private int ticks;
    private int scroll;

    AmountPopup(StackKey key, long start, int window, Font font, Runnable close) {
        this.key = key;
        this.window = window;
        this.font = font;
        this.close = close;

        StockSyncPayload.Entry entry = ClientStock.entry(window, key);
        keepNow = entry == null ? 0 : entry.keep();

        // The crafting field never starts below 1, even if the caller passes 0 or a negative
        // amount.
        amount = field(Component.translatable("screen.foundrylogistics.popup.amount"), Math.max(1, start));
        // Every edit restarts the preview debounce.
        amount.setResponder(text -> changedAt = ticks);
        keepAmount = field(Component.translatable("screen.foundrylogistics.popup.keep_amount"), keepNow);
        // Focus the crafting field, so a number typed on arrival lands there.
        amount.setFocused(true);

        this.start = new FlatButton(0, 0, 66, 13, () -> Component.translatable("screen.foundrylogistics.popup.start"), this::confirm);
        this.set = new FlatButton(0, 0, 50, 13, () -> Component.translatable("screen.foundrylogistics.popup.set"), this::setKeep);
        this.remove = new FlatButton(0, 0, 50, 13, () -> Component.translatable("screen.foundrylogistics.popup.remove"), this::removeKeep);
        this.exit = new FlatButton(0, 0, 11, 11, () -> Component.literal("✕"), close);

        // Drop any preview left over from before; until the first answer arrives the box reads as planning.
        ClientStock.clearPreview();
    }

    private EditBox field(Component hint, long value) {
        EditBox box = new EditBox(font, 0, 0, 44, LINE, hint);
        // Seven digits, and like the arrow keys no more than 1,000,000, the most the server plans.
        box.setMaxLength(7);
        // Digits only.
        box.setFilter(text -> text.chars().allMatch(Character::isDigit) && (text.isEmpty() || Long.parseLong(text) <= TerminalCrafting.MAX_REQUEST));
        box.setTextColor(Skin.TEXT);
        box.setBordered(false);
        box.setValue(Long.toString(value));
        box.moveCursorToEnd(false);
        return box;
    }

    StackKey key() {
        return key;
    }

    /** Moves the card and its widgets to the given top-left corner. */
    void place(int left, int top) {
        x = left;
        y = top;

        amount.setX(x + 11);
        amount.setY(y + CRAFT_Y + 14);
        start.setX(x + WIDTH - 8 - 66);
        start.setY(y + CRAFT_Y + 11);

        keepAmount.setX(x + 11);
        keepAmount.setY(y + KEEP_Y + 14);
        // Set sits left of Remove: both are 50 wide, with a 4 px gap and an 8 px right margin.
        set.setX(x + WIDTH - 8 - 50 - 4 - 50);
        set.setY(y + KEEP_Y + 11);
        remove.setX(x + WIDTH - 8 - 50);
        remove.setY(y + KEEP_Y + 11);

        exit.setX(x + WIDTH - 15);
        exit.setY(y + 3);
    }

    private static long value(EditBox box) {
        try {
            // An empty field reads as 0, which blocks both the preview request and Start.
            return box.getValue().isEmpty() ? 0 : Long.parseLong(box.getValue());
        } catch (NumberFormatException ignored) {
            // The filter keeps the text numeric; anything unparsable reads as zero.
            return 0;
        }
    }

    private long value() {
        return value(amount);
    }

    /** Requests the craft preview once the field has been still for a few ticks. */
    void tick() {
        ticks++;

        long wanted = value();
        // Skips zero, an amount already requested, and edits less than 4 ticks old. Typing a
        // multi-digit number therefore sends one request, not one per key.
        if (wanted <= 0 || wanted == asked || ticks - changedAt < 4) {
            return;
        }

        asked = wanted;
        // A new amount brings a new table, so scrolling restarts at the top.
        scroll = 0;
        PacketDistributor.sendToServer(new CraftActionPayload(window, CraftActionPayload.Action.PREVIEW, 0, Optional.of(key), wanted));
    }

    /** The received preview, but only for the amount the field asks about now. */
    @Nullable
    private CraftPreviewPayload preview() {
        CraftPreviewPayload preview = ClientStock.preview(window);
        // A preview for another key or another amount is treated as absent. The table then reads
        // as planning and Start stays disabled.
        return preview != null && preview.target().equals(key) && preview.amount() == value() ? preview : null;
    }

    private void confirm() {
        long wanted = value();
        CraftPreviewPayload preview = preview();
        // These are the same conditions as Start's active state. Enter cannot start a craft the
        // button would refuse.
        if (wanted <= 0 || preview == null || !preview.startable()) {
            return;
        }

        PacketDistributor.sendToServer(new CraftActionPayload(window, CraftActionPayload.Action.START, 0, Optional.of(key), wanted));
        close.run();
    }

    private void setKeep() {
        // The field is sent as is, so an empty keep field sends 0, the same as Remove.
        PacketDistributor.sendToServer(new CraftActionPayload(window, CraftActionPayload.Action.KEEP, 0, Optional.of(key), value(keepAmount)));
        close.run();
    }

    private void removeKeep() {
        PacketDistributor.sendToServer(new CraftActionPayload(window, CraftActionPayload.Action.KEEP, 0, Optional.of(key), 0));
        close.run();
    }

    private static String count(long value) {
        // Amounts below 1000 show exactly; larger ones use the grid's short form.
        return value < 1000 ? Long.toString(value) : StockGrid.shortAmount(value);
    }

    /** An item's hover name; any other key is shown by its string form. */
    static Component name(StackKey key) {
        return key instanceof ItemKey item ? item.toStack(1).getHoverName() : Component.literal(key.toString());
    }

    void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.pose().pushPose();
        // Lifts everything below to z 400 so the card draws over the terminal's items and text.
        graphics.pose().translate(0, 0, 400);

        // Dark halo around the card.
        graphics.fill(x - 2, y - 2, x + WIDTH + 2, y + HEIGHT + 2, 0xC0000000);
        Skin.frame(graphics, x, y, WIDTH, HEIGHT);
        Skin.head(graphics, x, y, WIDTH, Skin.LOGISTICS);

        int titleX = x + 8;
        if (key instanceof ItemKey item) {
            graphics.pose().pushPose();
            graphics.pose().translate(x + 6, y + 3, 0);
            // 0.625 scales the 16 px item icon down to 10 px to fit the header.
            graphics.pose().scale(0.625f, 0.625f, 1f);
            graphics.renderItem(item.toStack(1), 0, 0);
            graphics.pose().popPose();
            // The title starts right of the icon only when one was drawn.
            titleX = x + 19;
        }
        // The title is trimmed to leave 20 px on the right for the close button.
        graphics.drawString(font, font.plainSubstrByWidth(name(key).getString(), x + WIDTH - 20 - titleX), titleX, y + 5, Skin.TEXT, false);
        exit.render(graphics, mouseX, mouseY, partialTick);

        Skin.section(graphics, font, Component.translatable("screen.foundrylogistics.popup.craft_section"), x + 8, y + CRAFT_Y, x + WIDTH - 8);
        fieldWell(graphics, amount, mouseX, mouseY, partialTick);

        CraftPreviewPayload preview = preview();
        // Recomputed every frame because the preview can arrive or go stale between frames. Set,
        // by contrast, is always active.
        start.active = preview != null && preview.startable() && value() > 0;
        start.render(graphics, mouseX, mouseY, partialTick);
        renderPreview(graphics, preview);

        Skin.section(graphics, font, Component.translatable("screen.foundrylogistics.popup.keep_section"), x + 8, y + KEEP_Y, x + WIDTH - 8);
        fieldWell(graphics, keepAmount, mouseX, mouseY, partialTick);
        remove.active = keepNow > 0;
        set.render(graphics, mouseX, mouseY, partialTick);
        remove.render(graphics, mouseX, mouseY, partialTick);

        long have = ClientStock.amount(window, key);
        Component status = keepNow > 0
                ? Component.translatable("screen.foundrylogistics.popup.keep_now", StockGrid.fullAmount(keepNow), StockGrid.fullAmount(have))
                : Component.translatable("screen.foundrylogistics.popup.in_net", StockGrid.fullAmount(have));
        graphics.drawString(font, font.plainSubstrByWidth(status.getString(), 170), x + 8, y + KEEP_Y + 29, Skin.MUTED, false);

        graphics.pose().popPose();
    }

    /** A well framing an EditBox, with an accent underline when focused. */
    private void fieldWell(GuiGraphics graphics, EditBox box, int mouseX, int mouseY, float partialTick) {
        Skin.well(graphics, box.getX() - 4, box.getY() - 3, box.getWidth() + 6, 13);
        if (box.isFocused()) {
            graphics.fill(box.getX() - 3, box.getY() + 8, box.getX() + box.getWidth() + 1, box.getY() + 9, Skin.LOGISTICS);
        }
        box.render(graphics, mouseX, mouseY, partialTick);
    }

    /** Fixed column widths — sized off the headers and "9999", so the table aligns across rows without measuring them. */
    private int[] columnWidths() {
        int[] widths = new int[COLUMNS.length];
        for (int column = 0; column < COLUMNS.length; column++) {
            widths[column] = Math.max(font.width(heading(column)), font.width("9999")) + 8;
        }
        return widths;
    }

    /** The column's header, built from its name. */
    private static Component heading(int column) {
        return Component.translatable("screen.foundrylogistics.popup.column_" + COLUMNS[column]);
    }

    /** The per-item breakdown table and the status line below it. */
    private void renderPreview(GuiGraphics graphics, @Nullable CraftPreviewPayload preview) {
        int top = y + PREVIEW_Y;
        // Five rows of 10 plus the 11 px header and 3 px padding: 64 px.
        int boxHeight = VISIBLE_LINES * LINE + HEAD + 3;
        Skin.well(graphics, x + 6, top, WIDTH - 12, boxHeight);

        // Amount headers are right-aligned, drawn from the rightmost column leftwards.
        int[] widths = columnWidths();
        int right = x + WIDTH - 9;
        int headColour = 0xFF7C8794;
        for (int column = COLUMNS.length - 1; column >= 0; column--) {
            Component name = heading(column);
            graphics.drawString(font, name, right - font.width(name), top + 2, headColour, false);
            right -= widths[column];
        }
        graphics.drawString(font, Component.translatable("screen.foundrylogistics.popup.column_item"), x + 9, top + 2, headColour, false);
        graphics.fill(x + 8, top + HEAD, x + WIDTH - 8, top + HEAD + 1, 0xFF262C35);

        int listTop = top + HEAD + 2;
        if (preview == null) {
            graphics.drawString(font, Component.translatable("screen.foundrylogistics.popup.planning"), x + 9, listTop, Skin.MUTED, false);
            return;
        }

        List<CraftPreviewPayload.Line> lines = preview.lines();
        // Scrolling only floors at 0 when the wheel moves, so the upper bound is applied here once
        // the line count is known.
        scroll = Mth.clamp(scroll, 0, Math.max(0, lines.size() - VISIBLE_LINES));
        int numbersWidth = widths[0] + widths[1] + widths[2];

        for (int row = 0; row < VISIBLE_LINES && row + scroll < lines.size(); row++) {
            CraftPreviewPayload.Line line = lines.get(row + scroll);
            int lineY = listTop + row * LINE;
            // One value and one color per column, in COLUMNS' order — the same order the header was drawn in.
            long[] values = {line.fromStock(), line.missing(), line.crafted()};
            int[] colours = {Skin.TEXT, Skin.BAD, Skin.GOOD};

            int columnRight = x + WIDTH - 9;
            for (int column = COLUMNS.length - 1; column >= 0; column--) {
                String text = values[column] > 0 ? count(values[column]) : "-";
                int colour = values[column] > 0 ? colours[column] : 0xFF4A5461;
                graphics.drawString(font, text, columnRight - font.width(text), lineY, colour, false);
                columnRight -= widths[column];
            }
            // 164 px minus the three number columns is what remains for the item name.
            String label = font.plainSubstrByWidth(name(line.key()).getString(), 164 - numbersWidth);
            // Items with any missing amount are highlighted amber, matching the waiting status
            // below.
            graphics.drawString(font, label, x + 9, lineY, line.missing() > 0 ? Skin.WARN : Skin.TEXT, false);
        }

        // An empty error string means the plan has no error.
        Reason error = preview.error().isEmpty() ? null : Reason.byId(preview.error());
        Component state;
        int colour;
        if (error != null) {
            state = error.text(name(key));
            colour = Skin.BAD;
        } else if (lines.stream().anyMatch(line -> line.missing() > 0)) {
            state = Component.translatable("screen.foundrylogistics.popup.waits");
            colour = Skin.WARN;
        } else {
            // Singular text for a one-step plan; otherwise the step count is shown.
            state = preview.steps() == 1
                    ? Component.translatable("screen.foundrylogistics.popup.ready_one")
                    : Component.translatable("screen.foundrylogistics.popup.ready", preview.steps());
            colour = Skin.GOOD;
        }
        graphics.drawString(font, font.plainSubstrByWidth(state.getString(), 170), x + 8, top + boxHeight + 4, colour, false);
    }

    /** The color legend, shown as a tooltip while the cursor is over the preview box. */
    @Nullable
    Component legendAt(double mouseX, double mouseY) {
        // Same rectangle as the preview well in renderPreview: from x + 6 to x + WIDTH - 6, and 64
        // px tall from PREVIEW_Y.
        if (mouseX < x + 6 || mouseX >= x + WIDTH - 6 || mouseY < y + PREVIEW_Y || mouseY >= y + PREVIEW_Y + HEAD + VISIBLE_LINES * LINE + 3) {
            return null;
        }
        return Component.translatable("screen.foundrylogistics.popup.legend_stock").withColor(Skin.MUTED)
                .append(Component.literal(" / ").withColor(Skin.MUTED))
                .append(Component.translatable("screen.foundrylogistics.popup.legend_missing").withColor(Skin.BAD))
                .append(Component.literal(" / ").withColor(Skin.MUTED))
                .append(Component.translatable("screen.foundrylogistics.popup.legend_crafted").withColor(Skin.GOOD));
    }

    boolean isInside(double mouseX, double mouseY) {
        return mouseX >= x && mouseX < x + WIDTH && mouseY >= y && mouseY < y + HEIGHT;
    }

    boolean mouseClicked(double mouseX, double mouseY, int button) {
        // A click outside the card closes it and is consumed, so it doesn't also act on the
        // terminal.
        if (!isInside(mouseX, mouseY)) {
            close.run();
            return true;
        }

        if (start.mouseClicked(mouseX, mouseY, button) || set.mouseClicked(mouseX, mouseY, button)
                || remove.mouseClicked(mouseX, mouseY, button) || exit.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }

        // A click on a field's well gives it focus; right-click also clears it.
        for (EditBox box : List.of(amount, keepAmount)) {
            // Hit area matches the well drawn by fieldWell, which is slightly larger than the
            // EditBox itself.
            if (mouseX >= box.getX() - 4 && mouseX < box.getX() + box.getWidth() + 2 && mouseY >= box.getY() - 3 && mouseY < box.getY() + LINE) {
                focus(box);
                box.mouseClicked(mouseX, mouseY, button);
                if (button == 1) {
                    // The text is cleared after the box handles the click, so the clear isn't
                    // undone by the click.
                    box.setValue("");
                }
            }
        }
        // Every click inside the card is consumed, even on empty space.
        return true;
    }

    /** Focus is on either the crafting field or the keep field. */
    private void focus(EditBox box) {
        amount.setFocused(box == amount);
        keepAmount.setFocused(box == keepAmount);
    }

    private EditBox focused() {
        // The crafting field is the fallback when neither field has focus.
        return keepAmount.isFocused() ? keepAmount : amount;
    }

    boolean mouseScrolled(double scrollY) {
        // Scrolling up moves toward the first line.
        scroll = scrollY > 0 ? scroll - 1 : scrollY < 0 ? scroll + 1 : scroll;
        if (scroll < 0) {
            scroll = 0;
        }
        return true;
    }

    boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            close.run();
            return true;
        }

        EditBox box = focused();
        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
            // Enter confirms the field it is in — crafting or keeping.
            if (box == keepAmount) {
                setKeep();
            } else {
                confirm();
            }
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_TAB) {
            // Tab switches the field.
            focus(box == amount ? keepAmount : amount);
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_UP || keyCode == GLFW.GLFW_KEY_DOWN) {
            // Up/down step the focused field — one per tap, 64 with shift; keep floors at 0, crafting at 1, both cap at 1,000,000.
            long step = Screen.hasShiftDown() ? 64 : 1;
            long next = value(box) + (keyCode == GLFW.GLFW_KEY_UP ? step : -step);
            // Example: Down on a crafting field at 1 stays at 1. Shift+Up at 999,990 stops at
            // 1,000,000.
            box.setValue(Long.toString(Math.max(box == keepAmount ? 0 : 1, Math.min(TerminalCrafting.MAX_REQUEST, next))));
            return true;
        }
        // Remaining keys go to the focused field. All keys are consumed so none reach the screen
        // behind.
        box.keyPressed(keyCode, scanCode, modifiers);
        return true;
    }

    boolean charTyped(char codePoint, int modifiers) {
        focused().charTyped(codePoint, modifiers);
        return true;
    }
}
