package com.obnerel.foundrylogistics.storage;

import com.obnerel.foundrylogistics.core.CoreBlockEntity;
import com.obnerel.foundrylogistics.net.LogisticsNet;
import com.obnerel.foundrylogistics.net.NetworkNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * The network's pooled storage: a facade over {@link StockTable}.
 *
 * <p>Reads come from {@link #stock()}, the mirror table; {@link #insert} and {@link #extract} go
 * through the sources and update the mirror as they go.
 */
public final class NetStorage {

    private final LogisticsNet net;

    private final List<StorageSource> sources = new ArrayList<>();
    /** Reverse map: source -> position in {@link #sources}. Breaks ties when ordering extraction. */
    private final Map<StorageSource, Integer> index = new IdentityHashMap<>();

    private final StockTable stock = new StockTable();
    /** Per-viewer delta fan-out over {@link #stock}. */
    private final StockFeed feed = new StockFeed(stock);

    /** Packed positions ({@link BlockPos#asLong()}) of the blocks the sources are linked to. */
    private final HashSet<Long> linked = new HashSet<>();

    public NetStorage(LogisticsNet net) {
        this.net = net;
    }

    /**
     * When the network marks its storage dirty, re-derives the source list and rebuilds the stock
     * mirror from a fresh walk.
     *
     * <p>Sources are collected from the bays (by position), then the core's own source, then every
     * other kind of provider node, and finally sorted by {@link SourceKind}.
     */
    private void refresh() {
        // The flag is cleared before the walk, so each dirty mark costs one rebuild and every
        // later call is a cheap no-op.
        if (!net.storageDirty) return;
        net.storageDirty = false;
        sources.clear();
        index.clear();
        linked.clear();

        List<StorageSource> found = new ArrayList<>();

        List<NetworkNode> bays = new ArrayList<>(net.nodes(NetworkNode.NodeKind.BAY));
        // Bays are sorted by packed position so the collection order, and with it the index
        // tie-break in extract, does not depend on the order nodes() returns them in.
        bays.sort(Comparator.comparingLong(n -> n.pos().asLong()));
        for (NetworkNode n : bays)
            if (n instanceof StorageProvider p) p.collectSources(found);

        CoreBlockEntity core = net.activeCore();
        if (core != null) {
            StorageSource s = core.storageSource();
            if (s != null) found.add(s);
        }

        // Every other node kind that provides storage; bays and the core were handled above.
        for (NetworkNode.NodeKind k : NetworkNode.NodeKind.values()) {
            // Bays and the core were collected above; skipping them here keeps their sources from
            // being listed twice.
            if (k == NetworkNode.NodeKind.BAY || k == NetworkNode.NodeKind.CORE) continue;
            for (NetworkNode n : net.nodes(k))
                if (n instanceof StorageProvider p) p.collectSources(found);
        }

        // Stable sort: sources of the same kind keep their collection order.
        found.sort(Comparator.comparingInt(s -> s.kind().ordinal()));

        for (StorageSource s : found) {
            // Put before add, so each source's index equals its position in sources.
            index.put(s, sources.size());
            sources.add(s);
            BlockPos lp = s.linkedPos();
            if (lp != null) linked.add(lp.asLong());
        }
        // Rebuilding diffs against the old totals, so watchers see every key the membership change
        // moved.
        stock.rebuild(sources);
    }

    /** Is this block linked to one of the network's sources? See {@link #linked}. */
    public boolean linked(BlockPos p) {
        refresh();
        return linked.contains(p.asLong());
    }

    /** The mirror table. */
    public StockTable stock() {
        refresh();
        return stock;
    }

    /** The delta feed over this network's stock. */
    public StockFeed feed() {
        return feed;
    }

    /** The stacks that changed since this viewer last asked. */
    public Set<StackKey> changesFor(Object viewer) {
        // stock() goes first, so changes from a pending rebuild land in the table before the feed
        // drains it.
        return feed.take(stock(), viewer);
    }

    /** The linked storage sources, in kind order. */
    public List<StorageSource> sources() {
        refresh();
        return Collections.unmodifiableList(sources);
    }

    // ---------------- pooled metrics ----------------

    /** How much is filled, summed over all sources. */
    public long used() {
        refresh();
        long sum = 0;
        for (StorageSource s : sources) sum += s.used();
        return sum;
    }

    /** What the network can hold, summed over all sources. */
    public long capacity() {
        refresh();
        long sum = 0;
        for (StorageSource s : sources) sum += s.capacity();
        return sum;
    }

    /** Read a mirror entry. {@code StockTable.amount} is a lookup, not a source walk. */
    public long amount(StackKey key) {
        return stock().amount(key);
    }

    /**
     * Report that one source changed its holdings by {@code delta} outside {@link #insert}/{@link #extract}.
     * A zero delta is ignored; a source the last refresh did not see marks the storage dirty.
     */
    public void adjust(StorageSource source, StackKey key, long delta) {
        if (delta == 0) return;
        // While dirty, the delta is dropped; the next refresh re-reads every source and counts it
        // anyway.
        if (net.storageDirty) return; // a rebuild is already owed; it will pick this up
        // The lookup is by identity: an equal but distinct source object counts as unseen.
        if (!index.containsKey(source)) {
            net.storageDirty = true;  // a source this refresh did not see: membership moved
            return;
        }
        stock.record(source, key, delta);
    }

    /** Offers a key to the sources in {@link #insertOrder} order. Returns what was accepted. */
    public long insert(StackKey key, long amount, boolean simulate) {
        refresh();
        if (amount <= 0) return 0;
        long accepted = 0;
        for (StorageSource s : insertOrder(key)) {
            // Only the remainder is offered. For a request of 100 where the first source took 60,
            // the next source is offered 40.
            long took = s.insert(key, amount - accepted, simulate);
            if (took <= 0) continue;
            // A simulated insert leaves the mirror untouched.
            if (!simulate) stock.record(s, key, took);
            accepted += took;
            if (accepted >= amount) break;
        }
        return accepted;
    }

    /**
     * Where a put goes: sources by descending priority, and among sources of equal priority the ones
     * that already hold the key go first.
     */
    private List<StorageSource> insertOrder(StackKey key) {
        List<StorageSource> out = new ArrayList<>(sources);
        // Negating gives descending priority. List.sort is stable, so sources of equal priority
        // keep their kind order.
        out.sort(Comparator.comparingInt(s -> -s.priority()));

        // This is an identity set, matching how StockTable matches holders with ==.
        Set<StorageSource> holding = Collections.newSetFromMap(new IdentityHashMap<>());
        holding.addAll(stock.holders(key));
        // With no holders, the plain priority order is the answer.
        if (holding.isEmpty()) return out;

        // Only within an equal-priority run: the overall priority order stands.
        List<StorageSource> stable = new ArrayList<>(out.size());
        // Each pass takes one run of equal priority and moves its holders to the front. For
        // priorities [5 A, 5 B, 1 C] with only B holding the key, the result is [B, A, C].
        int i = 0;
        while (i < out.size()) {
            int pri = out.get(i).priority();
            int j = i;
            while (j < out.size() && out.get(j).priority() == pri) j++;
            for (int k = i; k < j; k++) if (holding.contains(out.get(k))) stable.add(out.get(k));
            for (int k = i; k < j; k++) if (!holding.contains(out.get(k))) stable.add(out.get(k));
            i = j;
        }
        return stable;
    }

    /**
     * Pulls a key from the sources that hold it. Returns what was taken.
     */
    public long extract(StackKey key, long amount, boolean simulate) {
        refresh();
        if (amount <= 0) return 0;

        // Only sources the mirror lists as holders are asked; a source holding the key without a
        // recorded share is never tried.
        List<StorageSource> order = new ArrayList<>(stock.holders(key));
        // Last SourceKind first (external, then core, then drives); the index breaks ties inside a kind
        // so the order is deterministic.
        Comparator<StorageSource> preference = Comparator
                .comparingInt((StorageSource h) -> -h.kind().ordinal())
                .thenComparingInt(h -> index.getOrDefault(h, Integer.MAX_VALUE));
        // A holder missing from index sorts last within its kind.
        order.sort(preference);

        long taken = 0;
        for (StorageSource s : order) {
            long got = s.extract(key, amount - taken, simulate);
            if (got <= 0) continue;
            if (!simulate) stock.record(s, key, -got);
            taken += got;
            if (taken >= amount) break;
        }
        return taken;
    }

    // ---------------- item convenience ----------------

    public ItemStack insert(ItemStack stack, boolean simulate) {
        if (stack.isEmpty()) return ItemStack.EMPTY;
        long took = insert(ItemKey.of(stack), stack.getCount(), simulate);
        // The int cast only runs when took is below the count. For 64 offered and 40 taken, a
        // stack of 24 comes back.
        return took >= stack.getCount() ? ItemStack.EMPTY : stack.copyWithCount(stack.getCount() - (int) took);
    }

    public ItemStack extract(ItemKey match, int amount, boolean simulate) {
        // An item request is capped at one stack. Asking 100 of a key with max size 64 pulls at
        // most 64.
        long got = extract((StackKey) match, Math.min(amount, match.maxStackSize()), simulate);
        return got <= 0 ? ItemStack.EMPTY : match.toStack((int) got);
    }

    // ---------------- fluid convenience ----------------

    public FluidStack insert(FluidStack stack, boolean simulate) {
        if (stack.isEmpty()) return FluidStack.EMPTY;
        long took = insert(FluidKey.of(stack), stack.getAmount(), simulate);
        return took >= stack.getAmount() ? FluidStack.EMPTY : stack.copyWithAmount(stack.getAmount() - (int) took);
    }

    public FluidStack extract(FluidKey match, int amount, boolean simulate) {
        // Fluids have no stack cap; the requested amount is passed straight through.
        long got = extract((StackKey) match, amount, simulate);
        return got <= 0 ? FluidStack.EMPTY : match.toStack((int) got);
    }

}
