/*
 * Mirrors one linked inventory for the network as a map of key to amount, the item slots each key
 * sits in, and used and capacity totals. scanFull builds a complete snapshot at once; scanTick
 * then rereads a bounded number of slots per tick into separate accumulators and, when a pass
 * ends, swaps them in and pushes each key's difference to network storage. insert and extract act
 * on the port's item or fluid handler and patch the snapshot right away through changed, which
 * also flags any pass in progress as stale so it restarts. Until a scan has set counts, nothing is
 * reported or moved.
 */
package com.obnerel.foundrylogistics.io;

import com.obnerel.foundrylogistics.Config;
import com.obnerel.foundrylogistics.net.LogisticsNet;
import com.obnerel.foundrylogistics.storage.FluidKey;
import com.obnerel.foundrylogistics.storage.ItemKey;
import com.obnerel.foundrylogistics.storage.SourceKind;
import com.obnerel.foundrylogistics.storage.StackKey;
import com.obnerel.foundrylogistics.storage.StorageSource;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemHandlerHelper;

import org.jetbrains.annotations.Nullable;

/**
 * The network's sight into one linked inventory: a cached view of the
 * block at the link's target position, rescanned on a cadence and
 * patched immediately on the port's own moves.
 */
public final class ExternalStorage implements StorageSource {
    private final PortBlockEntity port;

    /**
     * Null means no scan has completed since construction or the last reset; amount, insert,
     * extract, forEach and scanTick then act as if the inventory were empty.
     */
    @Nullable private Map<StackKey, Long> counts;
    /** Item slots holding each key, so extraction can try those slots first. */
    private Map<ItemKey, IntArrayList> slotsOf = new HashMap<>();
    /**
     * Measured in units: items count one each, while fluid amounts are converted through the key's
     * units; capacity adds each slot's limit capped at 64 plus each tank's capacity divided by
     * FluidKey.MB_PER_UNIT.
     */
    private long used;
    private long capacity;
    /** Amortized scan cursor: slots already counted this pass.
     *  Accumulators swap in at pass end; until then the old snapshot
     *  serves queries. */
    private boolean scanning;
    private int scanSlot;
    private Map<StackKey, Long> building = new HashMap<>();
    private Map<ItemKey, IntArrayList> buildingSlots = new HashMap<>();
    private long buildUsed;
    private long buildCapacity;
    /**
     * Starts far below any game time, so the first scanTick after scanFull begins a pass at once.
     */
    private long nextScan = Long.MIN_VALUE / 2;

    ExternalStorage(PortBlockEntity port) { this.port = port; }

    public boolean scanned() { return counts != null; }

    /**
     * Drops the snapshot so the source reads as empty and refuses moves until scanFull runs again.
     */
    void reset() {
        counts = null;
        slotsOf = new HashMap<>();
        used = 0L;
        capacity = 0L;
        scanning = false;
    }

    /** Immediate full rescan. Discards any partial pass in progress. */
    void scanFull() {
        // startScan zeroes the cursor and accumulators, so any partial pass left by scanTick is
        // thrown away.
        startScan();
        IItemHandler items = port.items();
        // A missing item handler counts as zero slots, leaving only the tanks to read.
        int slots = items == null ? 0 : items.getSlots();
        while (scanSlot < slots) readSlot(items, scanSlot++);
        readTanks(port.fluids());
        finishScan();
    }

