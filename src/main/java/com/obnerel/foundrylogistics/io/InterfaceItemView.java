/*
 * Exposes network item stock as one slot per sorted item key plus a trailing empty slot, each
 * showing at most one stack of the key's free amount. Inserts go to network storage whatever the
 * slot; extracts take the slot's key, limited to one stack and to the free amount. Executed moves
 * spend one budget operation and mark the net busy while they run.
 */
package com.obnerel.foundrylogistics.io;

import com.obnerel.foundrylogistics.net.LogisticsNet;
import com.obnerel.foundrylogistics.storage.ItemKey;

import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;

public final class InterfaceItemView implements IItemHandler {
    private final InterfaceBlockEntity owner;

    InterfaceItemView(InterfaceBlockEntity owner) {
        this.owner = owner;
    }

    @Override
    public int getSlots() {
        LogisticsNet net = owner.usableNet();
        return net == null ? 1 : owner.itemKeys(net).size() + 1;
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
        LogisticsNet net = owner.usableNet();
        if (net == null) return ItemStack.EMPTY;
        List<ItemKey> keys = owner.itemKeys(net);
        if (slot < 0 || slot >= keys.size()) return ItemStack.EMPTY;
        ItemKey key = keys.get(slot);
        long amount = InterfaceBlockEntity.free(net, key);
        // Example: 150 free of a 64-stack item shows 64, and nothing free shows an empty slot.
        return amount <= 0 ? ItemStack.EMPTY
                : key.toStack((int) Math.min(amount, key.maxStackSize()));
    }

    @Override
    public int getSlotLimit(int slot) {
        // Fixed at 64 for every slot, the trailing empty one included.
        return 64;
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        return true;
    }

    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        if (stack.isEmpty()) return stack;
        LogisticsNet net = owner.readyNet();
        if (net == null) return stack;

        if (simulate) {
            // The slot index is ignored, and a simulation returns the remainder without spending
            // budget.
            return net.storage().insert(stack, true);
        }
        // Budget is spent only when the simulation says at least one item fits; otherwise the
        // stack comes back unchanged at no cost.
        if (net.storage().insert(stack, true).getCount() < stack.getCount()
                && net.budget().take(1)) {
            net.busy = true;
            try {
                return net.storage().insert(stack, false);
            } finally {
                net.busy = false;
            }
        }
        return stack;
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        if (amount <= 0) return ItemStack.EMPTY;
        LogisticsNet net = owner.readyNet();
        if (net == null) return ItemStack.EMPTY;
        List<ItemKey> keys = owner.itemKeys(net);
        if (slot < 0 || slot >= keys.size()) return ItemStack.EMPTY;

        ItemKey key = keys.get(slot);
        // Capped by stack size and by the free amount, so reserved items cannot be pulled out.
        int want = (int) Math.min(Math.min(amount, key.maxStackSize()),
                InterfaceBlockEntity.free(net, key));
        if (want <= 0) return ItemStack.EMPTY;
        if (simulate) return net.storage().extract(key, want, true);

        // Simulate first so an empty extract costs no budget.
        if (net.storage().extract(key, want, true).isEmpty()) return ItemStack.EMPTY;
        if (!net.budget().take(1)) return ItemStack.EMPTY;
        net.busy = true;
        try {
            return net.storage().extract(key, want, false);
        } finally {
            net.busy = false;
        }
    }
}
