package com.obnerel.foundrylogistics.core;

/**
 * What a Requester Core last reported about its net.
 */
public enum CoreStatus {
    ONLINE(0, "online"),
    NO_LOGIC(1, "no_logic"),
    NO_POWER(2, "no_power"),
    DUPLICATE_CORE(3, "duplicate_core");

    /**
     * byId matches on this id and returns the first match, so each constant needs its own id.
     */
    private final int id;
    private final String key;

    CoreStatus(int id, String key) {
        this.id = id;
        this.key = key;
    }

    public int id() {
        return id;
    }

    /** String key of this status. */
    public String key() {
        return key;
    }

    /** Unknown ids fall back to NO_LOGIC. */
    public static CoreStatus byId(int id) {
        for (CoreStatus status : values()) {
            if (status.id == id) {
                return status;
            }
        }
        return NO_LOGIC;
    }
}
