/*
 * Exposes network fluid stock as one tank per sorted fluid key plus a trailing empty tank, each
 * with unlimited capacity. fill and drain simulate against network storage first, spend one
 * operation from the net budget only when something would move, and set the net's busy flag around
 * the executed call. Each drain is capped by a per-operation config value and by the free amount
 * left after reservations.
 */
package com.obnerel.foundrylogistics.io;

import com.obnerel.foundrylogistics.Config;
import com.obnerel.foundrylogistics.net.LogisticsNet;
import com.obnerel.foundrylogistics.storage.FluidKey;
import com.obnerel.foundrylogistics.storage.StackKey;

import java.util.List;

import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

public final class InterfaceFluidView implements IFluidHandler {
    private final InterfaceBlockEntity owner;

    InterfaceFluidView(InterfaceBlockEntity owner) {
        this.owner = owner;
    }

    @Override
    public int getTanks() {
        LogisticsNet net = owner.usableNet();
        // The extra index is always empty; with no usable net it is the only tank reported.
        return net == null ? 1 : owner.fluidKeys(net).size() + 1;
    }

    @Override
    public FluidStack getFluidInTank(int tank) {
        LogisticsNet net = owner.usableNet();
        if (net == null) return FluidStack.EMPTY;
        List<FluidKey> keys = owner.fluidKeys(net);
        if (tank < 0 || tank >= keys.size()) return FluidStack.EMPTY;
        FluidKey key = keys.get(tank);
        long amount = InterfaceBlockEntity.free(net, key);
        return amount <= 0 ? FluidStack.EMPTY
                : key.toStack((int) Math.min(Integer.MAX_VALUE, amount));
    }

    @Override
    public int getTankCapacity(int tank) {
        // Every index reports unlimited capacity; fill ignores tank indices anyway.
        return Integer.MAX_VALUE;
    }

    @Override
    public boolean isFluidValid(int tank, FluidStack stack) {
        return true;
    }

    @Override
    public int fill(FluidStack resource, FluidAction action) {
        if (resource.isEmpty()) return 0;
        LogisticsNet net = owner.readyNet();
        if (net == null) return 0;

        // Network insert returns the remainder, so fits is what storage would accept. Example:
        // 1000 offered with 200 returned gives fits 800.
        int fits = resource.getAmount() - net.storage().insert(
                resource, true).getAmount();
        // Simulations and full refusals spend no budget.
        if (action.simulate() || fits <= 0) return Math.max(0, fits);
        if (!net.budget().take(1)) return 0;

        net.busy = true;
        try {
            // Only the simulated fit is inserted, so the result cannot exceed it.
            FluidStack part = resource.copyWithAmount(fits);
            return fits - net.storage().insert(part, false).getAmount();
        } finally {
            // Reset in finally so an exception during insert does not leave the net marked busy.
            net.busy = false;
        }
    }

    @Override
    public FluidStack drain(FluidStack resource, FluidAction action) {
        if (resource.isEmpty()) return FluidStack.EMPTY;
        // The fluid is drained by key no matter which tank holds it.
        return drain(FluidKey.of(resource), resource.getAmount(), action);
    }

    @Override
    public FluidStack drain(int maxDrain, FluidAction action) {
        LogisticsNet net = owner.usableNet();
        if (net == null || maxDrain <= 0) return FluidStack.EMPTY;
        // Takes the first fluid in sorted order with a free amount, then tries the live stock keys
        // in case the cached lists lag behind.
        for (FluidKey key : owner.fluidKeys(net)) {
            if (InterfaceBlockEntity.free(net, key) > 0) {
                return drain(key, maxDrain, action);
            }
        }
        // Fall back to the live stock keys.
        for (StackKey key : net.storage().stock().keys()) {
            if (key instanceof FluidKey fluid
                    && InterfaceBlockEntity.free(net, fluid) > 0) {
                return drain(fluid, maxDrain, action);
            }
        }
        return FluidStack.EMPTY;
    }

    private FluidStack drain(FluidKey key, int maxDrain, FluidAction action) {
        LogisticsNet net = owner.readyNet();
        if (net == null || maxDrain <= 0) return FluidStack.EMPTY;
        // Example: maxDrain 5000 with a per-operation limit of 1000 and 300 free drains 300; a
        // config value of zero or less counts as 1.
        int want = (int) Math.min(Math.min(maxDrain,
                Math.max(1, Config.LINK_FLUID_PER_OPERATION.get())),
                InterfaceBlockEntity.free(net, key));
        if (want <= 0) return FluidStack.EMPTY;
        FluidStack possible = net.storage().extract(key, want, true);
        if (action.simulate() || possible.isEmpty()) return possible;
        if (!net.budget().take(1)) return FluidStack.EMPTY;
        net.busy = true;
        try {
            // Executes the simulated amount rather than want, so no more is taken than the
            // simulation reported.
            return net.storage().extract(key, possible.getAmount(), false);
        } finally {
            net.busy = false;
        }
    }
}
