// Stand-in for Minecraft's API: a player's 36 item slots (hotbar 0-8, main 9-35) and selected slot.
package net.minecraft.world.entity.player;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36;

    public final NonNullList<ItemStack> items = NonNullList.withSize(INVENTORY_SIZE, ItemStack.EMPTY);
    /** The selected hotbar slot, 0 to 8. */
    public int selected;
    public final Player player;

    public Inventory(Player player) {
        this.player = player;
    }

    public ItemStack getSelected() {
        return selected >= 0 && selected < 9 ? items.get(selected) : ItemStack.EMPTY;
    }

    /**
     * Moves the stack into the inventory: first onto matching stacks (the selected slot first), then
     * into empty slots. The stack shrinks by what was placed; true when all of it was placed.
     */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) return false;
        int before = stack.getCount();
        mergeInto(selected, stack);
        for (int slot = 0; slot < INVENTORY_SIZE && !stack.isEmpty(); slot++) {
            mergeInto(slot, stack);
        }
        for (int slot = 0; slot < INVENTORY_SIZE && !stack.isEmpty(); slot++) {
            if (items.get(slot).isEmpty()) {
                int moved = Math.min(stack.getCount(), Math.min(stack.getMaxStackSize(), getMaxStackSize()));
                items.set(slot, stack.copyWithCount(moved));
                stack.shrink(moved);
            }
        }
        if (stack.getCount() != before) setChanged();
        return stack.isEmpty();
    }

    private void mergeInto(int slot, ItemStack stack) {
        if (slot < 0 || slot >= INVENTORY_SIZE) return;
        ItemStack present = items.get(slot);
        if (present.isEmpty() || !ItemStack.isSameItemSameComponents(present, stack)) return;
        int room = Math.min(present.getMaxStackSize(), getMaxStackSize()) - present.getCount();
        int moved = Math.min(room, stack.getCount());
        if (moved <= 0) return;
        present.grow(moved);
        stack.shrink(moved);
    }

    /** Adds the stack to the inventory and drops what does not fit at the player's feet. */
    public void placeItemBackInInventory(ItemStack stack) {
        add(stack);
        if (!stack.isEmpty()) {
            player.drop(stack.copy(), false);
            stack.shrink(stack.getCount());
        }
    }

    @Override
    public int getContainerSize() {
        return INVENTORY_SIZE;
    }

    @Override
    public ItemStack getItem(int slot) {
        return slot >= 0 && slot < INVENTORY_SIZE ? items.get(slot) : ItemStack.EMPTY;
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        return ContainerHelper.removeItem(items, slot, amount);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        if (slot >= 0 && slot < INVENTORY_SIZE) items.set(slot, stack);
    }

    @Override
    public void setChanged() {
    }
}
