// Stand-in for Minecraft's API: a menu's slots, data slots and carried stack, with slot clicks and client sync.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

public abstract class AbstractContainerMenu {
    /** The slot id of a click outside the menu's window: the carried stack is thrown. */
    public static final int SLOT_CLICKED_OUTSIDE = -999;

    public final List<Slot> slots = new ArrayList<>();
    private final List<DataSlot> dataSlots = new ArrayList<>();
    public final int containerId;
    private final MenuType<?> menuType;
    private ItemStack carried = ItemStack.EMPTY;
    /** Host-internal: the client-side copy this server menu is mirrored to. */
    private AbstractContainerMenu clientMenu;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        return menuType;
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    protected DataSlot addDataSlot(DataSlot slot) {
        dataSlots.add(slot);
        return slot;
    }

    protected void addDataSlots(ContainerData data) {
        for (int i = 0; i < data.getCount(); i++) {
            addDataSlot(DataSlot.forContainer(data, i));
        }
    }

    public Slot getSlot(int index) {
        return slots.get(index);
    }

    public ItemStack getCarried() {
        return carried;
    }

    public void setCarried(ItemStack stack) {
        carried = stack;
    }

    public abstract ItemStack quickMoveStack(Player player, int index);

    public abstract boolean stillValid(Player player);

    /** Whether the block at the access's position is still {@code block} and within the player's reach. */
    protected static boolean stillValid(ContainerLevelAccess access, Player player, Block block) {
        return access.evaluate((level, pos) -> level.getBlockState(pos).is(block) && player.canInteractWithBlock(pos, 4.0), true);
    }

    public boolean clickMenuButton(Player player, int id) {
        return false;
    }

    public void slotsChanged(Container container) {
    }

    /** The menu closes: a carried stack goes back into the server player's inventory. */
    public void removed(Player player) {
        if (!player.level().isClientSide && !carried.isEmpty()) {
            player.getInventory().placeItemBackInInventory(carried);
            carried = ItemStack.EMPTY;
        }
    }

    /** Sends what changed to the client menu; the server runs it every tick for an open menu. */
    public void broadcastChanges() {
        sendAllDataToRemote();
    }

    /** Host-internal: links this server menu to its client-side copy. */
    public void setClientMenu(AbstractContainerMenu clientMenu) {
        this.clientMenu = clientMenu;
    }

    /** Host-internal: the client-side copy, or null. */
    public AbstractContainerMenu clientMenu() {
        return clientMenu;
    }

    /**
     * Copies slot stacks, the carried stack and data slot values to the client menu where they differ.
     * Data values travel as 16-bit numbers, as over the network.
     */
    public void sendAllDataToRemote() {
        if (clientMenu == null) return;
        for (int i = 0; i < slots.size() && i < clientMenu.slots.size(); i++) {
            ItemStack stack = slots.get(i).getItem();
            Slot remote = clientMenu.slots.get(i);
            if (!same(stack, remote.getItem())) remote.set(stack.copy());
        }
        if (!same(carried, clientMenu.carried)) clientMenu.carried = carried.copy();
        for (int i = 0; i < dataSlots.size() && i < clientMenu.dataSlots.size(); i++) {
            int value = (short) dataSlots.get(i).get();
            DataSlot remote = clientMenu.dataSlots.get(i);
            if (remote.get() != value) remote.set(value);
        }
    }

    private static boolean same(ItemStack a, ItemStack b) {
        if (a.isEmpty() || b.isEmpty()) return a.isEmpty() && b.isEmpty();
        return a.getCount() == b.getCount() && ItemStack.isSameItemSameComponents(a, b);
    }

