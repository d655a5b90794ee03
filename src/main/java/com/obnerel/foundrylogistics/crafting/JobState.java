package com.obnerel.foundrylogistics.crafting;

import java.util.Locale;

/**
 * One craft job's lifecycle stage.
 */
public enum JobState {
    /**
     * Saved and loaded by constant name: renaming one makes saved jobs load as QUEUED. QUEUED,
     * FINISHING and RETURNING are neither active nor ended.
     */
    QUEUED, WAITING_MATERIALS, GATHERING, RUNNING, FINISHING, DONE, CANCELLED, FAILED, RETURNING;

    /** Unknown names fall back to QUEUED. */
    public static JobState byName(String name) {
        for (JobState s : values()) {
            if (s.name().equals(name)) {
                return s;
            }
        }
        return QUEUED;
    }

    /** Waiting for materials, gathering or running. */
    public boolean active() {
        return this == WAITING_MATERIALS || this == GATHERING || this == RUNNING;
    }

    /** Terminal states: done, cancelled or failed. */
    public boolean ended() {
        return this == DONE || this == CANCELLED || this == FAILED;
    }

    /** Any state that has not ended. */
    public boolean open() {
        return !ended();
    }

    /** Lowercase key ("waiting_materials", ...). */
    public String key() {
        return name().toLowerCase(Locale.ROOT);
    }
}
