// Stand-in for Minecraft's API: a one-line text field with value, cursor, filter, max length and responder.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import java.util.function.Predicate;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursor;
    private boolean editable = true;
    private Predicate<String> filter = text -> true;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() {
        return value;
    }

    /** Sets the text when the filter allows it, cut to the max length; the cursor goes to the end. */
    public void setValue(String text) {
        if (!filter.test(text)) {
            return;
        }
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        moveCursorToEnd(false);
        changed();
    }

    public void setMaxLength(int length) {
        maxLength = length;
        if (value.length() > length) {
            value = value.substring(0, length);
            cursor = Math.min(cursor, length);
            changed();
        }
    }

    public void setFilter(Predicate<String> filter) {
        this.filter = filter;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    /**
     * Ignores select in this stub, which keeps no selection at all; Minecraft's box also moves or
     * keeps the highlight end by it.
     */
    public void moveCursorToEnd(boolean select) {
        cursor = value.length();
    }

    /** Drawing only. */
    public void setBordered(boolean bordered) {
    }

    /** Drawing only. */
    public void setTextColor(int colour) {
    }

    /** Drawing only. */
    public void setHint(Component hint) {
    }

    public boolean canConsumeInput() {
        return visible && isFocused() && editable;
    }

    /** Inserts at the cursor as much as the max length allows, if the filter accepts the result. */
    private void insertText(String text) {
        String added = text.substring(0, Math.min(text.length(), Math.max(0, maxLength - value.length())));
        String next = value.substring(0, cursor) + added + value.substring(cursor);
        if (added.isEmpty() || !filter.test(next)) {
            return;
        }
        value = next;
        cursor += added.length();
        changed();
    }

    /** Deletes count characters after the cursor (before it when negative). */
    private void deleteChars(int count) {
        int from = Math.max(0, Math.min(cursor, cursor + count));
        int to = Math.min(value.length(), Math.max(cursor, cursor + count));
        if (from == to) {
            return;
        }
        String next = value.substring(0, from) + value.substring(to);
        if (!filter.test(next)) {
            return;
        }
        value = next;
        cursor = from;
        changed();
    }

    private void changed() {
        if (responder != null) {
            responder.accept(value);
        }
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!canConsumeInput() || codePoint < ' ' || codePoint == 127 || codePoint == '\u00a7') {
            return false;
        }
        insertText(String.valueOf(codePoint));
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!canConsumeInput()) {
            return false;
        }
        // Only plain cursor moves and single deletes are handled in this stub; Minecraft's box
        // also takes shift selection, control word jumps, select all, copy, cut and paste.
        switch (keyCode) {
            case GLFW.GLFW_KEY_BACKSPACE -> deleteChars(-1);
            case GLFW.GLFW_KEY_DELETE -> deleteChars(1);
            case GLFW.GLFW_KEY_LEFT -> cursor = Math.max(0, cursor - 1);
            case GLFW.GLFW_KEY_RIGHT -> cursor = Math.min(value.length(), cursor + 1);
            case GLFW.GLFW_KEY_HOME -> cursor = 0;
            case GLFW.GLFW_KEY_END -> cursor = value.length();
            default -> {
                return false;
            }
        }
        return true;
    }

    /** A click puts the cursor under the pointer. */
    @Override
    public void onClick(double mouseX, double mouseY) {
        // Measures from the widget's left edge with no scroll offset or border inset in this stub;
        // Minecraft's box adds its scroll position and allows for the border when bordered.
        cursor = font.plainSubstrByWidth(value, (int) mouseX - getX()).length();
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
    }
}
