package com.obnerel.foundrylogistics.storage;

import com.obnerel.foundrylogistics.core.CoreBlockEntity;
import com.obnerel.foundrylogistics.net.LogisticsNet;
import com.obnerel.foundrylogistics.net.NetAccess;
import com.obnerel.foundrylogistics.registry.ModBlocks;
import com.obnerel.foundrylogistics.registry.ModMenus;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.SlotItemHandler;

import org.jetbrains.annotations.Nullable;

/**
 * The bay's eight drive slots over the player inventory, with fill and lamp states read through synced data. Drive slots accept only drives with chips; shift-click moves between bay and inventory, stamping a drive's usage as it leaves the bay.
 */
public class DriveBayMenu extends AbstractContainerMenu {
  // Placement of the drive slot grid
  public static final int SLOT_X = 53;
  public static final int SLOT_Y = 19;
  /**
   * Horizontal gap between the two slot columns.
   */
  public static final int COLUMN_GAP = 54;
  public static final int INVENTORY_Y = 104;

  private final ContainerLevelAccess access;
  private final ContainerData data;
  private final BlockPos pos;
  @Nullable
  private final DriveBayBlockEntity bay;

  /**
   * Client side: opened from the bay position sent in the buffer.
   */
  public DriveBayMenu(int id, Inventory inventory, RegistryFriendlyByteBuf buffer) {
    // On the client, slot contents and synced data arrive from the server. With no bay here,
    // access checks pass on this side.
    this(id, inventory, buffer.readBlockPos(), new DriveBayBlockEntity.DriveSlots(), new SimpleContainerData(DriveBayBlockEntity.DATA_COUNT), null);
  }

  /**
   * Server side: backed by the bay itself.
   */
  public DriveBayMenu(int id, Inventory inventory, DriveBayBlockEntity bay) {
    this(id, inventory, bay.getBlockPos(), bay.drives(), bay.data(), bay);
  }

  private DriveBayMenu(int id, Inventory inventory, BlockPos pos, IItemHandler drives, ContainerData data, @Nullable DriveBayBlockEntity bay) {
    super(ModMenus.DRIVE_BAY.get(), id);
    this.pos = pos;
    this.data = data;
    this.bay = bay;
    this.access = ContainerLevelAccess.create(inventory.player.level(), pos);

    for (int slot = 0; slot < DriveBayBlockEntity.SLOTS; slot++) {
      // Menu indices 0 to 7 are drive slots, 8 to 34 are the main inventory, and 35 to 43 are the
      // hotbar.
      addSlot(new SlotItemHandler(drives, slot, slotX(slot), slotY(slot)));
    }
    // Player inventory
    for (int row = 0; row < 3; row++) {
      for (int column = 0; column < 9; column++) {
        // The +9 skips the hotbar, which is inventory indices 0 to 8.
        addSlot(new Slot(inventory, column + row * 9 + 9, 8 + column * 18, INVENTORY_Y + row * 18));
      }
    }
    for (int column = 0; column < 9; column++) {
      addSlot(new Slot(inventory, column, 8 + column * 18, 162));
    }
    addDataSlots(data);
  }

  /**
   * Slot x for the 2x4 grid: even slots in the left column, odd slots in the right.
   */
  public static int slotX(int slot) {
    // For example, slot 3 is in the right column: x is 53 + 54 = 107, and y is 19 + 1 * 18 = 37.
    return SLOT_X + (slot % 2) * COLUMN_GAP;
  }

  /**
   * Slot y for the 2x4 grid.
   */
  public static int slotY(int slot) {
    return SLOT_Y + (slot / 2) * 18;
  }

  public BlockPos pos() {
    return pos;
  }

  public int permille(int slot) {
    return data.get(slot);
  }

  public int lamp(int slot) {
    return data.get(DriveBayBlockEntity.SLOTS + slot);
  }

  @Override
  public boolean stillValid(Player player) {
    if (!stillValid(access, player, ModBlocks.DRIVE_BAY.get())) return false;
    // Only players allowed on the bay's network
    return bay == null || mayUse(player, bay);
  }

  /**
   * Whether the player may use the core of the bay's network. Networks without an active core pass.
   */
  public static boolean mayUse(Player player, DriveBayBlockEntity bay) {
    LogisticsNet net = bay.net();
    CoreBlockEntity core = net == null ? null : net.activeCore();
    // NetAccess is only consulted when the network has an active core.
    return core == null || NetAccess.mayUse(player, core);
  }

  @Override
  public ItemStack quickMoveStack(Player player, int index) {
    Slot slot = slots.get(index);
    if (!slot.hasItem()) return ItemStack.EMPTY;
    // A drive leaving the bay takes its usage with it
    if (index < DriveBayBlockEntity.SLOTS && bay != null) bay.stampUsage(index);
    ItemStack stack = slot.getItem();
    ItemStack copy = stack.copy();
    if (index < DriveBayBlockEntity.SLOTS) {
      if (!moveItemStackTo(stack, DriveBayBlockEntity.SLOTS, slots.size(), true)) return ItemStack.EMPTY;
    } else if (DriveBayBlockEntity.DriveSlots.isDrive(stack)) {
      if (!moveItemStackTo(stack, 0, DriveBayBlockEntity.SLOTS, false)) return ItemStack.EMPTY;
    } else {
      return ItemStack.EMPTY;
    }
    if (stack.isEmpty()) {
      slot.setByPlayer(ItemStack.EMPTY);
    } else {
      slot.setChanged();
    }
    // Returning EMPTY when nothing moved ends the repeated shift-click loop.
    if (stack.getCount() == copy.getCount()) return ItemStack.EMPTY;
    slot.onTake(player, stack);
    return copy;
  }
}