    /** One bounded unit of work of the amortized slot sweep. On each
     *  pass completion the diff against the last complete snapshot is
     *  applied to the network storage. Does nothing until the first
     *  full scan or while the next pass isn't due. */
    void scanTick(long now, LogisticsNet net) {
        // Amortized passes only refresh an existing snapshot; the first one must come from
        // scanFull.
        if (counts == null) return;
        if (!scanning) {
            if (now < nextScan) return;
            startScan();
        } else if (touched) {
            // A move during the pass makes the partial counts stale: restart.
            startScan();
        }
        IItemHandler items = port.items();
        int slots = items == null ? 0 : items.getSlots();
        // At least one slot is read per tick even when the config is zero or negative, so a pass
        // always advances. Example: with 10 per tick and 27 slots, the pass reads 10, 10 and then
        // 7, and the tanks are read only on that third tick.
        int budget = Math.max(1, Config.PORT_LINK_SCAN_SLOTS.get());
        while (scanSlot < slots && budget-- > 0) readSlot(items, scanSlot++);
        if (scanSlot < slots) return;  // pass continues next tick
        readTanks(port.fluids());
        // The wait is counted from the end of this pass, not from its start.
        nextScan = now + Config.PORT_LINK_SCAN_TICKS.get();
        // Held before finishScan replaces counts, so the two snapshots can be compared.
        Map<StackKey, Long> before = counts;
        finishScan();
        // The union of old and new keys lets vanished keys get a negative delta and new ones a
        // positive one. Example: old {iron 10}, new {iron 4, gold 3} adjusts iron by -6 and gold
        // by +3.
        Set<StackKey> keys = new HashSet<>(before.keySet());
        keys.addAll(counts.keySet());
        for (StackKey key : keys) {
            long delta = counts.getOrDefault(key, 0L) - before.getOrDefault(key, 0L);
            if (delta != 0) net.storage().adjust(this, key, delta);
        }
    }

    private void startScan() {
        scanning = true;
        touched = false;
        scanSlot = 0;
        building = new HashMap<>();
        buildingSlots = new HashMap<>();
        buildUsed = 0L;
        buildCapacity = 0L;
    }

    private void finishScan() {
        counts = building;
        slotsOf = buildingSlots;
        used = buildUsed;
        capacity = buildCapacity;
        scanning = false;
        touched = false;
        building = new HashMap<>();
        buildingSlots = new HashMap<>();
    }

    private void readSlot(IItemHandler items, int slot) {
        // Negative slot limits count as zero and large ones as 64.
        buildCapacity += Math.min(64, Math.max(0, items.getSlotLimit(slot)));
        ItemStack stack = items.getStackInSlot(slot);
        if (stack.isEmpty()) return;
        ItemKey key = ItemKey.of(stack);
        // Rejected keys are left out of counts, slots and used, but their slot has already been
        // added to capacity.
        if (!port.accepts(key)) return;
        building.merge(key, (long) stack.getCount(), Long::sum);
        buildingSlots.computeIfAbsent(key, k -> new IntArrayList(2)).add(slot);
        buildUsed += stack.getCount();
    }

    private void readTanks(@Nullable IFluidHandler fluids) {
        if (fluids == null) return;
        for (int tank = 0; tank < fluids.getTanks(); tank++) {
            // Integer division drops any remainder below one unit; counts below keeps the raw
            // fluid amount while used gets it converted by the key.
            buildCapacity += Math.max(0, fluids.getTankCapacity(tank)) / FluidKey.MB_PER_UNIT;
            FluidStack stack = fluids.getFluidInTank(tank);
            if (stack.isEmpty()) continue;
            FluidKey key = FluidKey.of(stack);
            if (!port.accepts(key)) continue;
            building.merge(key, (long) stack.getAmount(), Long::sum);
            buildUsed += key.units(stack.getAmount());
        }
    }

    /**
     * Set by changed and cleared by startScan and finishScan; scanTick restarts a pass in progress
     * when it is set.
     */
    private boolean touched;

    /** A move touched the cache: apply the delta to counts and used.
     *  No capacity change. */
    private void changed(StackKey key, long delta) {
        if (counts == null) return;
        // Entries at zero or below are removed, so forEach never reports empty amounts.
        long now = counts.getOrDefault(key, 0L) + delta;
        if (now <= 0) counts.remove(key); else counts.put(key, now);
        // The unit conversion is done on the magnitude so negative deltas convert the same way,
        // and used is clamped at zero. slotsOf is not touched here.
        used = Math.max(0, used + (delta > 0
                ? key.units(delta) : -key.units(-delta)));
        touched = true;
    }

    @Override
    public long amount(StackKey key) {
        return counts == null ? 0 : counts.getOrDefault(key, 0L);
    }

