/*
 * Identifies an item together with its component patch as a storage key, where one item is one
 * unit. The unit conversions are therefore identities, so DriveStorage.insert can accept exactly
 * as many items as there are free units. Keys are saved under an "Item" tag, with the stored count
 * kept beside the key.
 */
package com.obnerel.foundrylogistics.storage;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * An item key. One unit is one item.
 */
public final class ItemKey implements StackKey {
    private final Holder<Item> item;
    private final DataComponentPatch patch;
    private final int hash;

    public ItemKey(Holder<Item> item, DataComponentPatch patch) {
        this.item = item;
        this.patch = patch;
        // The hash is cached from the item and patch, which are final.
        this.hash = 31 * item.value().hashCode() + patch.hashCode();
    }

    public static ItemKey of(ItemStack stack) {
        return new ItemKey(stack.getItemHolder(), stack.getComponentsPatch());
    }

    public Holder<Item> item() {
        return item;
    }

    public DataComponentPatch patch() {
        return patch;
    }

    /** An item stack of this key with {@code count} items. */
    public ItemStack toStack(int count) {
        return new ItemStack(item, count, patch);
    }

    /** The maximum stack size of this item. */
    public int maxStackSize() {
        // A one-item stack is built so that any stack-size component in the patch is applied.
        return toStack(1).getMaxStackSize();
    }

    @Override public long units(long amount) {
        // Identity: 64 items take 64 units.
        return amount;
    }

    @Override public long amountForUnits(long units) {
        return units;
    }

    @Override public boolean isFluid() {
        return false;
    }

    @Override public CompoundTag save(HolderLookup.Provider registries) {
        // The count of one here is a placeholder for the stack format.
        CompoundTag tag = new CompoundTag();
        // Saved as a stack of one; the count is stored separately
        tag.put("Item", toStack(1).save(registries));
        return tag;
    }

    @Override public boolean equals(Object o) {
        // The cached hash is compared first, then the item by reference and the patch by value.
        return this == o || o instanceof ItemKey key
                && hash == key.hash && item.value() == key.item.value() && patch.equals(key.patch);
    }

    @Override public int hashCode() {
        return hash;
    }

    @Override public String toString() {
        return "ItemKey[" + item.getRegisteredName()
                + (patch.isEmpty() ? "" : " " + patch) + "]";
    }
}
