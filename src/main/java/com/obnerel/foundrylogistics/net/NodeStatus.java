package com.obnerel.foundrylogistics.net;

import java.util.Locale;

/** What a device reports: why it does or does not work. */
public enum NodeStatus {
    ONLINE,
    NO_CORE,
    OFFLINE,
    NO_ACCESS,
    DUPLICATE_CORE,
    LOOP,
    NO_TARGET,
    NETWORK_FULL,
    WAITING_SIGNAL,
    NO_FILTER,
    TARGET_FULL,
    DUPLICATE_TARGET;

    public static NodeStatus byOrdinal(int ordinal) {
        NodeStatus[] all = values();
        // Out-of-range ordinals decode as NO_CORE. Reordering or removing constants changes what
        // stored ordinals mean.
        return ordinal >= 0 && ordinal < all.length ? all[ordinal] : NO_CORE;
    }

    public String key() {
        // For example, NETWORK_FULL gives network_full.
        return name().toLowerCase(Locale.ROOT);
    }
}
