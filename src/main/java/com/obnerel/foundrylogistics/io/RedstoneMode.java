package com.obnerel.foundrylogistics.io;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

/** When a port may work, judged by the redstone signal it receives. */
public enum RedstoneMode implements StringRepresentable {
    /** Works whatever the signal. */
    IGNORE,
    /** Works only while powered. */
    HIGH,
    /** Works only while unpowered. */
    LOW;

    @Override
    public String getSerializedName() {
        return name().toLowerCase(Locale.ROOT);
    }

    public boolean allows(boolean powered) {
        return switch (this) {
            case IGNORE -> true;
            case HIGH -> powered;
            case LOW -> !powered;
        };
    }

    /** Cycles IGNORE, HIGH, LOW and back; the ordinal is synced through the port menu. */
    public RedstoneMode next() {
        return values()[(ordinal() + 1) % values().length];
    }

    /** Unknown names decode as IGNORE. */
    public static RedstoneMode byName(String name) {
        for (RedstoneMode mode : values()) {
            if (mode.getSerializedName().equals(name)) return mode;
        }
        return IGNORE;
    }
}
