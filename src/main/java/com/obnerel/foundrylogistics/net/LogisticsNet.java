package com.obnerel.foundrylogistics.net;

import com.obnerel.foundrylogistics.Config;
import com.obnerel.foundrylogistics.core.CoreBlockEntity;
import com.obnerel.foundrylogistics.io.PortBlockEntity;
import com.obnerel.foundrylogistics.storage.DriveBayBlockEntity;
import com.obnerel.foundrylogistics.storage.NetStorage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;

/**
 * One connected component of a {@link LogisticsGrid}.
 *
 * <p>The container owns the members and answers linear queries over them;
 * behaviour lives in the nodes, which the grid notifies through
 * {@link NetworkNode#netChanged}.</p>
 */
public final class LogisticsNet {
    private static int nextId;

    /**
     * Ids start at 1 and keep rising for the life of the process. A rebuilt or merged-away net is
     * a new object, so ids identify objects, not sets of blocks.
     */
    private final int id = ++nextId;
    private final Map<Long, NetworkNode> nodes = new HashMap<>();

    /** Member lists per kind, sorted by position for stable round-robin. */
    private final Map<NetworkNode.NodeKind, List<NetworkNode>> byKind = new EnumMap<>(NetworkNode.NodeKind.class);
    /**
     * Starts dirty so the first nodes() call builds the lists.
     */
    private boolean kindsDirty = true;

    private final Budget budget = new Budget();

    /** Set whenever members come or leave. */
    public boolean storageDirty = true;

    /** True while this net is ticking. */
    public boolean busy;

    /** Game time of the last tick; the start value means this net never ran. */
    private long lastTick = Long.MIN_VALUE / 2;

    @Nullable
    private NetStorage storage;
    private int portCursor;

    LogisticsNet() {
    }

    public int id() {
        return id;
    }

    void addNode(NetworkNode node) {
        nodes.put(node.pos().asLong(), node);
        membersChanged();
    }

    void removeNode(NetworkNode node) {
        // Only the instance held at that position is removed; a different node at the same
        // position stays.
        if (nodes.get(node.pos().asLong()) == node) {
            nodes.remove(node.pos().asLong());
            membersChanged();
        }
    }

    Collection<NetworkNode> nodeList() {
        return nodes.values();
    }

    private void membersChanged() {
        kindsDirty = true;
        storageDirty = true;
    }

    public int size() {
        return nodes.size();
    }

    public boolean contains(NetworkNode node) {
        return nodes.get(node.pos().asLong()) == node;
    }

    /** Read-only list of the members of one kind, sorted by position. */
    public List<NetworkNode> nodes(NetworkNode.NodeKind kind) {
        // The lists are rebuilt lazily after any membership change. Position order keeps
        // round-robin and core choice stable.
        if (kindsDirty) {
            byKind.clear();
            for (NetworkNode node : nodes.values()) {
                byKind.computeIfAbsent(node.kind(), k -> new ArrayList<>()).add(node);
            }
            for (List<NetworkNode> list : byKind.values()) {
                // Sorts by the packed long of the position, not by distance.
                list.sort((a, b) -> Long.compare(a.pos().asLong(), b.pos().asLong()));
            }
            kindsDirty = false;
        }
        // A kind with no members gives an empty list. The returned view is backed by the cached
        // list until the next rebuild.
        return Collections.unmodifiableList(byKind.getOrDefault(kind, List.of()));
    }

    /** All devices, i.e. everything that is not bus cable. */
    public int deviceCount() {
        return nodes.size() - nodes(NetworkNode.NodeKind.CABLE).size();
    }

    public int driveCount() {
        int count = 0;
        for (NetworkNode node : nodes(NetworkNode.NodeKind.BAY)) {
            // Only bay-kind nodes that are DriveBayBlockEntity count, each adding its mounted
            // drives.
            if (node instanceof DriveBayBlockEntity bay) {
                count += bay.mountedCount();
            }
        }
        return count;
    }

    /** The aggregate of everything this net stores, created on first use. */
    public NetStorage storage() {
        if (storage == null) {
            storage = new NetStorage(this);
        }
        return storage;
    }

    /**
     * The core that runs this network.
     *
     * <p>Multiple cores resolve to the lowest position, so the chosen core
     * is stable.</p>
     */
    @Nullable
    public CoreBlockEntity activeCore() {
        List<NetworkNode> cores = nodes(NetworkNode.NodeKind.CORE);
        // Every CORE-kind node must be a CoreBlockEntity, or this cast throws.
        return cores.isEmpty() ? null : (CoreBlockEntity) cores.get(0);
    }

    public int coreCount() {
        return nodes(NetworkNode.NodeKind.CORE).size();
    }

    public boolean online(ServerLevel level) {
        // Online only during the game tick in which tick() last ran; a net skipped for one tick
        // reads offline.
        return lastTick == level.getGameTime();
    }

    public Budget budget() {
        return budget;
    }

    /** Runs crafting and the ports of this net for one game tick. */
    public void tick(ServerLevel level, CoreBlockEntity core) {
        lastTick = level.getGameTime();
        // The finally block clears busy even when crafting or a port throws.
        busy = true;
        try {
            core.crafting().tick(level, this, core.chipValues(), core.owner());
            tickPorts(level);
        } finally {
            busy = false;
        }
    }

    private void tickPorts(ServerLevel level) {
        List<NetworkNode> ports = nodes(NetworkNode.NodeKind.PORT);
        int count = ports.size();
        if (count == 0) {
            return;
        }
        // floorMod keeps the cursor in range after ports leave, and each tick starts one port
        // later. Example: 3 ports, cursor 5 gives start 2, then cursor 3.
        int start = Math.floorMod(portCursor, count);
        portCursor = start + 1;

        int passes = Config.PORT_OPERATIONS_PER_TICK.get();
        // Each pass offers every port one turn from start. Passes stop when the budget runs out or
        // a whole pass moves nothing.
        for (int pass = 0; pass < passes && budget.remaining() > 0; pass++) {
            boolean moved = false;
            for (int i = 0; i < count && budget.remaining() > 0; i++) {
                // PORT-kind members that are not PortBlockEntity are skipped.
                if (ports.get((start + i) % count) instanceof PortBlockEntity port
                        && port.work(level, this)) {
                    moved = true;
                }
            }
            if (!moved) {
                break;
            }
        }
        // Every port gets its link tick, whether or not anything moved.
        long now = level.getGameTime();
        for (NetworkNode node : ports) {
            if (node instanceof PortBlockEntity port) {
                port.linkTick(now, this);
            }
        }
    }

    /** Drops the budget while the net is not running. */
    public void idle() {
        budget.clear();
    }

    @Override
    public String toString() {
        return "LogisticsNet#" + id + "(" + nodes.size() + ")";
    }
}
