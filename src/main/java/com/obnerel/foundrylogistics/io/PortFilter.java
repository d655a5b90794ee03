package com.obnerel.foundrylogistics.io;

import com.obnerel.foundrylogistics.storage.FluidKey;
import com.obnerel.foundrylogistics.storage.ItemKey;
import com.obnerel.foundrylogistics.storage.StackKey;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.ItemStackHandler;

/**
 * The port's nine filter slots. {@link StackKey}s are matched against these to
 * decide which items and fluids the filter names.
 */
public class PortFilter extends ItemStackHandler {
    public static final int SLOTS = 9;

    public PortFilter() {
        super(SLOTS);
    }

    @Override
    public int getSlotLimit(int slot) {
        // Each filter slot holds one item as a marker, so the count never matters for matching.
        return 1;
    }

    /** Whether nothing has been filtered yet. */
    public boolean isEmpty() {
        for (int slot = 0; slot < SLOTS; slot++) {
            if (!getStackInSlot(slot).isEmpty()) return false;
        }
        return true;
    }

    /** Whether any filter slot names this resource, whatever its amount. */
    public boolean names(StackKey key) {
        for (int slot = 0; slot < SLOTS; slot++) {
            ItemStack entry = getStackInSlot(slot);
            if (entry.isEmpty()) continue;
            // An item key matches by equality with the key built from the slot, so a filled
            // container still names its own item here.
            if (key instanceof ItemKey item && item.equals(ItemKey.of(entry))) return true;
            if (key instanceof FluidKey fluid) {
                var held = net.neoforged.neoforge.fluids.FluidUtil.getFluidContained(entry);
                // Only the fluid type is compared. The amount in the container is ignored.
                if (held.isPresent() && !held.get().isEmpty()
                        && held.get().getFluid().isSame(fluid.fluid().value())) return true;
            }
        }
        return false;
    }

    /** Whether the mode, applied to whether the filter names this resource, lets it through. */
    public boolean accepts(StackKey key, FilterMode mode) {
        // Any mode other than WHITELIST inverts the match. An empty filter therefore lets nothing
        // through as a whitelist and everything through as a blacklist.
        return mode == FilterMode.WHITELIST ? names(key) : !names(key);
    }

    /**
     * The distinct resources named by the filter slots. A slot holding a filled
     * fluid container names its fluid, any other slot names its item.
     */
    public java.util.List<StackKey> exportKeys() {
        java.util.List<StackKey> out = new java.util.ArrayList<>(SLOTS);
        for (int slot = 0; slot < SLOTS; slot++) {
            ItemStack entry = getStackInSlot(slot);
            if (entry.isEmpty()) continue;
            var held = net.neoforged.neoforge.fluids.FluidUtil.getFluidContained(entry);
            StackKey key = held.isPresent() && !held.get().isEmpty()
                    ? FluidKey.of(held.get())
                    : ItemKey.of(entry);
            // Keeps the first occurrence in slot order, so the result holds at most nine keys.
            if (!out.contains(key)) out.add(key);
        }
        return out;
    }
}
