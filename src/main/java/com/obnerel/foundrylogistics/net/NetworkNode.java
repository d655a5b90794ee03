package com.obnerel.foundrylogistics.net;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

import org.jetbrains.annotations.Nullable;

/**
 * Anything that can sit on a logistics network.
 *
 * <p>The grid only ever sees this interface, so cables, cores and every
 * later device register with the same call. Connectivity is symmetric: two
 * nodes connect when both answer {@link #connectsTo} for their shared side.</p>
 */
public interface NetworkNode {
    /**
     * The grid keys nodes by this position, so it must stay fixed while the node is signed in.
     */
    BlockPos pos();

    NodeKind kind();

    /** Whether this node offers a connection on the given side. */
    boolean connectsTo(Direction side);

    @Nullable
    UUID placer();

    /** Told by the grid which net this node now belongs to; null once it left. */
    void netChanged(@Nullable LogisticsNet net);

    enum NodeKind {
        CABLE,
        CORE,
        BAY,
        TERMINAL,
        PORT,
        LINK,
        ASSEMBLER,
        INTERFACE
    }
}
