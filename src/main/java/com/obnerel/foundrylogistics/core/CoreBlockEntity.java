/*
 * Runs a logistics network's core block: two chip slots (logic and memory), a receive-only energy
 * buffer, a crafting manager, an owner with a trusted-player list, and a drive storage of its own.
 * Each server tick it re-reads the chips, refreshes device, drive and storage figures from the
 * attached network, and picks a status. When online it resets the network's operation budget and
 * ticks the network; otherwise it idles it. It then syncs the block's ONLINE property. Storage is
 * mounted lazily by storageSource and unmounted on chunk unload or removal. Owner, access, trusted
 * list and storage id are saved both in block NBT and in an item data component, so they travel
 * with the item form; crafting memory that arrives before a level exists is held until onLoad.
 */
package com.obnerel.foundrylogistics.core;

import com.obnerel.foundrylogistics.Config;
import com.obnerel.foundrylogistics.chip.Chips;
import com.obnerel.foundrylogistics.chip.CoreChips;
import com.obnerel.foundrylogistics.crafting.CraftingManager;
import com.obnerel.foundrylogistics.net.HorizontalNodeBlock;
import com.obnerel.foundrylogistics.net.LogisticsNet;
import com.obnerel.foundrylogistics.net.NetworkNode;
import com.obnerel.foundrylogistics.net.NodeBlockEntity;
import com.obnerel.foundrylogistics.registry.ModBlockEntities;
import com.obnerel.foundrylogistics.registry.ModDataComponents;
import com.obnerel.foundrylogistics.storage.DriveSource;
import com.obnerel.foundrylogistics.storage.DriveStorages;
import com.obnerel.foundrylogistics.storage.NetStorage;
import com.obnerel.foundrylogistics.storage.SourceKind;
import com.obnerel.foundrylogistics.storage.StorageSource;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.items.ItemStackHandler;

import org.jetbrains.annotations.Nullable;

public class CoreBlockEntity extends NodeBlockEntity implements MenuProvider, DriveStorages.Holder {
    public static final int LOGIC_SLOT = 0;
    public static final int MEMORY_SLOT = 1;
    /**
     * Matches indices 0–14 served by the data object below; the client-side menu allocates a
     * SimpleContainerData of this size, so both sides must agree.
     */
    public static final int DATA_COUNT = 15;

    private final ChipHandler chips = new ChipHandler() {
        @Override
        protected void onContentsChanged(int slot) {
            // Recomputes chip values at once on any slot change, so the screen and the storage
            // supplier see new chips without waiting for the next tick.
            CoreBlockEntity.this.values = CoreChips.of(getStackInSlot(LOGIC_SLOT), getStackInSlot(MEMORY_SLOT));
            setChanged();
        }
    };
    private final CoreEnergy energy = new CoreEnergy();
    private final CraftingManager crafting = new CraftingManager(this::setChanged);
    /** Memory component read before the level existed; applied to crafting on load. */
    @Nullable
    private CompoundTag pendingMemory;

    @Nullable
    private java.util.UUID owner;
    private String ownerName = "";
    private boolean isPublic;
    private final java.util.Map<java.util.UUID, String> trusted = new java.util.LinkedHashMap<>();
    private CoreStatus status = CoreStatus.NO_LOGIC;
    /**
     * Starts as the no-chip value; replaced in onLoad, on slot changes and at the start of every
     * tick.
     */
    private CoreChips values = CoreChips.of(ItemStack.EMPTY, ItemStack.EMPTY);
    private int devices;
    private int drives;
    /** Id of this core's own drive storage, saved with its memory. */
    @Nullable
    private java.util.UUID storageId;