    @Override
    public long insert(StackKey key, long amount, boolean simulate) {
        // Nothing goes in before the first scan or for a key the port rejects.
        if (amount <= 0 || counts == null || !port.accepts(key)) return 0;
        long done = 0;
        if (key instanceof ItemKey item) {
            IItemHandler items = port.items();
            if (items == null) return 0;
            long left = amount;
            while (left > 0) {
                // Items go in one stack-sized chunk at a time, and insertItemStacked returns the
                // part of the chunk that did not fit.
                int chunk = (int) Math.min(left, item.maxStackSize());
                ItemStack rem = ItemHandlerHelper.insertItemStacked(
                        items, item.toStack(chunk), simulate);
                int moved = chunk - rem.getCount();
                if (moved <= 0) break;   // jammed
                done += moved;
                left -= moved;
                // Example: simulating 100 of a 64-stack item reports at most 64, so a simulated
                // result can be lower than what an executed insert would move.
                if (simulate) break;     // a simulation covers one chunk only
            }
        } else if (key instanceof FluidKey fluid) {
            IFluidHandler fluids = port.fluids();
            if (fluids == null) return 0;
            // The request is capped at the int range that FluidStack holds.
            done = fluids.fill(fluid.toStack((int) Math.min(Integer.MAX_VALUE, amount)),
                    simulate ? IFluidHandler.FluidAction.SIMULATE
                             : IFluidHandler.FluidAction.EXECUTE);
        }
        // Only executed moves patch the cache; simulations leave counts, used and touched as they
        // are.
        if (!simulate && done > 0) changed(key, done);
        return done;
    }

    @Override
    public long extract(StackKey key, long amount, boolean simulate) {
        if (amount <= 0 || counts == null || !port.accepts(key)) return 0;
        long done = 0;
        if (key instanceof ItemKey item) {
            IItemHandler items = port.items();
            if (items == null) return 0;
            // Known slots first, then one pass over the remaining slots
            // for items the cache doesn't know about.
            IntArrayList known = slotsOf.get(item);
            // Slots already tried, so the sweep below does not take from them again.
            Set<Integer> seen = new HashSet<>();
            if (known != null) for (int i = 0; i < known.size() && done < amount; i++) {
                done += take(items, known.getInt(i), item, amount - done, simulate);
                seen.add(known.getInt(i));
            }
            // The sweep runs only until the cached amount, capped at the request, is reached.
            // Example: a request of 20 with 12 cached and 8 found in known slots sweeps on until
            // 12 are taken.
            long expect = Math.min(amount, amount(item));
            for (int slot = 0; slot < items.getSlots() && done < expect; slot++) {
                if (seen.contains(slot)) continue;
                done += take(items, slot, item, amount - done, simulate);
            }
        } else if (key instanceof FluidKey fluid) {
            IFluidHandler fluids = port.fluids();
            if (fluids == null) return 0;
            done = fluids.drain(fluid.toStack((int) Math.min(Integer.MAX_VALUE, amount)),
                    simulate ? IFluidHandler.FluidAction.SIMULATE
                             : IFluidHandler.FluidAction.EXECUTE).getAmount();
        }
        if (!simulate && done > 0) changed(key, -done);
        return done;
    }

    private static int take(IItemHandler items, int slot, ItemKey key,
                            long amount, boolean simulate) {
        // A cached slot index can lie past the end of a handler that has since shrunk.
        if (slot >= items.getSlots()) return 0;
        ItemStack stack = items.getStackInSlot(slot);
        // The slot's contents may have changed since the scan, so they are checked against the key
        // again.
        if (stack.isEmpty() || !key.equals(ItemKey.of(stack))) return 0;
        // One call takes at most one stack's worth from one slot.
        int want = (int) Math.min(amount, Math.min(stack.getCount(), key.maxStackSize()));
        return items.extractItem(slot, want, simulate).getCount();
    }

    @Override
    public void forEach(BiConsumer<StackKey, Long> action) {
        if (counts != null) counts.forEach(action);
    }

    @Override
    public int priority() {
        return port.priority();
    }

    @Override
    public SourceKind kind() {
        return SourceKind.EXTERNAL;
    }

    @Override
    public BlockPos linkedPos() {
        return port.targetPos();
    }

    @Override
    public long used() {
        return used;
    }

    @Override
    public long capacity() {
        return capacity;
    }
}
