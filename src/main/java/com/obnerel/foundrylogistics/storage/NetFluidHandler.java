package com.obnerel.foundrylogistics.storage;

import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

import org.jetbrains.annotations.Nullable;

/**
 * A single-tank fluid handler over the network storage, optionally limited to one fluid key. The tank capacity
 * is reported as {@link Integer#MAX_VALUE}.
 */
public final class NetFluidHandler implements IFluidHandler {
    private final NetStorage storage;
    @Nullable
    private final FluidKey only;

    public NetFluidHandler(NetStorage storage, @Nullable FluidKey only) {
        this.storage = storage;
        this.only = only;
    }

    @Override public int getTanks() {
        return 1;
    }

    /** The target fluid with its stored amount, capped at {@link Integer#MAX_VALUE}. */
    @Override public FluidStack getFluidInTank(int tank) {
        FluidKey key = target();
        if (key == null)
            return FluidStack.EMPTY;
        // Stored amounts can exceed an int, so the reported amount is capped.
        return key.toStack((int) Math.min(Integer.MAX_VALUE, storage.amount(key)));
    }

    @Override public int getTankCapacity(int tank) {
        // Fixed value, not the network's real free space; fill reports what was actually accepted.
        return Integer.MAX_VALUE;
    }

    @Override public boolean isFluidValid(int tank, FluidStack stack) {
        return true;
    }

    @Override public int fill(FluidStack resource, FluidAction action) {
        // When limited, any other fluid is refused, as drain refuses it.
        if (resource.isEmpty() || only != null && !only.equals(FluidKey.of(resource)))
            return 0;
        return (int) storage.insert(FluidKey.of(resource), resource.getAmount(), action.simulate());
    }

    @Override public FluidStack drain(FluidStack resource, FluidAction action) {
        if (resource.isEmpty())
            return FluidStack.EMPTY;
        FluidKey key = FluidKey.of(resource);
        // When limited, requests for any other fluid drain nothing.
        if (only != null && !only.equals(key))
            return FluidStack.EMPTY; // limited to another fluid
        return storage.extract(key, resource.getAmount(), action.simulate());
    }

    /** Drains the target fluid: the configured one, or else the first fluid in the network's stock. */
    @Override public FluidStack drain(int maxDrain, FluidAction action) {
        FluidKey key = target();
        return key == null ? FluidStack.EMPTY : storage.extract(key, maxDrain, action.simulate());
    }

    @Nullable
    private FluidKey target() {
        if (only != null)
            return only;
        // Without a limit, the first fluid key in stock order is the one drained.
        for (StackKey key : storage.stock().keys()) {
            if (key instanceof FluidKey fluid)
                return fluid;
        }
        return null;
    }
}
