package com.obnerel.foundrylogistics.storage;

import com.obnerel.foundrylogistics.net.LogisticsNet;
import com.obnerel.foundrylogistics.net.NetworkNode;
import com.obnerel.foundrylogistics.net.NodeBlockEntity;
import com.obnerel.foundrylogistics.registry.ModBlockEntities;
import com.obnerel.foundrylogistics.registry.ModDataComponents;
import com.obnerel.foundrylogistics.registry.ModItems;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.ItemStackHandler;

import org.jetbrains.annotations.Nullable;

/**
 * A drive bay. Drives are loaded through this block's menu; each loaded drive joins the network as its own {@link DriveSource}.
 */
public class DriveBayBlockEntity extends NodeBlockEntity implements MenuProvider, StorageProvider, DriveStorages.Holder {
  public static final int SLOTS = 8;
  /**
   * Synced per slot: fill permille and lamp state.
   */
  public static final int DATA_COUNT = SLOTS * 2;

  public static final byte LAMP_NONE = 0;
  public static final byte LAMP_EMPTY = 1;
  public static final byte LAMP_USED = 2;
  public static final byte LAMP_FULL = 3;
  /**
   * This drive is already mounted in another bay.
   */
  public static final byte LAMP_DUPLICATE = 4;

  /**
   * Fill permille from which the lamp warns.
   */
  public static final int FULL_PERMILLE = 950;

  /**
   * Every slot edit, including menu clicks and automation, goes through slotChanged.
   */
  private final DriveSlots drives = new DriveSlots() {
    @Override
    protected void onContentsChanged(int slot) {
      DriveBayBlockEntity.this.slotChanged(slot);
    }
  };

  /**
   * The stack last seen per slot, compared by identity to detect removal and swaps.
   */
  private final ItemStack[] last = new ItemStack[SLOTS];
  private final DriveSource[] mounted = new DriveSource[SLOTS];
  private final UUID[] mountedId = new UUID[SLOTS];
  private final boolean[] duplicate = new boolean[SLOTS];
  /**
   * Per-slot lamp codes, shared with clients via the update packet.
   */
  private byte[] lamps = new byte[SLOTS];

  private final ContainerData data = new ContainerData() {
    @Override
    public int get(int index) {
      // Indices 0 to 7 are fill permille per slot, and 8 to 15 are lamp codes. For example, index
      // 10 is the lamp of slot 2.
      if (index < SLOTS) return mounted[index] == null ? 0 : mounted[index].permille();
      return index < DATA_COUNT ? lamps[index - SLOTS] : 0;
    }

    // Clients cannot write these values; they are derived on the server.
    @Override
    public void set(int index, int value) {
    }

    @Override
    public int getCount() {
      return DATA_COUNT;
    }
  };

  public DriveBayBlockEntity(BlockPos pos, BlockState state) {
    super(ModBlockEntities.DRIVE_BAY.get(), pos, state);
    // Starting from EMPTY keeps the identity check in slotChanged free of nulls.
    Arrays.fill(last, ItemStack.EMPTY);
  }

  @Override
  public NetworkNode.NodeKind kind() {
    return NetworkNode.NodeKind.BAY;
  }

  public ItemStackHandler drives() {
    return drives;
  }

  public ContainerData data() {
    return data;
  }

  public byte lamp(int slot) {
    return lamps[slot];
  }

  /**
   * The drive source mounted in the slot, or null.
   */
  @Nullable
  public DriveSource source(int slot) {
    return mounted[slot];
  }

  public boolean isDuplicate(int slot) {
    return duplicate[slot];
  }

  /**
   * Number of mounted drives.
   */
  public int mountedCount() {
    int count = 0;
    for (DriveSource source : mounted) if (source != null) count++;
    return count;
  }

  @Override
  public void collectSources(List<StorageSource> out) {
    for (DriveSource source : mounted) if (source != null) out.add(source);
  }

