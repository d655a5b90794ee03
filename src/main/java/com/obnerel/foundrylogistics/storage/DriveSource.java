package com.obnerel.foundrylogistics.storage;

import java.util.function.BiConsumer;
import java.util.function.LongSupplier;

/**
 * The {@link StorageSource} adapter over a drive's {@link DriveStorage}.
 *
 * <p>Writes go through {@link DriveStorage#insert} with the capacity from the supplier; onChange runs after
 * each write that moved something.
 */
public final class DriveSource implements StorageSource {
    private final DriveStorage data;
    private final LongSupplier capacity;
    private final SourceKind kind;
    private final Runnable onChange;

    /**
     * @param capacity supplies the current capacity in units
     * @param onChange what to run after each write that changed the data
     */
    public DriveSource(DriveStorage data, LongSupplier capacity,
                       SourceKind kind, Runnable onChange) {
        this.data = data;
        this.capacity = capacity;
        this.kind = kind;
        this.onChange = onChange;
    }

    public DriveStorage data() {
        return data;
    }

    @Override public long amount(StackKey key) {
        return data.amount(key);
    }

    @Override public long insert(StackKey key, long amount, boolean simulate) {
        // Capacity is read on every insert, so a change of chips applies at once.
        long done = data.insert(key, amount, capacity(), simulate);
        // Simulations and writes that moved nothing never trigger onChange.
        if (done > 0 && !simulate)
            onChange.run();
        return done;
    }

    @Override public long extract(StackKey key, long amount, boolean simulate) {
        long done = data.extract(key, amount, simulate);
        if (done > 0 && !simulate)
            onChange.run();
        return done;
    }

    @Override public void forEach(BiConsumer<StackKey, Long> action) {
        data.forEach(action);
    }

    @Override public int priority() {
        return 0;
    }

    @Override public SourceKind kind() {
        return kind;
    }

    @Override public long used() {
        return data.used();
    }

    @Override public long capacity() {
        return capacity.getAsLong();
    }

    public int types() {
        return data.types();
    }

    /** The fill level in per mille; a drive without capacity counts as full. */
    public int permille() {
        long cap = capacity();
        // The guard avoids division by zero. Example: 250 used of 1000 gives 250. Usage above
        // capacity is clamped to 1000.
        return cap <= 0 ? 1000 : (int) Math.min(1000, data.used() * 1000 / cap);
    }
}