    @Nullable
    private DriveSource storage;
    /**
     * Set when DriveStorages refuses the mount because this storage id is already mounted
     * elsewhere; cleared on a successful mount or an unmount.
     */
    private boolean storageDuplicate;
    /**
     * Network storage figures, refreshed every 10 game ticks or whenever the network flags its
     * storage dirty; kept as longs and clamped only when synced.
     */
    private long netUsed;
    private long netCapacity;
    /**
     * Each data index carries a 16-bit value, so 32-bit numbers are split into a low half and a
     * high half that CoreMenu.wide recombines. Example: 100000 stored FE is 0x186A0, sent as index
     * 0 = 0x86A0 and index 1 = 1. Long network figures are first capped at 0xFFFFFFFF.
     */
    private final ContainerData data = new ContainerData() {
        @Override
        public int get(int index) {
            return switch (index) {
                case 0 -> energy.getEnergyStored() & 0xFFFF;
                case 1 -> energy.getEnergyStored() >>> 16 & 0xFFFF;
                case 2 -> energy.getMaxEnergyStored() & 0xFFFF;
                case 3 -> energy.getMaxEnergyStored() >>> 16 & 0xFFFF;
                case 4 -> status.id();
                // Reports 0 when no logic chip is present, and caps the rate at 0xFFFF so it fits
                // one index.
                case 5 -> values.hasLogic() ? Math.min(values.opsPerTick(), 0xFFFF) : 0;
                case 6 -> values.parallelJobs();
                case 7 -> values.planSteps();
                case 8 -> (int) (Math.min(netUsed, 0xFFFFFFFFL) & 0xFFFF);
                case 9 -> (int) (Math.min(netUsed, 0xFFFFFFFFL) >>> 16 & 0xFFFF);
                case 10 -> (int) (Math.min(netCapacity, 0xFFFFFFFFL) & 0xFFFF);
                case 11 -> (int) (Math.min(netCapacity, 0xFFFFFFFFL) >>> 16 & 0xFFFF);
                case 12 -> drives;
                case 13 -> devices;
                case 14 -> isPublic ? 1 : 0;
                default -> 0;
            };
        }

        // Writes from the client are ignored; every value is derived from server state.
        @Override
        public void set(int index, int value) {}

        @Override
        public int getCount() {
            return DATA_COUNT;
        }
    };

