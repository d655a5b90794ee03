package com.obnerel.foundrylogistics.storage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

/**
 * The mirror of everything the network stocks: per key, a total and the sources holding it.
 * Mutations are reported as deltas through {@link #record}; {@link #rebuild} re-reads every source.
 */
public final class StockTable {

    /** One source's share of a key, kept beside the total so a delta can be routed to its holder. */
    private static final class Holding {
        final StorageSource source;
        long amount;

        Holding(StorageSource source, long amount) {
            this.source = source;
            this.amount = amount;
        }
    }

    /** A key's total plus the sources holding it. */
    private static final class Entry {
        long total;
        final List<Holding> holders = new ArrayList<>(2);
    }

    private final Map<StackKey, Entry> entries = new HashMap<>();

    /** Keys whose total moved since last taken. Only collected while watched. */
    private Set<StackKey> changed = new HashSet<>();
    private boolean watched;

    private int version;

    /** A key's total across the whole network. 0 when nobody holds it. */
    public long amount(StackKey key) {
        Entry e = entries.get(key);
        return e == null ? 0 : e.total;
    }

    /** How many distinct keys the network currently holds. */
    public int types() {
        return entries.size();
    }

    /** Bumps on every recorded delta and every rebuild. */
    public int version() {
        return version;
    }

    public void forEach(BiConsumer<StackKey, Long> visitor) {
        entries.forEach((k, e) -> visitor.accept(k, e.total));
    }

    /** Every key currently held. */
    public Set<StackKey> keys() {
        return Collections.unmodifiableSet(entries.keySet());
    }

    /** The sources that hold this key -- empty, not null, when nothing does. */
    public List<StorageSource> holders(StackKey key) {
        Entry e = entries.get(key);
        if (e == null) return List.of();
        List<StorageSource> out = new ArrayList<>(e.holders.size());
        for (Holding h : e.holders) out.add(h.source);
        return out;
    }

    /**
     * Switches change tracking on or off. Turning it off drops any pending changes.
     */
    void watch(boolean on) {
        watched = on;
        if (!on && !changed.isEmpty()) changed = new HashSet<>();
    }

    /**
     * Swaps out and returns the keys changed since last asked. Does not change whether tracking is on.
     */
    public Set<StackKey> takeChanged() {
        Set<StackKey> out = changed;
        // The caller owns the returned set; later changes go into a new one.
        changed = new HashSet<>();
        return out;
    }

    // ---------------- mutation: NetStorage only ----------------

    /**
     * A source's holdings of one key moved by {@code delta}. A delta that brings the share to zero or
     * below removes that holder.
     */
    void record(StorageSource source, StackKey key, long delta) {
        if (delta == 0) return;
        Entry e = entries.get(key);
        if (e == null) {
            // A negative delta for a key with no entry creates nothing.
            if (delta < 0) return; // nothing held to take back
            e = new Entry();
            entries.put(key, e);
        }
        Holding h = null;
        // Holders are matched by identity, not equals.
        for (Holding s : e.holders) if (s.source == source) { h = s; break; }
        if (h == null) {
            h = new Holding(source, 0);
            e.holders.add(h);
        }
        h.amount += delta;
        e.total += delta;
        // An overdrawn share is clamped. If a holder had 10 and the delta is -15, its amount
        // becomes -5; adding it back leaves the total 10 lower, and the holder is removed.
        if (h.amount <= 0) { e.total -= h.amount; e.holders.remove(h); }
        // Dropping the entry keeps amount() at 0 and holders() empty for a key nobody holds.
        if (e.holders.isEmpty() || e.total <= 0) entries.remove(key);
        if (watched) changed.add(key);
        version++;
    }

    /**
     * Throws the mirror away and rebuilds it from the sources' own contents.
     */
    void rebuild(List<StorageSource> sources) {
        // Diff against the old totals so that, while watched, every moved key is reported.
        Map<StackKey, Long> before = new HashMap<>();
        // Old totals are snapshotted before clearing; they are the only record of keys that
        // vanish.
        entries.forEach((k, e) -> before.put(k, e.total));
        entries.clear();
        for (StorageSource s : sources) {
            s.forEach((key, amt) -> {
                // Non-positive amounts are skipped, so no holder is ever stored with nothing.
                if (amt <= 0) return;
                Entry e = entries.computeIfAbsent(key, k -> new Entry());
                e.total += amt;
                e.holders.add(new Holding(s, amt));
            });
        }
        // A vanished key reads as 0 here, so it counts as moved.
        before.forEach((key, was) -> { if (amount(key) != was && watched) changed.add(key); });
        // Keys that only exist after the rebuild are reported as new.
        for (StackKey key : entries.keySet()) if (!before.containsKey(key) && watched) changed.add(key);
        // The version bumps even when nothing moved.
        version++;
    }
}
