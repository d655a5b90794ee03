// Stand-in for Minecraft's API: one slot of a menu, over one index of a container.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class Slot {
    private final int slot;
    public final Container container;
    /** The slot's index in its menu, set by addSlot. */
    public int index;
    public final int x;
    public final int y;

    public Slot(Container container, int slot, int x, int y) {
        this.container = container;
        this.slot = slot;
        this.x = x;
        this.y = y;
    }

    public int getContainerSlot() {
        return slot;
    }

    public ItemStack getItem() {
        return container.getItem(slot);
    }

    public boolean hasItem() {
        return !getItem().isEmpty();
    }

    public void set(ItemStack stack) {
        container.setItem(slot, stack);
        setChanged();
    }

    /** A player put the stack here (or emptied the slot). */
    public void setByPlayer(ItemStack stack) {
        set(stack);
    }

    public void setChanged() {
        container.setChanged();
    }

    public boolean mayPlace(ItemStack stack) {
        return true;
    }

    public boolean mayPickup(Player player) {
        return true;
    }

    public boolean isActive() {
        return true;
    }

    public int getMaxStackSize() {
        return container.getMaxStackSize();
    }

    public int getMaxStackSize(ItemStack stack) {
        return Math.min(getMaxStackSize(), stack.getMaxStackSize());
    }

    public ItemStack remove(int amount) {
        return container.removeItem(slot, amount);
    }

    /** The player took the stack out of this slot. */
    public void onTake(Player player, ItemStack stack) {
        setChanged();
    }

    /** Whether the player may both take from and put into this slot. */
    public boolean allowModification(Player player) {
        return mayPickup(player) && mayPlace(getItem());
    }

    /**
     * Takes up to {@code count} items, but no more than {@code limit}; a slot that does not allow
     * modification gives its stack only whole. Returns EMPTY when nothing is taken.
     */
    public ItemStack tryRemove(int count, int limit, Player player) {
        if (!mayPickup(player)) return ItemStack.EMPTY;
        if (!allowModification(player) && limit < getItem().getCount()) return ItemStack.EMPTY;
        ItemStack removed = remove(Math.min(count, limit));
        if (removed.isEmpty()) return ItemStack.EMPTY;
        if (getItem().isEmpty()) setByPlayer(ItemStack.EMPTY);
        return removed;
    }

    /** {@link #tryRemove} followed by {@link #onTake}. */
    public ItemStack safeTake(int count, int limit, Player player) {
        ItemStack removed = tryRemove(count, limit, player);
        if (!removed.isEmpty()) onTake(player, removed);
        return removed;
    }

    /** Puts up to {@code increment} items of the stack into this slot; returns what is left of it. */
    public ItemStack safeInsert(ItemStack stack, int increment) {
        if (stack.isEmpty() || !mayPlace(stack)) return stack;
        ItemStack present = getItem();
        int moved = Math.min(Math.min(increment, stack.getCount()), getMaxStackSize(stack) - present.getCount());
        if (moved <= 0) return stack;
        if (present.isEmpty()) {
            setByPlayer(stack.copyWithCount(moved));
            stack.shrink(moved);
        } else if (ItemStack.isSameItemSameComponents(present, stack)) {
            stack.shrink(moved);
            present.grow(moved);
            setByPlayer(present);
        }
        return stack.isEmpty() ? ItemStack.EMPTY : stack;
    }
}