  @Override
  public boolean holdsMount(UUID id, int slot) {
    // True only if this exact slot holds a live mount of that drive id.
    return slot >= 0 && slot < SLOTS && id.equals(mountedId[slot]) && mounted[slot] != null;
  }

  /**
   * A slot changed: the departing drive keeps its usage, the arriving one is mounted.
   */
  private void slotChanged(int slot) {
    setChanged();
    // Clients only mark the block changed; mounting is server-only.
    if (!(level instanceof ServerLevel server)) return;
    ItemStack now = drives.getStackInSlot(slot);
    ItemStack before = last[slot];
    // This compares by identity, so a swapped-in stack remounts, but an edit to the same stack
    // object does not.
    if (before != now) {
      // Stamp before unmounting, because stamping reads the slot's mounted source.
      if (!before.isEmpty()) stamp(before, slot);
      unmount(slot);
      last[slot] = now;
      if (!now.isEmpty()) mount(server, slot);
      storageChanged();
    }
    updateLamps();
  }

  private void mount(ServerLevel server, int slot) {
    ItemStack stack = drives.getStackInSlot(slot);
    // A drive with no chips is never mounted and gets no id.
    if (stack.isEmpty() || DriveItem.chipCount(stack) == 0) return; // blank drives hold nothing
    UUID id = DriveItem.id(stack);
    if (id == null) {
      // The first mount assigns a random id and writes it into the item, so it follows the drive
      // between bays.
      id = UUID.randomUUID();
      stack.set(ModDataComponents.DRIVE_ID.get(), id);
      setChanged();
    }
    DriveStorages.Mount mount = new DriveStorages.Mount(server.dimension(), worldPosition, slot);
    // Mounting fails when the id is already held by another mount. The drive then stays in the
    // slot but adds no source.
    if (DriveStorages.mount(server.getServer(), id, mount)) {
      // Capacity is read once at mount time; the slot must be remounted to pick up a change.
      long capacity = DriveItem.capacity(stack);
      mounted[slot] = new DriveSource(DriveStorages.get(server.getServer(), id), () -> capacity, SourceKind.DRIVE, () -> contentsChanged(slot));
      mountedId[slot] = id;
      duplicate[slot] = false;
    } else {
      duplicate[slot] = true; // mounted in another bay - loaded here, invisible
    }
  }

  private void unmount(int slot) {
    // Only an existing mount is released; the slot fields are cleared in every case.
    if (mountedId[slot] != null && level != null) {
      DriveStorages.unmount(mountedId[slot], new DriveStorages.Mount(level.dimension(), worldPosition, slot));
    }
    mounted[slot] = null;
    mountedId[slot] = null;
    duplicate[slot] = false;
  }

  private void unmountAll() {
    for (int slot = 0; slot < SLOTS; slot++) unmount(slot);
  }

  /**
   * The cached storage total is stale whenever mounts change.
   */
  private void storageChanged() {
    LogisticsNet net = net();
    if (net != null) net.storageDirty = true;
  }

  /**
   * Items moved in or out of a mounted drive: re-sample the lamp.
   */
  private void contentsChanged(int slot) {
    updateLamps();
  }

  /**
   * Record a drive's usage into its item before it is handed out. Does nothing if the slot has no mounted source.
   */
  public void stampUsage(int slot) {
    ItemStack stack = drives.getStackInSlot(slot);
    if (!stack.isEmpty()) stamp(stack, slot);
  }

  private void stamp(ItemStack stack, int slot) {
    DriveSource source = mounted[slot];
    // Only drive items receive the usage component.
    if (source != null && stack.is(ModItems.DRIVE.get())) {
      stack.set(ModDataComponents.DRIVE_USAGE.get(), new DriveUsage(source.used(), source.capacity(), source.types()));
    }
  }

  /**
   * Re-derive the lamp codes; push to clients only when something visible changed.
   */
  private void updateLamps() {
    byte[] next = new byte[SLOTS];
    for (int slot = 0; slot < SLOTS; slot++) next[slot] = lampCode(slot);
    // Only a visible change sends a block update, so every item movement does not trigger a
    // packet.
    if (!Arrays.equals(next, lamps)) {
      lamps = next;
      if (level != null && !level.isClientSide) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
    }
  }