    public CoreBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.CORE.get(), pos, state);
    }

    @Override
    public NetworkNode.NodeKind kind() {
        return NetworkNode.NodeKind.CORE;
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, CoreBlockEntity core) {
        // Client levels are skipped, so all core logic runs on the server only.
        if (level instanceof ServerLevel server) core.tick(server, state);
    }

    private void tick(ServerLevel level, BlockState state) {
        LogisticsNet net = net();
        // Done before the null-network return, so chip values stay current even while the core is
        // not on a network.
        values = CoreChips.of(chips.getStackInSlot(LOGIC_SLOT), chips.getStackInSlot(MEMORY_SLOT));

        if (net == null) return;
        devices = net.deviceCount();
        drives = net.driveCount();
        // Storage totals may be costly to gather, so they are read every 10 ticks unless the
        // network marked storage as changed.
        if (level.getGameTime() % 10 == 0 || net.storageDirty) {
            NetStorage storage = net.storage();
            netUsed = storage.used();
            netCapacity = storage.capacity();
        }

        CoreStatus next;
        // Checks run in priority order: a second core on the same network wins over everything,
        // then a missing logic chip, then a failed base-energy draw. Base energy is therefore only
        // spent by the active core that has a logic chip.
        if (net.activeCore() != this) next = CoreStatus.DUPLICATE_CORE;
        else if (!values.hasLogic()) next = CoreStatus.NO_LOGIC;
        else if (!energy.drawBase(baseLoad(net))) next = CoreStatus.NO_POWER;
        else next = CoreStatus.ONLINE;

        if (next == CoreStatus.ONLINE) {
            // The budget must be reset before net.tick runs, giving this tick's ops allowance and
            // charging energy for each operation through drawOperations.
            net.budget().reset(values.opsPerTick(), energy::drawOperations);
            net.tick(level, this);
        } else if (next != CoreStatus.DUPLICATE_CORE) {
            net.idle();
        }

        setStatus(level, state, next);
    }

    /** What this network draws each tick just to exist, from the flat FE costs in the config. */
    public static int baseLoad(LogisticsNet net) {
        long cost = Config.CORE_BASE_FE.get()
                + (long) Config.PER_DEVICE_FE.get() * net.deviceCount()
                + (long) Config.PER_DRIVE_FE.get() * net.driveCount();
        return (int) Math.min(Integer.MAX_VALUE, cost);
    }

    private void setStatus(ServerLevel level, BlockState state, CoreStatus next) {
        status = next;
        boolean online = next == CoreStatus.ONLINE;
        // Writes the block state only when the flag actually differs, avoiding a block update
        // every tick; states without the ONLINE property are left untouched.
        if (state.hasProperty(HorizontalNodeBlock.ONLINE) && state.getValue(HorizontalNodeBlock.ONLINE) != online) {
            level.setBlock(worldPosition, state.setValue(HorizontalNodeBlock.ONLINE, online), Block.UPDATE_ALL);
        }
    }

    public CoreStatus status() {
        return status;
    }

    /** What is slotted right now. */
    public CoreChips chipValues() {
        return values;
    }

    public CraftingManager crafting() {
        return crafting;
    }

    public ItemStackHandler chips() {
        return chips;
    }

    public IEnergyStorage energy() {
        return energy;
    }

    public ContainerData data() {
        return data;
    }

    /** Null when no owner has been recorded. */
    @Nullable
    public java.util.UUID owner() {
        return owner;
    }

    public String ownerName() {
        return ownerName;
    }

    public boolean isPublic() {
        return isPublic;
    }

    public void setPublic(boolean value) {
        isPublic = value;
        setChanged();
    }

    public boolean trusts(java.util.UUID player) {
        return trusted.containsKey(player);
    }

    public java.util.Map<java.util.UUID, String> trusted() {
        // Read-only view in insertion order (LinkedHashMap); CoreMenu turns that order into
        // untrust button indices and the list it sends to clients.
        return java.util.Collections.unmodifiableMap(trusted);
    }

    /** @return whether the list actually changed */
    public boolean trust(java.util.UUID player, String name) {
        // The owner is never added to the list, a repeat entry is refused, and a null name is
        // stored as an empty string.
        if (player.equals(owner) || trusted.containsKey(player)) return false;
        trusted.put(player, name == null ? "" : name);
        setChanged();
        return true;
    }

    public boolean untrust(java.util.UUID player) {
        if (trusted.remove(player) == null) return false;
        setChanged();
        return true;
    }

    /** Draws the energy cost of the given operations; false when not enough is stored. */
    public boolean drawOperations(int operations) {
        return energy.drawOperations(operations);
    }

    @Override
    public void setPlacer(@Nullable java.util.UUID placer, String name) {
        super.setPlacer(placer, name);
        // Only the first recorded placer becomes owner, so an owner restored from the item's
        // memory component is kept.
        if (owner == null && placer != null) {
            owner = placer;
            ownerName = name == null ? "" : name;
        }
    }

    @Nullable
    public StorageSource storageSource() {
        // Returns null on the client or after removal. On first use it creates and persists a
        // storage id, then mounts it at this position under the core slot. A refused mount leaves
        // storage null, so every later call tries again. The capacity supplier reads
        // values.storage() on each call, so chip swaps take effect without remounting.
        if (!(level instanceof ServerLevel server) || isRemoved()) return null;
        if (storage == null) {
            if (storageId == null) {
                storageId = java.util.UUID.randomUUID();
                setChanged();
            }
            DriveStorages.Mount mount = new DriveStorages.Mount(server.dimension(), worldPosition, DriveStorages.CORE_SLOT);
            if (!DriveStorages.mount(server.getServer(), storageId, mount)) {
                storageDuplicate = true;
                return null;
            }
            storage = new DriveSource(DriveStorages.get(server.getServer(), storageId), () -> values.storage(), SourceKind.CORE, () -> {});
            storageDuplicate = false;
        }
        return storage;
    }

    @Nullable
    public java.util.UUID storageId() {
        return storageId;
    }

    public boolean storageDuplicate() {
        return storageDuplicate;
    }

    @Override
    public boolean holdsMount(java.util.UUID id, int slot) {
        // True only while this core's storage is actually mounted under the core slot with the
        // given id.
        return slot == DriveStorages.CORE_SLOT && id.equals(storageId) && storage != null;
    }

    /**
     * Clears storage even when no unmount was sent, so the next storageSource call mounts afresh.
     */
    private void unmountStorage() {
        if (storage != null && storageId != null && level != null) {
            DriveStorages.unmount(storageId, new DriveStorages.Mount(level.dimension(), worldPosition, DriveStorages.CORE_SLOT));
        }
        storage = null;
        storageDuplicate = false;
    }

    @Override
    public void onLoad() {
        values = CoreChips.of(chips.getStackInSlot(LOGIC_SLOT), chips.getStackInSlot(MEMORY_SLOT));
        // The registry access needed to read crafting memory is only available once a level is
        // set, so memory taken from the item component earlier is applied here.
        if (pendingMemory != null && level != null) {
            crafting.readMemory(pendingMemory, level.registryAccess());
            pendingMemory = null;
        }
        super.onLoad();
    }

    @Override
    public void onChunkUnloaded() {
        unmountStorage();
        super.onChunkUnloaded();
    }

    @Override
    public void setRemoved() {
        unmountStorage();
        super.setRemoved();
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.foundrylogistics.core");
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        return new CoreMenu(id, inventory, this);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.put("Items", chips.serializeNBT(registries));
        tag.putInt("Energy", energy.stored);
        writeMemory(tag);
        crafting.writeMemory(tag, registries);
        crafting.writeJobs(tag, registries);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        if (tag.contains("Items", Tag.TAG_COMPOUND)) chips.deserializeNBT(registries, tag.getCompound("Items"));
        // A missing or negative saved value loads as 0.
        energy.stored = Math.max(0, tag.getInt("Energy"));
        readMemory(tag);
        crafting.readMemory(tag, registries);
        crafting.readJobs(tag, registries);
    }

    /**
     * Shared by block saving and the item memory component; removeComponentsFromTag strips these
     * keys again.
     */
    private void writeMemory(CompoundTag tag) {
        if (owner != null) tag.putUUID("Owner", owner);
        if (!ownerName.isEmpty()) tag.putString("OwnerName", ownerName);
        tag.putString("Access", isPublic ? "public" : "private");
        ListTag list = new ListTag();
        trusted.forEach((id, name) -> {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("Id", id);
            entry.putString("Name", name);
            list.add(entry);
        });
        tag.put("Trusted", list);
        if (storageId != null) tag.putUUID("StorageId", storageId);
    }

    private void readMemory(CompoundTag tag) {
        owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        ownerName = tag.getString("OwnerName");
        isPublic = "public".equals(tag.getString("Access"));
        java.util.UUID loaded = tag.hasUUID("StorageId") ? tag.getUUID("StorageId") : null;
        // Only a real change of storage id, including one to null, drops the current mount and
        // marks the network's storage dirty; reloading the same id keeps the existing mount.
        if ((loaded != null && !loaded.equals(storageId)) || (loaded == null && storageId != null)) {
            unmountStorage();
            storageId = loaded;
            LogisticsNet current = net();
            if (current != null) current.storageDirty = true;
        }
        trusted.clear();
        for (Tag element : tag.getList("Trusted", Tag.TAG_COMPOUND)) {
            CompoundTag entry = (CompoundTag) element;
            // Entries without an Id are skipped; an absent Name reads as an empty string.
            if (entry.hasUUID("Id")) trusted.put(entry.getUUID("Id"), entry.getString("Name"));
        }
    }

    @Override
    protected void applyImplicitComponents(BlockEntity.DataComponentInput input) {
        super.applyImplicitComponents(input);
        CustomData memory = input.get(ModDataComponents.CORE_MEMORY.get());
        if (memory != null) {
            // A copy of the component's tag is read, and the crafting part is deferred to onLoad
            // when no level exists yet.
            CompoundTag tag = memory.copyTag();
            readMemory(tag);
            if (level != null) crafting.readMemory(tag, level.registryAccess());
            else pendingMemory = tag;
        }
    }

    @Override
    protected void collectImplicitComponents(DataComponentMap.Builder components) {
        super.collectImplicitComponents(components);
        CompoundTag tag = new CompoundTag();
        writeMemory(tag);
        if (level != null) crafting.writeMemory(tag, level.registryAccess());
        components.set(ModDataComponents.CORE_MEMORY.get(), CustomData.of(tag));
    }

    @Override
    public void removeComponentsFromTag(CompoundTag tag) {
        // Removes the keys that also live in the core memory component, so the same data is not
        // kept twice in an item's stored block entity tag.
        super.removeComponentsFromTag(tag);
        tag.remove("Owner");
        tag.remove("OwnerName");
        tag.remove("Access");
        tag.remove("Trusted");
        tag.remove("StorageId");
        tag.remove("Patterns");
        tag.remove("NextPatternId");
        tag.remove("Keep");
    }

    /**
     * Receive-only buffer: extraction always yields 0, and the core spends energy only through
     * draw.
     */
    private final class CoreEnergy implements IEnergyStorage {
        private int stored;

        @Override
        public int receiveEnergy(int incoming, boolean simulate) {
            int space = Math.max(0, getMaxEnergyStored() - stored);
            // Acceptance is limited by the offer, the configured per-call maximum and the free
            // space; a negative offer gives 0. Example: capacity 10000, stored 9900, offer 500,
            // maximum 1000 gives 100.
            int accepted = Math.max(0, Math.min(Math.min(incoming, Config.MAX_RECEIVE_FE.get()), space));
            if (!simulate && accepted > 0) {
                stored += accepted;
                setChanged();
            }
            return accepted;
        }

        @Override
        public int extractEnergy(int amount, boolean simulate) {
            return 0;
        }

        @Override
        public int getEnergyStored() {
            // Caps the reported value in case the configured capacity is now lower than what is
            // stored.
            return Math.min(stored, getMaxEnergyStored());
        }

        @Override
        public int getMaxEnergyStored() {
            return Config.CORE_BUFFER_FE.get();
        }

        @Override
        public boolean canExtract() {
            return false;
        }

        @Override
        public boolean canReceive() {
            return true;
        }

        /** The per-tick base draw; fails atomically like an operation draw. */
        boolean drawBase(int amount) {
            return draw(amount);
        }

        /** Draws the configured cost per operation; fails without spending when storage runs short. */
        boolean drawOperations(int operations) {
            return draw((long) operations * Config.PER_OPERATION_FE.get());
        }

        private boolean draw(long cost) {
            // With power disabled, or a cost of zero or less, every draw succeeds and nothing is
            // spent. Otherwise stored is first clamped to capacity, and a draw either takes the
            // whole cost or takes nothing.
            if (!Config.POWER_ENABLED.get() || cost <= 0) return true;
            stored = Math.min(stored, getMaxEnergyStored());
            if (stored < cost) return false;
            stored -= (int) cost;
            setChanged();
            return true;
        }
    }

    /**
     * Two slots, each holding up to 4 items; slot 0 accepts logic chips, slot 1 memory chips, and
     * any other index nothing. The client menu builds its own empty instance, which the slot sync
     * then fills.
     */
    public static class ChipHandler extends ItemStackHandler {
        public ChipHandler() {
            super(2);
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return slot == LOGIC_SLOT ? Chips.isLogic(stack) : slot == MEMORY_SLOT && Chips.isMemory(stack);
        }

        @Override
        public int getSlotLimit(int slot) {
            return 4;
        }
    }
}
