package com.obnerel.foundrylogistics.storage;

import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Tells each viewer which holdings changed. The feed keeps a per-viewer pending set: a change stays
 * pending for a viewer until that viewer takes it.
 */
public final class StockFeed {

    /** viewer -> the stacks that changed since it last took its share. */
    private final Map<Object, Set<StackKey>> pending = new IdentityHashMap<>();

    private final StockTable table;

    public StockFeed(StockTable table) {
        this.table = table;
    }

    /**
     * Starts a viewer with nothing pending and turns on change tracking in the table.
     */
    public void subscribe(Object viewer) {
        // putIfAbsent means a viewer that subscribes again keeps its pending changes.
        pending.putIfAbsent(viewer, new HashSet<>());
        table.watch(true);
    }

    /** Removes a viewer; change tracking stops once none is left. */
    public void unsubscribe(Object viewer) {
        pending.remove(viewer);
        // Turning tracking off also drops changes the table has not handed out yet.
        if (pending.isEmpty()) table.watch(false);
    }

    public int subscribers() {
        return pending.size();
    }

    /**
     * Drains the table's changes into every viewer's pending set, then hands back {@code viewer}'s
     * share and clears it.
     */
    public Set<StackKey> take(StockTable table, Object viewer) {
        Set<StackKey> changed = table.takeChanged();
        if (!changed.isEmpty()) {
            // Changes are copied to every viewer, not just the caller, so the others still get
            // them on their own next take.
            for (Set<StackKey> set : pending.values()) set.addAll(changed);
        }
        Set<StackKey> mine = pending.get(viewer);
        // An unsubscribed viewer gets an empty set, and nothing is kept for it.
        if (mine == null || mine.isEmpty()) return Set.of();
        // A fresh set replaces the old one because the old one now belongs to the caller.
        pending.put(viewer, new HashSet<>());
        return mine;
    }
}
