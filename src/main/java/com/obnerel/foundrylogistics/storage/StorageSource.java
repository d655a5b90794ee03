package com.obnerel.foundrylogistics.storage;

import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.Nullable;

/**
 * One inventory holding stock under {@link StackKey}s, pooled by {@link NetStorage}.
 */
public interface StorageSource {

    /** How much of {@code key} this source holds. */
    long amount(StackKey key);

    /** Add up to {@code amount}; returns what was accepted. */
    long insert(StackKey key, long amount, boolean simulate);

    /** Remove up to {@code amount}; returns what was taken. */
    long extract(StackKey key, long amount, boolean simulate);

    /** Visit every key this source holds, paired with its amount. */
    void forEach(BiConsumer<StackKey, Long> into);

    /**
     * Fill priority. Higher priority is offered inserts first.
     */
    int priority();

    /** Where this source comes from. */
    SourceKind kind();

    /** What this source can hold. */
    long capacity();

    /** How much of {@link #capacity} is filled. */
    long used();

    /** The block this source is linked to, or null. */
    default @Nullable BlockPos linkedPos() { return null; }
}
