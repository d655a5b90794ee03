/*
 * Two filter modes with lowercase serialized names; next toggles between them, and byName returns
 * BLACKLIST for any unmatched name, null included.
 */
package com.obnerel.foundrylogistics.io;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

public enum FilterMode implements StringRepresentable {
    WHITELIST,
    BLACKLIST;

    @Override
    public String getSerializedName() {
        return name().toLowerCase(Locale.ROOT);
    }

    public FilterMode next() {
        return this == WHITELIST ? BLACKLIST : WHITELIST;
    }

    public static FilterMode byName(String name) {
        for (FilterMode mode : values()) if (mode.getSerializedName().equals(name)) return mode;
        return BLACKLIST;
    }
}