  private byte lampCode(int slot) {
    // A duplicate lamp overrides all fill states.
    if (duplicate[slot]) return LAMP_DUPLICATE;
    DriveSource source = mounted[slot];
    if (source == null) return LAMP_NONE;
    if (source.used() <= 0) return LAMP_EMPTY;
    // The lamp shows full from 950 permille, which is 95% of capacity.
    return source.permille() >= FULL_PERMILLE ? LAMP_FULL : LAMP_USED;
  }

  // ---------- Client sync: lamps travel with the chunk and with updates ----------

  @Override
  public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
    CompoundTag tag = new CompoundTag();
    // A clone keeps the tag from sharing the live lamp array.
    tag.putByteArray("Lamps", lamps.clone());
    return tag;
  }

  @Nullable
  @Override
  public Packet<ClientGamePacketListener> getUpdatePacket() {
    return ClientboundBlockEntityDataPacket.create(this);
  }

  @Override
  public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
    readLamps(tag);
  }

  @Override
  public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket packet, HolderLookup.Provider registries) {
    readLamps(packet.getTag());
  }

  private void readLamps(CompoundTag tag) {
    byte[] read = tag.getByteArray("Lamps");
    if (read.length == SLOTS) lamps = read; // a stale-length array must not corrupt the lamps
  }

  // ---------- Lifecycle ----------

  /**
   * Rebuild mounts from the loaded items.
   */
  @Override
  public void onLoad() {
    if (level instanceof ServerLevel server) {
      for (int slot = 0; slot < SLOTS; slot++) {
        // Seeding last with the loaded stacks stops the next slotChanged from treating them as new
        // arrivals.
        last[slot] = drives.getStackInSlot(slot);
        // Any earlier mount for this slot is released first, so remounting the same id does not
        // collide with itself.
        unmount(slot);
        mount(server, slot);
      }
      // Lamps are set directly here without sending a block update.
      lamps = new byte[SLOTS];
      for (int slot = 0; slot < SLOTS; slot++) lamps[slot] = lampCode(slot);
    }
    super.onLoad();
  }

  /**
   * Chunk unload releases the drives' mounts.
   */
  @Override
  public void onChunkUnloaded() {
    // Unloading releases the ids so the drives can be mounted elsewhere while this chunk is gone.
    unmountAll();
    super.onChunkUnloaded();
  }

  /**
   * Removal releases all mounts.
   */
  @Override
  public void setRemoved() {
    unmountAll();
    super.setRemoved();
  }

  // ---------- Menu ----------

  @Override
  public Component getDisplayName() {
    return Component.translatable("block.foundrylogistics.drive_bay");
  }

  @Override
  public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
    return new DriveBayMenu(id, inventory, this);
  }

  // ---------- Persistence ----------

  @Override
  protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
    super.saveAdditional(tag, registries);
    tag.put("Items", drives.serializeNBT(registries));
  }

  @Override
  protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
    super.loadAdditional(tag, registries);
    // A tag without items leaves the slots as they were.
    if (tag.contains("Items", Tag.TAG_COMPOUND)) drives.deserializeNBT(registries, tag.getCompound("Items"));
  }

  /**
   * Automation-facing drive slots: drives only, one per slot.
   */
  public static class DriveSlots extends ItemStackHandler {
    public DriveSlots() {
      super(SLOTS);
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
      return isDrive(stack);
    }

    @Override
    public int getSlotLimit(int slot) {
      // One drive per slot, so each slot maps to exactly one mount.
      return 1;
    }

    /**
     * A usable drive: it holds at least one chip.
     */
    public static boolean isDrive(ItemStack stack) {
      return stack.is(ModItems.DRIVE.get()) && DriveItem.chipCount(stack) > 0;
    }
  }
}
