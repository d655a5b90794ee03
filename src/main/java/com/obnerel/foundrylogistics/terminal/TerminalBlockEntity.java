package com.obnerel.foundrylogistics.terminal;

import com.obnerel.foundrylogistics.net.LogisticsNet;
import com.obnerel.foundrylogistics.net.NetworkNode;
import com.obnerel.foundrylogistics.net.NodeBlockEntity;
import com.obnerel.foundrylogistics.net.NodeStatus;
import com.obnerel.foundrylogistics.registry.ModBlockEntities;
import com.obnerel.foundrylogistics.storage.NetStorage;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * The node + the terminal's memory: the craft grid and the pending transfer.
 *
 * <p>The craft grid is a real {@link SimpleContainer} of 9 - when not in use, its
 * contents are stored into the network by the periodic {@link #clearOldGrid()} cleanup.
 */
public class TerminalBlockEntity extends NodeBlockEntity implements MenuProvider {
    /**
     * Grid edits mark the block entity dirty so they are saved with it.
     */
    private final SimpleContainer craftGrid = new SimpleContainer(9) {
        @Override
        public void setChanged() {
            super.setChanged();
            TerminalBlockEntity.this.setChanged();
        }
    };

    /** The pending transfer, saved with the block entity. */
    @Nullable private PendingTransfer transfer;

    public TerminalBlockEntity(BlockPos pos, BlockState state) {
        this(ModBlockEntities.TERMINAL.get(), pos, state);
    }

    /** For subclasses with their own block entity type. */
    protected TerminalBlockEntity(
            BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** Whether the grid is in active use; such a grid is not cleared. */
    public boolean crafting() {
        // Always false here, so the cleanup may empty any grid; subclasses override this.
        return false;
    }

    /**
     * The periodic cleanup: a grid that is not in active use gets its items
     * stored back into the net; what doesn't fit stays in the grid.
     */
    void clearOldGrid() {
        if (crafting() || craftGrid.isEmpty()) return;
        LogisticsNet net = net();
        // A busy net means an action is in progress; the cleanup waits for a later cycle rather
        // than running alongside it.
        if (net == null || net.busy || deviceStatus() != NodeStatus.ONLINE) return;

        NetStorage storage = net.storage();
        net.busy = true;
        try {
            for (int slot = 0; slot < craftGrid.getContainerSize(); slot++) {
                ItemStack stack = craftGrid.getItem(slot);
                if (!stack.isEmpty()) {
                    // Inserts a copy so storage never holds the grid's own stack; whatever storage
                    // refuses stays in the slot.
                    craftGrid.setItem(slot, storage.insert(stack.copy(), false));
                }
            }
        } finally {
            // Releases busy even if an insert throws.
            net.busy = false;
        }
    }

    public SimpleContainer craftGrid() {
        return craftGrid;
    }

    @Nullable
    public PendingTransfer transfer() {
        return transfer;
    }

    void setTransfer(@Nullable PendingTransfer transfer) {
        // Compares by reference; only a different instance marks the entity changed.
        if (this.transfer != transfer) {
            this.transfer = transfer;
            setChanged();
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        CompoundTag craft = new CompoundTag();
        ContainerHelper.saveAllItems(craft, craftGrid.getItems(), registries);
        tag.put("Craft", craft);
        if (transfer != null) tag.put("Transfer", transfer.save(registries));
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Slots are cleared first because empty slots are not written when saving, so loading
        // would otherwise leave stale items in them.
        craftGrid.getItems().replaceAll(ignored -> ItemStack.EMPTY);
        ContainerHelper.loadAllItems(tag.getCompound("Craft"), craftGrid.getItems(), registries);
        // No saved transfer means none is pending.
        transfer = tag.contains("Transfer") ? PendingTransfer.load(tag.getCompound("Transfer"), registries) : null;
    }

    @Override
    public NetworkNode.NodeKind kind() {
        return NetworkNode.NodeKind.TERMINAL;
    }

    @Override
    public Component getDisplayName() {
        return getBlockState().getBlock().getName();
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        return new TerminalMenu(id, inventory, this);
    }
}
