/*
 * Block entity base for network nodes that joins its level's grid on load and leaves on chunk
 * unload or removal, passing itself so only the matching instance is removed. The grid reports
 * membership through netChanged into currentNet, but net() asks the grid's netAt each time, which
 * flushes pending splits first. deviceStatus combines the net's active core, the placer's access
 * under NetAccess and the core's status. Placer id and name are saved to NBT, each omitted when
 * unset.
 */
package com.obnerel.foundrylogistics.net;

import com.obnerel.foundrylogistics.core.CoreBlockEntity;
import com.obnerel.foundrylogistics.core.CoreStatus;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/** Shared base for BE-backed nodes: grid lifecycle, placer and net access. */
public abstract class NodeBlockEntity extends BlockEntity implements NetworkNode {
    /**
     * Null means no placer; NetAccess.mayUse lets a null id through, so a node without placer
     * passes the access check on any core.
     */
    @Nullable
    private UUID placer;
    /** Display name stored alongside the placer id. */
    private String placerName = "";

    /** Last net reported by the grid. */
    @Nullable
    protected LogisticsNet currentNet;

    protected NodeBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public BlockPos pos() {
        return worldPosition;
    }

    @Override
    public boolean connectsTo(Direction side) {
        // A block that is not a NodeBlock offers no side, so its entity joins no neighbour.
        BlockState state = getBlockState();
        // Ask the block, which knows its connecting sides.
        return state.getBlock() instanceof NodeBlock node && node.connectsOnSide(state, side);
    }

    @Override
    @Nullable
    public UUID placer() {
        return placer;
    }

    public String placerName() {
        return placerName;
    }

    /** A null id leaves the node without placer. */
    public void setPlacer(@Nullable UUID id, String name) {
        placer = id;
        // A null name is stored as empty, so placerName and saveAdditional never see null.
        placerName = name == null ? "" : name;
        setChanged();
    }

    @Override
    public void netChanged(@Nullable LogisticsNet net) {
        currentNet = net;
    }

    /** The net this node belongs to, flushed and authoritative. */
    @Nullable
    public LogisticsNet net() {
        // Returns before the grid lookup on the client, where LogisticsGrids.grid would throw.
        if (level == null || level.isClientSide) {
            return null;
        }
        return LogisticsGrids.grid(level).netAt(worldPosition);
    }

    /** Whether this device can work on its net, and why not. */
    public NodeStatus deviceStatus() {
        // Checks run in order: no core gives NO_CORE before access is looked at; e.g. a node with
        // a null placer on a private core passes mayUse and reports ONLINE or OFFLINE by the
        // core's status alone.
        LogisticsNet current = net();
        CoreBlockEntity core = current == null ? null : current.activeCore();
        if (core == null) {
            return NodeStatus.NO_CORE;
        }
        if (!NetAccess.mayUse(placer, core)) {
            return NodeStatus.NO_ACCESS;
        }
        return core.status() == CoreStatus.ONLINE ? NodeStatus.ONLINE : NodeStatus.OFFLINE;
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Client-side entities never register, matching net() returning null there.
        if (level != null && !level.isClientSide) {
            LogisticsGrids.grid(level).add(this);
        }
    }

    @Override
    public void onChunkUnloaded() {
        super.onChunkUnloaded();
        // Unload and removal both sign out; a second call does nothing because the grid's remove
        // returns once the position no longer maps to this instance.
        signOut();
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        signOut();
    }

    /** Only removes itself: a stale instance must not remove its successor. */
    private void signOut() {
        if (level != null && !level.isClientSide) {
            // Uses existing rather than grid, so signing out never creates a grid; with no grid
            // left there is nothing to leave.
            LogisticsGrid grid = LogisticsGrids.existing(level);
            if (grid != null) {
                grid.remove(worldPosition, this);
            }
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (placer != null) {
            tag.putUUID("Placer", placer);
        }
        if (!placerName.isEmpty()) {
            tag.putString("PlacerName", placerName);
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // getString yields an empty string for a missing key, matching saveAdditional skipping an
        // empty name.
        placer = tag.hasUUID("Placer") ? tag.getUUID("Placer") : null;
        placerName = tag.getString("PlacerName");
    }
}
