package com.obnerel.foundrylogistics.crafting;

import java.util.Locale;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/** Why a request went (or stayed) wrong. */
public enum Reason {
    // core-power / structure
    NO_POWER, NO_LOGIC, NO_CORE, DUPLICATE_CORE, NO_ACCESS,
    // supply
    MISSING,
    // link failure reasons
    LINK_UNLOADED,
    LINK_GONE,
    MACHINE_STUCK,
    SIDE_BLOCKED,
    NOT_FORMED,
    OUTPUTS_MISSING,
    CATALYST_MISSING,
    NETWORK_FULL,
    TOO_MANY_STEPS,
    // craft-start refusals
    NO_RECIPE, CYCLE, QUEUED, LOOP, NO_SITE,
    CANCELLED,
    // patterns
    PATTERN_GONE, TOO_MANY_PATTERNS,
    // step outcomes
    LEFT_IN_MACHINE, MACHINE_NO_POWER, OUTPUT_BLOCKED,
    // jobs
    UNSUPPORTED, TOO_MANY_JOBS,
    DUPLICATE_LINK;

    /** True for reasons reported by a linked machine rather than the controller. */
    public boolean fromLink() {
        // Anything not listed here, LINK_GONE and TOO_MANY_STEPS included, counts as a
        // controller-side reason.
        return switch (this) {
            case LINK_UNLOADED, MACHINE_STUCK, SIDE_BLOCKED, NOT_FORMED,
                 OUTPUTS_MISSING, CATALYST_MISSING, NETWORK_FULL,
                 MACHINE_NO_POWER, OUTPUT_BLOCKED, UNSUPPORTED,
                 DUPLICATE_LINK -> true;
            default -> false;
        };
    }

    /**
     * The lower-cased constant name is both the byId key and the translation-key suffix, so
     * renaming a constant changes both. Locale.ROOT keeps the id the same whatever the default
     * locale is.
     */
    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    /**
     * Matches the exact lower-case id only. Returns null for an unknown or differently cased id.
     */
    public static @Nullable Reason byId(String id) {
        for (Reason reason : values()) if (reason.id().equals(id)) return reason;
        return null;
    }

    /** Chat-ready sentence. */
    public Component text(Object... args) {
        // For example, NO_POWER resolves to the key "reason.foundrylogistics.no_power", and args
        // fill its placeholders.
        return Component.translatable("reason.foundrylogistics." + id(), args);
    }
}
