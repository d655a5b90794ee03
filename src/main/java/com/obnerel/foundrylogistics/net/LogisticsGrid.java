package com.obnerel.foundrylogistics.net;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

import org.jetbrains.annotations.Nullable;

/**
 * The owner of every logistics network on one level.
 *
 * <p>Nodes report their world position when they load and leave when they
 * unload. A change to the node set marks the affected networks for a lazy
 * rebuild instead of recomputing at mutation time.</p>
 */
public final class LogisticsGrid {
    private final Map<Long, NetworkNode> nodes = new HashMap<>();
    private final Map<Long, LogisticsNet> netOf = new HashMap<>();
    private final Set<LogisticsNet> dirty = new LinkedHashSet<>();
    private int rebuilds;

    /**
     * Adds a node and joins it to the nets of its connected neighbours,
     * merging them into the largest one. Re-adding the same instance does
     * nothing.
     */
    public void add(NetworkNode node) {
        long key = node.pos().asLong();
        NetworkNode old = nodes.get(key);
        // The same instance again returns early: no second join and no extra netChanged call.
        if (old == node) {
            return;
        }
        if (old != null) {
            // A different node at this position replaces the old one.
            remove(old.pos(), old);
        }
        nodes.put(key, node);

        // Collects each distinct neighbouring net once, even when one net touches the node on
        // several sides.
        List<LogisticsNet> touching = new ArrayList<>();
        for (Direction side : Direction.values()) {
            NetworkNode neighbour = connectedNeighbour(node, side);
            if (neighbour != null) {
                LogisticsNet neighbourNet = netOf.get(neighbour.pos().asLong());
                if (neighbourNet != null && !touching.contains(neighbourNet)) {
                    touching.add(neighbourNet);
                }
            }
        }

        LogisticsNet target;
        if (touching.isEmpty()) {
            target = new LogisticsNet();
        } else {
            // Merging needs no rebuild: nothing disconnected.
            target = touching.get(0);
            // The largest net survives, so the fewest nodes move. On a tie, the first net found by
            // side order wins.
            for (LogisticsNet candidate : touching) {
                if (candidate.size() > target.size()) {
                    target = candidate;
                }
            }
            for (LogisticsNet absorbed : touching) {
                if (absorbed == target) {
                    continue;
                }
                // A pending split carries over to the surviving net, so the merged nodes are still
                // checked on the next flush.
                if (dirty.remove(absorbed)) {
                    dirty.add(target);
                }
                // Every member of an absorbed net moves to the target and is told its new net.
                for (NetworkNode moved : new ArrayList<>(absorbed.nodeList())) {
                    target.addNode(moved);
                    netOf.put(moved.pos().asLong(), target);
                    moved.netChanged(target);
                }
            }
        }
        target.addNode(node);
        netOf.put(key, target);
        node.netChanged(target);
    }

    /**
     * Signs a node out; when {@code node} is given, only that instance may
     * sign out, so a stale block entity cannot tear down its replacement.
     */
    public void remove(BlockPos pos, @Nullable NetworkNode node) {
        long key = pos.asLong();
        NetworkNode current = nodes.get(key);
        // Does nothing for an empty position, or when a different instance now holds it.
        if (current == null || (node != null && current != node)) {
            return;
        }
        nodes.remove(key);
        LogisticsNet net = netOf.remove(key);
        if (net != null) {
            net.removeNode(current);
            // An emptied net has nothing left to split and leaves the dirty set. Otherwise the
            // removal may have disconnected it, so it waits for the next flush.
            if (net.size() == 0) {
                dirty.remove(net);
            } else {
                dirty.add(net);
            }
        }
        // Told even when it had no net.
        current.netChanged(null);
    }

    /** Splits every dirty network into fresh nets, one per connected component. */
    public void flush() {
        if (dirty.isEmpty()) {
            return;
        }
        // Works on a copy and clears first, so nets marked dirty during the rebuild go to a later
        // flush instead of the list being walked.
        List<LogisticsNet> work = new ArrayList<>(dirty);
        dirty.clear();
        for (LogisticsNet old : work) {
            // Counts every dirty net processed, including one that turns out to still be whole.
            rebuilds++;
            // Breadth-first search from any remaining node. Each pass yields one component as a
            // fresh net, even when the old net stays in one piece.
            Set<NetworkNode> left = new HashSet<>(old.nodeList());
            while (!left.isEmpty()) {
                NetworkNode start = left.iterator().next();
                LogisticsNet part = new LogisticsNet();
                ArrayDeque<NetworkNode> queue = new ArrayDeque<>();
                queue.add(start);
                left.remove(start);
                while (!queue.isEmpty()) {
                    NetworkNode node = queue.poll();
                    part.addNode(node);
                    netOf.put(node.pos().asLong(), part);
                    for (Direction side : Direction.values()) {
                        NetworkNode neighbour = connectedNeighbour(node, side);
                        // left.remove both tests and claims the neighbour, so each node is queued
                        // once. Nodes outside the old net are never in left.
                        if (neighbour != null && left.remove(neighbour)) {
                            queue.add(neighbour);
                        }
                    }
                }
                // Nodes learn their net only after the component is complete, so a callback sees
                // the full member list.
                for (NetworkNode node : part.nodeList()) {
                    node.netChanged(part);
                }
            }
        }
    }

    /** Flushes pending changes first, so a split is never observable. */
    @Nullable
    public LogisticsNet netAt(BlockPos pos) {
        flush();
        return netOf.get(pos.asLong());
    }

    @Nullable
    public NetworkNode nodeAt(BlockPos pos) {
        return nodes.get(pos.asLong());
    }

    public int nodeCount() {
        return nodes.size();
    }

    public int rebuilds() {
        return rebuilds;
    }

    /** Two nodes are connected when both connect on their shared side. */
    @Nullable
    private NetworkNode connectedNeighbour(NetworkNode node, Direction side) {
        if (!node.connectsTo(side)) {
            return null;
        }
        // Both sides must agree; a connection offered by only one side links nothing.
        NetworkNode neighbour = nodes.get(node.pos().relative(side).asLong());
        return neighbour != null && neighbour.connectsTo(side.getOpposite()) ? neighbour : null;
    }
}
