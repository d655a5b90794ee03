/*
 * Identifies a fluid together with its component patch as a key in drive and network storage.
 * Amounts are counted in mB and turned into units by rounding up to whole buckets. The key is
 * saved under a "Fluid" tag, which DriveStorage.load also checks when it counts units for entries
 * it cannot load.
 */
package com.obnerel.foundrylogistics.storage;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * A fluid key. Amounts are in mB; one unit is {@link #MB_PER_UNIT} mB, rounded up.
 */
public final class FluidKey implements StackKey {
    public static final long MB_PER_UNIT = 1000; // 1 bucket = 1 unit

    private final Holder<Fluid> fluid;
    private final DataComponentPatch patch;
    private final int hash;

    public FluidKey(Holder<Fluid> fluid, DataComponentPatch patch) {
        this.fluid = fluid;
        this.patch = patch;
        // The hash is cached because the fields never change; the extra 1 sets it apart from
        // ItemKey's formula of the same shape.
        this.hash = 31 * fluid.value().hashCode() + patch.hashCode() + 1;
    }

    public static FluidKey of(FluidStack stack) {
        return new FluidKey(stack.getFluidHolder(), stack.getComponentsPatch());
    }

    public Holder<Fluid> fluid() {
        return fluid;
    }

    public DataComponentPatch patch() {
        return patch;
    }

    /** A fluid stack of this key with {@code mb} millibuckets. */
    public FluidStack toStack(int mb) {
        return new FluidStack(fluid, mb, patch);
    }

    @Override public long units(long amount) {
        // Rounds up: 1 mB and 1000 mB are each one unit, and 1001 mB is two; zero or negative
        // amounts take no units.
        return amount <= 0 ? 0 : (amount + MB_PER_UNIT - 1) / MB_PER_UNIT;
    }

    @Override public long amountForUnits(long units) {
        // Saturates at Long.MAX_VALUE instead of overflowing units * 1000, so a huge free space in
        // DriveStorage.insert still yields a positive maximum total.
        return units >= Long.MAX_VALUE / MB_PER_UNIT ? Long.MAX_VALUE : units * MB_PER_UNIT;
    }

    @Override public boolean isFluid() {
        return true;
    }

    @Override public CompoundTag save(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        // Only the fluid and patch matter here; the amount is kept in the entry's own "Count".
        tag.put("Fluid", toStack(1).save(registries));
        return tag;
    }

    @Override public boolean equals(Object o) {
        // The cached hash is compared first as a quick mismatch check, then the fluid by reference
        // and the patch by value.
        return this == o || o instanceof FluidKey key
                && hash == key.hash && fluid.value() == key.fluid.value() && patch.equals(key.patch);
    }

    @Override public int hashCode() {
        return hash;
    }

    @Override public String toString() {
        return "FluidKey[" + fluid.getRegisteredName()
                + (patch.isEmpty() ? "" : " " + patch) + "]";
    }
}
