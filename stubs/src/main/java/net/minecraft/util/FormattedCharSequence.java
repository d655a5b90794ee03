// Stand-in for Minecraft's API: text already laid out for drawing, here just its plain characters.
package net.minecraft.util;

public interface FormattedCharSequence {
    /** Host-internal: the plain characters of this line. */
    String text();

    /** Host-internal: a sequence holding the given characters. */
    static FormattedCharSequence of(String text) {
        return () -> text;
    }
}