    /** A click on slot {@code slotId} (or {@link #SLOT_CLICKED_OUTSIDE}) with the given button and kind. */
    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        boolean outside = slotId == SLOT_CLICKED_OUTSIDE;
        if (!outside && (slotId < 0 || slotId >= slots.size())) return;
        switch (clickType) {
            case PICKUP -> {
                if (outside) throwCarried(button, player);
                else pickup(slots.get(slotId), button, player);
            }
            case QUICK_MOVE -> {
                if (outside) return;
                Slot slot = slots.get(slotId);
                if (!slot.mayPickup(player)) return;
                ItemStack moved = quickMoveStack(player, slotId);
                // Repeats while the menu keeps moving the same kind of item out of the slot.
                while (!moved.isEmpty() && ItemStack.isSameItemSameComponents(slot.getItem(), moved)) {
                    moved = quickMoveStack(player, slotId);
                }
            }
            case SWAP -> {
                if (!outside) swap(slots.get(slotId), button, player);
            }
            case THROW -> {
                if (outside || !carried.isEmpty()) return;
                Slot slot = slots.get(slotId);
                int count = button == 0 ? 1 : slot.getItem().getCount();
                ItemStack thrown = slot.safeTake(count, Integer.MAX_VALUE, player);
                if (!thrown.isEmpty()) player.drop(thrown, true);
            }
            case PICKUP_ALL -> {
                if (!outside) pickupAll(button, player);
            }
        }
    }

    private void throwCarried(int button, Player player) {
        if (carried.isEmpty()) return;
        if (button == 0) {
            player.drop(carried, true);
            carried = ItemStack.EMPTY;
        } else {
            player.drop(carried.copyWithCount(1), true);
            carried.shrink(1);
            if (carried.isEmpty()) carried = ItemStack.EMPTY;
        }
    }

    private void pickup(Slot slot, int button, Player player) {
        ItemStack inSlot = slot.getItem();
        if (inSlot.isEmpty()) {
            if (!carried.isEmpty()) {
                carried = slot.safeInsert(carried, button == 0 ? carried.getCount() : 1);
            }
        } else if (slot.mayPickup(player)) {
            if (carried.isEmpty()) {
                int count = button == 0 ? inSlot.getCount() : (inSlot.getCount() + 1) / 2;
                carried = slot.safeTake(count, Integer.MAX_VALUE, player);
            } else if (slot.mayPlace(carried)) {
                if (ItemStack.isSameItemSameComponents(inSlot, carried)) {
                    carried = slot.safeInsert(carried, button == 0 ? carried.getCount() : 1);
                } else if (carried.getCount() <= slot.getMaxStackSize(carried)) {
                    // Different items: the carried stack and the slot's stack change places.
                    ItemStack taken = inSlot;
                    slot.setByPlayer(carried);
                    slot.onTake(player, taken);
                    carried = taken;
                }
            } else if (ItemStack.isSameItemSameComponents(inSlot, carried)) {
                // A take-only slot (a result): its stack joins the carried one when it all fits.
                ItemStack taken = slot.tryRemove(inSlot.getCount(), carried.getMaxStackSize() - carried.getCount(), player);
                if (!taken.isEmpty()) {
                    carried.grow(taken.getCount());
                    slot.onTake(player, taken);
                }
            }
        }
        slot.setChanged();
    }

    private void swap(Slot slot, int hotbarSlot, Player player) {
        if (hotbarSlot < 0 || hotbarSlot >= 9) return;
        Inventory inventory = player.getInventory();
        ItemStack hotbar = inventory.getItem(hotbarSlot);
        ItemStack inSlot = slot.getItem();
        if (hotbar.isEmpty() && inSlot.isEmpty()) return;
        if (hotbar.isEmpty()) {
            if (slot.mayPickup(player)) {
                inventory.setItem(hotbarSlot, inSlot);
                slot.setByPlayer(ItemStack.EMPTY);
                slot.onTake(player, inSlot);
            }
        } else if (inSlot.isEmpty()) {
            if (slot.mayPlace(hotbar)) {
                int max = slot.getMaxStackSize(hotbar);
                if (hotbar.getCount() > max) {
                    slot.setByPlayer(hotbar.copyWithCount(max));
                    hotbar.shrink(max);
                } else {
                    inventory.setItem(hotbarSlot, ItemStack.EMPTY);
                    slot.setByPlayer(hotbar);
                }
            }
        } else if (slot.mayPickup(player) && slot.mayPlace(hotbar)) {
            int max = slot.getMaxStackSize(hotbar);
            if (hotbar.getCount() > max) {
                slot.setByPlayer(hotbar.copyWithCount(max));
                hotbar.shrink(max);
                slot.onTake(player, inSlot);
                if (!inventory.add(inSlot)) player.drop(inSlot, true);
            } else {
                inventory.setItem(hotbarSlot, inSlot);
                slot.setByPlayer(hotbar);
                slot.onTake(player, inSlot);
            }
        }
        inventory.setChanged();
    }

    /** Gathers matching stacks onto the carried stack: part-filled stacks first, then full ones. */
    private void pickupAll(int button, Player player) {
        if (carried.isEmpty()) return;
        int start = button == 0 ? 0 : slots.size() - 1;
        int step = button == 0 ? 1 : -1;
        for (int pass = 0; pass < 2; pass++) {
            for (int i = start; i >= 0 && i < slots.size() && carried.getCount() < carried.getMaxStackSize(); i += step) {
                Slot slot = slots.get(i);
                ItemStack stack = slot.getItem();
                if (stack.isEmpty() || !ItemStack.isSameItemSameComponents(stack, carried) || !slot.mayPickup(player)) continue;
                if (pass == 0 && stack.getCount() >= stack.getMaxStackSize()) continue;
                ItemStack taken = slot.safeTake(stack.getCount(), carried.getMaxStackSize() - carried.getCount(), player);
                carried.grow(taken.getCount());
            }
        }
    }

    /**
     * Moves the stack into slots {@code start} to {@code end - 1} (backwards when {@code reverse}):
     * onto matching stacks first, then into one empty slot. The stack shrinks by what moved; true when
     * anything moved.
     */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        if (stack.getMaxStackSize() > 1) {
            for (int n = 0; n < end - start && !stack.isEmpty(); n++) {
                Slot slot = slots.get(reverse ? end - 1 - n : start + n);
                ItemStack target = slot.getItem();
                if (target.isEmpty() || !ItemStack.isSameItemSameComponents(stack, target) || !slot.mayPlace(stack)) continue;
                int room = slot.getMaxStackSize(target) - target.getCount();
                int count = Math.min(room, stack.getCount());
                if (count > 0) {
                    target.grow(count);
                    stack.shrink(count);
                    slot.setChanged();
                    moved = true;
                }
            }
        }
        for (int n = 0; n < end - start && !stack.isEmpty(); n++) {
            Slot slot = slots.get(reverse ? end - 1 - n : start + n);
            if (slot.getItem().isEmpty() && slot.mayPlace(stack)) {
                int count = Math.min(stack.getCount(), slot.getMaxStackSize(stack));
                slot.setByPlayer(stack.copyWithCount(count));
                stack.shrink(count);
                slot.setChanged();
                moved = true;
                break;
            }
        }
        return moved;
    }
}
