package com.obnerel.foundrylogistics.io;

import com.obnerel.foundrylogistics.Config;
import com.obnerel.foundrylogistics.core.CoreBlockEntity;
import com.obnerel.foundrylogistics.net.LogisticsNet;
import com.obnerel.foundrylogistics.net.NetAccess;
import com.obnerel.foundrylogistics.net.NetworkNode;
import com.obnerel.foundrylogistics.net.NodeBlockEntity;
import com.obnerel.foundrylogistics.net.NodeStatus;
import com.obnerel.foundrylogistics.net.TargetNodeBlock;
import com.obnerel.foundrylogistics.registry.ModBlockEntities;
import com.obnerel.foundrylogistics.storage.FluidKey;
import com.obnerel.foundrylogistics.storage.ItemKey;
import com.obnerel.foundrylogistics.storage.NetStorage;
import com.obnerel.foundrylogistics.storage.StackKey;
import com.obnerel.foundrylogistics.storage.StorageProvider;
import com.obnerel.foundrylogistics.storage.StorageSource;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.BlockCapabilityCache;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemHandlerHelper;

import org.jetbrains.annotations.Nullable;

/**
 * Port: interaction point of the network with the block it faces. Two modes:
 *
 * <ul>
 * <li><b>Link</b> (default): the adjacent block's item and fluid handlers are mirrored into this
 * port's external storage and published to the network.
 * <li><b>I/O</b>: classic Import/Export against the adjacent handlers.
 * </ul>
 *
 * Fluids move as FluidKeys directly, never through bucket items. Transfers are amount-bounded,
 * one operation per call.
 */
public class PortBlockEntity extends NodeBlockEntity implements StorageProvider, MenuProvider {

    public static final int MAX_PRIORITY = 9;
    public static final int MIN_PRIORITY = -9;
    public static final int MAX_TARGET = 1_000_000;

    /**
     * Any change to filter contents drops the Link mirror and marks network storage dirty, because
     * earlier scans used the old filter.
     */
    private final PortFilter filter = new PortFilter() {
        @Override
        protected void onContentsChanged(int slot) {
            filterChanged();
        }
    };
    private FilterMode filterMode = FilterMode.BLACKLIST;
    private RedstoneMode redstone = RedstoneMode.IGNORE;
    private int priority = 0;
    /**
     * Export level target: 0 = no level, export whatever fits; N = keep N of each key in the
     * target storage.
     */
    private int target = 0;
    private NodeStatus status = NodeStatus.ONLINE;

    // Round-robin fairness across operations (slots import / filter keys export).
    private int slotCursor;
    /**
     * Cursors are not saved; after a load both rounds restart at index 0.
     */
    private int exportCursor;

    /** Fluid we pulled but neither network nor target could fully take. Re-flushed at the start of each work call. */
    private FluidStack pending = FluidStack.EMPTY;

    private final ExternalStorage external = new ExternalStorage(this);

    @Nullable
    private BlockCapabilityCache<IItemHandler, @Nullable Direction> itemCache;
    @Nullable
    private BlockCapabilityCache<IFluidHandler, @Nullable Direction> fluidCache;
    @Nullable
    private Direction cacheFacing;

    private final ContainerData data = new ContainerData() {
        @Override
        public int get(int i) {
            return switch (i) {
            case 0 -> mode().ordinal();
            case 1 -> filterMode.ordinal();
            case 2 -> redstone.ordinal();
            // Example: priority -9 is sent as 1 and 9 as 19.
            case 3 -> priority + 10; // keep the slot non-negative
            case 4 -> shownStatus().ordinal();
            // The target needs up to 20 bits, so it is split into two 16-bit halves. Example:
            // 1,000,000 sends 16960 in slot 5 and 15 in slot 6.
            case 5 -> target & 0xFFFF;
            case 6 -> (target >>> 16) & 0xFFFF;
            default -> 0;
            };
        }

        @Override
        public void set(int i, int v) {
        }

        @Override
        public int getCount() {
            return DATA_COUNT;
        }
    };
    /**
     * Must equal the number of cases in get, indices 0 to 6.
     */
    public static final int DATA_COUNT = 7;

