/*
 * Names the three port modes, serialized as lowercase names, with a cyclic successor and a name
 * lookup that falls back to LINK for unknown names.
 */
package com.obnerel.foundrylogistics.io;

import net.minecraft.util.StringRepresentable;

/** A port's operating mode. */
public enum PortMode implements StringRepresentable {
    IMPORT,
    EXPORT,
    LINK;

    @Override
    public String getSerializedName() {
        return name().toLowerCase(java.util.Locale.ROOT);
    }

    /**
     * Wraps around: LINK, ordinal 2, gives (2 + 1) % 3 = 0, which is IMPORT.
     */
    public PortMode next() {
        return values()[(ordinal() + 1) % values().length];
    }

    public static PortMode byName(String name) {
        for (PortMode mode : values()) {
            if (mode.getSerializedName().equals(name)) return mode;
        }
        return LINK;
    }
}
