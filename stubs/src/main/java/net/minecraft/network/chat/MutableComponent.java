// Stand-in for Minecraft's API: chat text that can take appended parts and a colour or style.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

/**
 * toString here returns the plain resolved text, whereas Minecraft's MutableComponent.toString
 * describes the contents, siblings and style, so tests that compare strings from toString differ
 * from the game.
 */
public class MutableComponent implements Component {
    private final String literal;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();

    MutableComponent(String literal, String key, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.args = args;
    }

    public MutableComponent append(Component part) {
        siblings.add(part);
        return this;
    }

    public MutableComponent append(String text) {
        return append(Component.literal(text));
    }

    /** Styles only change drawing, which the stand-in does not do. */
    public MutableComponent withStyle(ChatFormatting format) {
        return this;
    }

    /** Colours only change drawing, which the stand-in does not do. */
    public MutableComponent withColor(int rgb) {
        return this;
    }

    @Override
    public MutableComponent copy() {
        MutableComponent copy = new MutableComponent(literal, key, args);
        copy.siblings.addAll(siblings);
        return copy;
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(key == null ? literal : format(Language.getInstance().getOrDefault(key), args));
        for (Component part : siblings) {
            out.append(part.getString());
        }
        return out.toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MutableComponent other && java.util.Objects.equals(literal, other.literal)
                && java.util.Objects.equals(key, other.key) && java.util.Arrays.equals(args, other.args)
                && siblings.equals(other.siblings);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(literal, key, java.util.Arrays.hashCode(args), siblings);
    }

    @Override
    public String toString() {
        return getString();
    }

    /** Fills %s, %d and %n$s placeholders with the arguments; %% gives a percent sign. */
    private static String format(String template, Object[] args) {
        StringBuilder out = new StringBuilder();
        int next = 0;
        int i = 0;
        while (i < template.length()) {
            char c = template.charAt(i);
            if (c != '%' || i + 1 >= template.length()) {
                out.append(c);
                i++;
                continue;
            }
            if (template.charAt(i + 1) == '%') {
                out.append('%');
                i += 2;
                continue;
            }
            int j = i + 1;
            while (j < template.length() && Character.isDigit(template.charAt(j))) {
                j++;
            }
            int index;
            if (j < template.length() && template.charAt(j) == '$' && j > i + 1) {
                index = Integer.parseInt(template.substring(i + 1, j)) - 1;
                j++;
            } else {
                j = i + 1;
                index = next++;
            }
            if (j < template.length() && (template.charAt(j) == 's' || template.charAt(j) == 'd')) {
                // An argument index past the end gives empty text in this stub, whereas Minecraft
                // treats it as a format error and shows the raw translation key instead.
                out.append(index < args.length ? text(args[index]) : "");
                i = j + 1;
            } else {
                out.append(c);
                i++;
            }
        }
        return out.toString();
    }

    private static String text(Object arg) {
        return arg instanceof Component component ? component.getString() : String.valueOf(arg);
    }
}