    // --- Config / queries ------------------------------------------------------------------------------------

    public PortBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.PORT.get(), pos, state);
    }

    @Override
    public NetworkNode.NodeKind kind() {
        return NetworkNode.NodeKind.PORT;
    }

    public PortMode mode() {
        BlockState st = getBlockState();
        // Falls back to Link when the state has no MODE property.
        return st.hasProperty(PortBlock.MODE) ? st.getValue(PortBlock.MODE) : PortMode.LINK;
    }

    public void setMode(PortMode m) {
        // Setting the current mode again does nothing, so it causes no block update.
        if (level == null || m == mode())
            return;
        level.setBlock(worldPosition, getBlockState().setValue(PortBlock.MODE, m), Block.UPDATE_ALL);
        // Clears any status left over from the previous mode.
        status = NodeStatus.ONLINE;
        storeChanged();
    }

    public PortFilter filter() {
        return filter;
    }

    public FilterMode filterMode() {
        return filterMode;
    }

    public void setFilterMode(FilterMode m) {
        this.filterMode = m;
        filterChanged();
    }

    public RedstoneMode redstone() {
        return redstone;
    }

    public void setRedstone(RedstoneMode m) {
        this.redstone = m;
        setChanged();
    }

    public int priority() {
        return priority;
    }

    public void setPriority(int p) {
        priority = Math.max(MIN_PRIORITY, Math.min(MAX_PRIORITY, p));
        storeChanged();
    }

    public int target() {
        return target;
    }

    public void setTarget(int t) {
        target = Math.max(0, Math.min(MAX_TARGET, t));
        setChanged();
    }

    public ContainerData data() {
        return data;
    }

    public NodeStatus shownStatus() {
        NodeStatus d = deviceStatus();
        // A device-level status takes precedence over the port's own status.
        return d != NodeStatus.ONLINE ? d : status;
    }

    /** Filter gate for keys moved through this port. */
    public boolean accepts(StackKey key) {
        return filter.accepts(key, filterMode);
    }

    /** Filter changed: old scans were made under the old filter. */
    private void filterChanged() {
        external.reset();
        storeChanged();
    }

    private void storeChanged() {
        setChanged();
        // Flags the net so its storage sources are collected again.
        if (currentNet != null)
            currentNet.storageDirty = true;
    }

    private Direction facing() {
        BlockState st = getBlockState();
        return st.hasProperty(TargetNodeBlock.FACING) ? st.getValue(TargetNodeBlock.FACING) : Direction.NORTH;
    }

    public BlockPos targetPos() {
        return worldPosition.relative(facing());
    }

    private void makeCaches() {
        Direction facing = facing();
        // Caches are rebuilt only the first time or after the facing changes, and only on a server
        // level. Both are created together, so a built item cache means the fluid cache is built
        // too.
        if (itemCache != null && facing == cacheFacing)
            return;
        if (!(level instanceof ServerLevel sl))
            return;
        cacheFacing = facing;
        BlockPos target = worldPosition.relative(facing);
        // Handlers are queried on the target's face that touches the port.
        Direction face = facing.getOpposite();
        itemCache = BlockCapabilityCache.create(Capabilities.ItemHandler.BLOCK,
                sl, target, face, () -> !isRemoved(), this::targetChanged);
        fluidCache = BlockCapabilityCache.create(Capabilities.FluidHandler.BLOCK,
                sl, target, face, () -> !isRemoved(), this::targetChanged);
    }

    private void targetChanged() {
        // A mirror of something that is gone is worse than no mirror.
        if (mode() == PortMode.LINK) {
            external.reset();
            storeChanged();
        }
    }

    @Nullable
    public IItemHandler items() {
        makeCaches();
        return itemCache == null ? null : itemCache.getCapability();
    }

    @Nullable
    public IFluidHandler fluids() {
        makeCaches();
        return fluidCache == null ? null : fluidCache.getCapability();
    }

    /**
     * True if the target is an interface block. With {@code allowLinkNet} any interface counts as a
     * loop; otherwise only an interface of this port's own net does.
     */
    private boolean loopTarget(boolean allowLinkNet) {
        if (level == null)
            return false;
        if (level.getBlockEntity(targetPos()) instanceof InterfaceBlockEntity other)
            return allowLinkNet || other.net() == net();
        return false;
    }

    // --- StorageProvider: Link mode only ---------------------------------------------------------------------

    @Override
    public void collectSources(List<StorageSource> out) {
        if (mode() != PortMode.LINK || currentNet == null || level == null || level.isClientSide)
            return;
        CoreBlockEntity core = currentNet.activeCore();
        // Access is checked for the placer of the port, not for the player who opened it.
        if (core == null || !NetAccess.mayUse(placer(), core))
            return; // nobody may move these resources
        if (loopTarget(true)) {
            status = NodeStatus.LOOP;
            return;
        }
        IItemHandler items = items();
        IFluidHandler fluids = fluids();
        if (items == null && fluids == null) {
            status = NodeStatus.NO_TARGET;
            return;
        }
        // An inventory mirrored elsewhere: double-mirrored copies confuse the accounting.
        BlockPos t = targetPos();
        // Earlier entries in out win: a port that comes later for the same target position is
        // marked duplicate and contributes nothing.
        for (StorageSource other : out) {
            if (t.equals(other.linkedPos())) {
                status = NodeStatus.DUPLICATE_TARGET;
                external.reset(); // do not serve a mirror of the duplicate
                return;
            }
        }
        status = NodeStatus.ONLINE;
        // Only the first collection does a full scan; later updates come through linkTick.
        if (!external.scanned())
            external.scanFull(); // first scan
        out.add(external);
    }

    /** Link-mode rescan step for the mirrored target. */
    public void linkTick(long tick, LogisticsNet net) {
        // Does nothing until collectSources has done the first scan.
        if (mode() != PortMode.LINK || !external.scanned())
            return;
        IItemHandler items = items();
        IFluidHandler fluids = fluids();
        if (items == null && fluids == null) {
            // The target moved away: the old mirror describes something else now.
            targetChanged();
            return;
        }
        external.scanTick(tick, net);
    }

    public ExternalStorage external() {
        return external;
    }

    // --- Work ------------------------------------------------------------------------------------------------

    public boolean work(ServerLevel level, LogisticsNet net) {
        PortMode mode = mode();
        CoreBlockEntity core = net.activeCore();
        if (core == null || !NetAccess.mayUse(placer(), core))
            return false; // no access for this Core
        // Leftover fluid is flushed first; nothing else moves until it is gone.
        if (!pending.isEmpty()) {
            // Pending fluid blocks all other work, Link mode included, until it is flushed.
            return net.budget().remaining() > 0 && flushPending(net, fluids());
        }
        if (mode == PortMode.LINK)
            return false; // Link moves data in linkTick, not in the pass
        if (!redstone.allows(level.hasNeighborSignal(worldPosition))) {
            status = NodeStatus.WAITING_SIGNAL;
            return false;
        }
        if (loopTarget(false)) {
            status = NodeStatus.LOOP;
            return false;
        }
        IItemHandler items = items();
        IFluidHandler fluids = fluids();
        if (items == null && fluids == null) {
            status = NodeStatus.NO_TARGET;
            return false;
        }
        // A target already mirrored by a Link port is not imported from or exported to.
        if (net.storage().linked(targetPos())) {
            status = NodeStatus.DUPLICATE_TARGET;
            return false;
        }
        // Budget is checked after the status checks, so the status stays current even when the
        // budget is used up.
        if (net.budget().remaining() <= 0)
            return false;

        return mode == PortMode.IMPORT ? importOnce(net, items, fluids) : exportOnce(net, items, fluids);
    }

    // --- Import ----------------------------------------------------------------------------------------------

    /**
     * External -> grid. Simulate-before-move, amount-bounded, one operation per call so the
     * budget is shared evenly. Items are tried first, then fluids.
     */
    private boolean importOnce(LogisticsNet net, @Nullable IItemHandler items, @Nullable IFluidHandler fluids) {
        NetStorage storage = net.storage();
        boolean blocked = false; // refused only because the grid is full

        if (items != null && items.getSlots() > 0) {
            int n = items.getSlots();
            // At most the configured number of slots per call, at least 1, starting at the cursor.
            // Example: 27 slots, window 8, cursor 25 scans 25, 26, 0 to 5.
            int scan = Math.min(n, Math.max(1, Config.PORT_LINK_SCAN_SLOTS.get()));
            for (int i = 0; i < scan; i++) {
                int slot = Math.floorMod(slotCursor + i, n);
                ItemStack sim = items.extractItem(slot, 64, true);
                if (sim.isEmpty() || !accepts(ItemKey.of(sim)))
                    continue;
                // Example: 64 offered and 10 refused by the grid gives take 54.
                int take = sim.getCount() - storage.insert(sim, true).getCount(); // only what the grid takes now
                if (take <= 0) {
                    blocked = true;
                    continue;
                }
                // One budget unit is spent per move, and only once a move is certain; running out
                // ends the call without changing status.
                if (!net.budget().take(1))
                    return false;
                // The real extraction may yield less than simulated; whatever the grid refuses
                // goes back to the target.
                ItemStack moved = items.extractItem(slot, take, false);
                ItemStack left = storage.insert(moved, false);
                if (!left.isEmpty())
                    giveBack(items, slot, left);
                // The cursor may pass the slot count; floorMod wraps it on the next call.
                slotCursor = slot + 1;
                status = NodeStatus.ONLINE;
                return true;
            }
            // Nothing moved from this window, so the next call scans the slots after it.
            slotCursor = Math.floorMod(slotCursor + scan, n);
        }

        if (fluids != null) {
            int cap = Math.max(1, Config.LINK_FLUID_PER_OPERATION.get());
            // Tanks are always tried from 0; fluids have no cursor.
            for (int tank = 0; tank < fluids.getTanks(); tank++) {
                FluidStack inTank = fluids.getFluidInTank(tank);
                if (inTank.isEmpty() || !accepts(FluidKey.of(inTank)))
                    continue;
                FluidStack offer = fluids.drain(inTank.copyWithAmount(Math.min(cap, inTank.getAmount())),
                        IFluidHandler.FluidAction.SIMULATE);
                if (offer.isEmpty())
                    continue;
                int take = offer.getAmount() - storage.insert(offer, true).getAmount();
                if (take <= 0) {
                    blocked = true;
                    continue;
                }
                if (!net.budget().take(1))
                    return false;
                FluidStack moved = fluids.drain(offer.copyWithAmount(take), IFluidHandler.FluidAction.EXECUTE);
                FluidStack left = storage.insert(moved, false);
                if (!left.isEmpty()) { // defensive: park the remainder, never lose it
                    int back = fluids.fill(left, IFluidHandler.FluidAction.EXECUTE);
                    // What neither the grid nor the tank takes back is held as pending fluid.
                    hold(left.copyWithAmount(left.getAmount() - back));
                }
                status = NodeStatus.ONLINE;
                return true;
            }
        }
        // Network full is reported only when some accepted content was refused by the grid.
        status = blocked ? NodeStatus.NETWORK_FULL : NodeStatus.ONLINE;
        return false;
    }

    // --- Export ----------------------------------------------------------------------------------------------

    /**
     * Grid -> target. The port asks for its configured filter keys. Amount-bounded, one operation
     * per call.
     *
     * <p>With {@code target} 0 one stack (or one fluid portion) moves per call; with N only the
     * deficit up to N moves.
     */
    private boolean exportOnce(LogisticsNet net, @Nullable IItemHandler items, @Nullable IFluidHandler fluids) {
        List<StackKey> keys = filter.exportKeys();
        if (keys.isEmpty()) {
            status = NodeStatus.NO_FILTER;
            return false;
        }
        NetStorage storage = net.storage();
        boolean blocked = false; // refused only because nothing fits below target
        for (int i = 0; i < keys.size(); i++) {
            int idx = Math.floorMod(exportCursor + i, keys.size());
            StackKey key = keys.get(idx);
            // Keys the grid holds none of are skipped without counting as blocked.
            if (storage.amount(key) <= 0)
                continue;

            if (key instanceof ItemKey ik && items != null) {
                int ask = ik.maxStackSize();
                if (target > 0) { // level mode: only the deficit moves
                    // The level counts every slot of the target.
                    long have = countIn(items, ik);
                    if (have >= target) {
                        // A filled level counts as blocked, so the status becomes target full.
                        blocked = true;
                        continue; // level filled: the grid is not to blame
                    }
                    // Example: target 100, 70 present, stack size 64 gives ask 30.
                    ask = (int) Math.min(ask, target - have);
                }
                ItemStack sim = storage.extract(ik, ask, true);
                if (sim.isEmpty())
                    continue;
                // take is the part of the simulated stack the target would accept.
                int take = sim.getCount() - ItemHandlerHelper.insertItemStacked(items, sim, true).getCount();
                if (take <= 0) {
                    blocked = true;
                    continue;
                }
                if (!net.budget().take(1))
                    return false;
                ItemStack moved = storage.extract(ik, take, false);
                ItemStack left = ItemHandlerHelper.insertItemStacked(items, moved, false);
                // A remainder goes back to the grid, and what the grid refuses is dropped in the
                // world.
                if (!left.isEmpty()) { // defensive: never lose or double
                    ItemStack still = storage.insert(left, false);
                    if (!still.isEmpty())
                        drop(still);
                }
                exportCursor = idx + 1;
                status = NodeStatus.ONLINE;
                return true;
            }
            if (key instanceof FluidKey fk && fluids != null) {
                int ask = Math.max(1, Config.LINK_FLUID_PER_OPERATION.get());
                if (target > 0) {
                    long have = countIn(fluids, fk); // all tanks of this fluid
                    if (have >= target) {
                        blocked = true;
                        continue;
                    }
                    // Example: target 1000, 400 in tanks, cap 1000 gives ask 600.
                    ask = (int) Math.min(ask, target - have);
                }
                FluidStack sim = storage.extract(fk, ask, true);
                if (sim.isEmpty())
                    continue;
                int take = fluids.fill(sim, IFluidHandler.FluidAction.SIMULATE);
                if (take <= 0) {
                    blocked = true;
                    continue;
                }
                if (!net.budget().take(1))
                    return false;
                FluidStack moved = storage.extract(fk, take, false);
                int filled = fluids.fill(moved, IFluidHandler.FluidAction.EXECUTE);
                if (filled < moved.getAmount())
                    hold(storage.insert(moved.copyWithAmount(moved.getAmount() - filled), false));
                exportCursor = idx + 1;
                status = NodeStatus.ONLINE;
                return true;
            }
        }
        status = blocked ? NodeStatus.TARGET_FULL : NodeStatus.ONLINE;
        return false;
    }

    // --- Fluid held state --------------------------------------------------------------------------

    private void hold(FluidStack rest) {
        if (rest.isEmpty())
            return;
        // Pending holds one fluid only; the same fluid with the same components adds to it.
        if (pending.isEmpty())
            pending = rest.copy();
        else if (FluidStack.isSameFluidSameComponents(pending, rest))
            pending.grow(rest.getAmount());
        else
            return; // a different fluid cannot be merged into pending
        setChanged();
    }

    /**
     * Re-insert leftover fluid: grid first, target handler second. Returns true only if
     * {@link #pending} actually shrank.
     */
    private boolean flushPending(LogisticsNet net, @Nullable IFluidHandler fluids) {
        // A flush costs one budget unit even when nothing moves.
        if (!net.budget().take(1))
            return false;
        int before = pending.getAmount();
        FluidStack left = net.storage().insert(pending, false);
        if (!left.isEmpty() && fluids != null)
            left = left.copyWithAmount(left.getAmount() - fluids.fill(left, IFluidHandler.FluidAction.EXECUTE));
        pending = left.isEmpty() ? FluidStack.EMPTY : left;
        setChanged();
        status = pending.isEmpty() ? NodeStatus.ONLINE : NodeStatus.NETWORK_FULL;
        return pending.getAmount() < before;
    }

    public FluidStack pending() {
        return pending;
    }

    /** Items of one key across all slots of the target, wherever an export put them. */
    private static long countIn(IItemHandler h, ItemKey key) {
        long total = 0;
        for (int i = 0; i < h.getSlots(); i++) {
            ItemStack s = h.getStackInSlot(i);
            if (!s.isEmpty() && key.equals(ItemKey.of(s)))
                total += s.getCount();
        }
        return total;
    }

    /** {@link #countIn} for fluids: all tanks of the key form the level. */
    private static long countIn(IFluidHandler h, FluidKey key) {
        long total = 0;
        for (int i = 0; i < h.getTanks(); i++) {
            FluidStack t = h.getFluidInTank(i);
            if (!t.isEmpty() && key.equals(FluidKey.of(t)))
                total += t.getAmount();
        }
        return total;
    }

    /** Undo our just-performed extraction: same slot first, then any slot, else drop it. */
    private void giveBack(IItemHandler h, int slot, ItemStack stack) {
        // The original slot is tried first so the target's layout is kept when possible.
        ItemStack left = h.insertItem(slot, stack, false);
        if (!left.isEmpty())
            left = ItemHandlerHelper.insertItemStacked(h, left, false);
        if (!left.isEmpty())
            drop(left);
    }

    private void drop(ItemStack stack) {
        if (level != null)
            Containers.dropItemStack(level, worldPosition.getX() + 0.5, worldPosition.getY() + 1,
                    worldPosition.getZ() + 0.5, stack);
    }

    // --- Menu + NBT ------------------------------------------------------------------------------------------

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.foundrylogistics.port");
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
        return new PortMenu(id, inv, this);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putString("Mode", mode().getSerializedName());
        tag.put("Filter", filter.serializeNBT(registries));
        tag.putString("FilterMode", filterMode.getSerializedName());
        tag.putString("Redstone", redstone.getSerializedName());
        tag.putInt("Priority", priority);
        // Target 0 is not written; a missing key loads back as 0.
        if (target > 0)
            tag.putInt("Target", target);
        if (!pending.isEmpty())
            tag.put("Pending", pending.save(registries));
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        // Mode is kept in the block state, so it is not read from the tag here.
        super.loadAdditional(tag, registries);
        if (tag.contains("Filter"))
            filter.deserializeNBT(registries, tag.getCompound("Filter"));
        filterMode = FilterMode.byName(tag.getString("FilterMode"));
        redstone = RedstoneMode.byName(tag.getString("Redstone"));
        priority = Math.max(MIN_PRIORITY, Math.min(MAX_PRIORITY, tag.getInt("Priority")));
        target = Math.max(0, Math.min(MAX_TARGET, tag.getInt("Target")));
        // A missing Pending tag loads as empty fluid.
        pending = FluidStack.parseOptional(registries, tag.getCompound("Pending"));
        // A loaded port has no mirror; the next collection scans its target again.
        external.reset();
    }
}
