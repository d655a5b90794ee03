package com.obnerel.foundrylogistics.terminal;

import com.obnerel.foundrylogistics.storage.ItemKey;
import com.obnerel.foundrylogistics.storage.StackKey;

import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

import org.jetbrains.annotations.Nullable;

/**
 * A grid transfer waiting for crafted ingredients. Per slot it tracks the armed variant, the
 * target count and whether the slot is still unfilled; it can be saved to and loaded from NBT.
 */
public final class PendingTransfer {

    /**
     * Every array here has 9 entries, index 0 to 8 matching the grid slots.
     */
    @Nullable
    private final ItemKey[] keys = new ItemKey[9]; // per slot: the armed variant, null if unused
    private final int[] counts = new int[9];       // per slot: the target grid count
    private final boolean[] pending = new boolean[9]; // per slot: not filled yet
    private final long until;                      // expiry, game time
    @Nullable
    private final UUID requester;                  // who armed it; feedback goes to them

    public PendingTransfer(long until, @Nullable UUID requester) {
        this.until = until;
        this.requester = requester;
    }

    @Nullable
    public UUID requester() {
        return requester;
    }

    /**
     * waiting true arms the slot. false records a slot that is already filled and is only checked
     * by sameRecipe.
     */
    void set(int slot, ItemKey key, int count, boolean waiting) {
        this.keys[slot] = key;
        this.counts[slot] = count;
        this.pending[slot] = waiting;
    }

    @Nullable
    public ItemKey key(int slot) {
        return keys[slot];
    }

    public int count(int slot) {
        return counts[slot];
    }

    public boolean pending(int slot) {
        return pending[slot];
    }

    void done(int slot) {
        pending[slot] = false;
    }

    public boolean anyPending() {
        for (boolean b : pending) {
            if (b) {
                return true;
            }
        }
        return false;
    }

    public long until() {
        return until;
    }

    /**
     * Only used slots are written. Finished slots keep their entry so sameRecipe can still check
     * them after a reload.
     */
    CompoundTag save(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        ListTag slots = new ListTag();
        for (int slot = 0; slot < 9; slot++) {
            if (keys[slot] == null) {
                continue;
            }
            CompoundTag entry = new CompoundTag();
            entry.putInt("Slot", slot);
            entry.put("Key", keys[slot].save(registries));
            entry.putInt("Count", counts[slot]);
            entry.putBoolean("Pending", pending[slot]);
            slots.add(entry);
        }
        tag.put("Slots", slots);
        tag.putLong("Until", until);
        if (requester != null) {
            tag.putUUID("Requester", requester);
        }
        return tag;
    }

    @Nullable
    static PendingTransfer load(CompoundTag tag, HolderLookup.Provider registries) {
        // A tag without Until reads as 0. That is already past, so the next refill drops the
        // transfer.
        PendingTransfer transfer = new PendingTransfer(tag.getLong("Until"),
                tag.hasUUID("Requester") ? tag.getUUID("Requester") : null);
        ListTag slots = tag.getList("Slots", Tag.TAG_COMPOUND);
        for (int i = 0; i < slots.size(); i++) {
            CompoundTag entry = slots.getCompound(i);
            int slot = entry.getInt("Slot");
            StackKey key = StackKey.load(entry.getCompound("Key"), registries);
            // Out-of-range slots and keys that are not item keys are skipped.
            if (slot >= 0 && slot < 9 && key instanceof ItemKey item) {
                // A stored count below 1 is raised to 1.
                transfer.set(slot, item, Math.max(1, entry.getInt("Count")), entry.getBoolean("Pending"));
            }
        }
        return transfer.anyPending() ? transfer : null; // nothing pending: nothing to resume
    }
}
