// Stand-in for Minecraft's API: taking from a list of stacks, and writing and reading it as an "Items" NBT list.
package net.minecraft.world;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

public final class ContainerHelper {
    /** Takes up to amount from the stack in slot; an emptied slot is cleared. */
    public static ItemStack removeItem(List<ItemStack> items, int slot, int amount) {
        ItemStack stack = slot >= 0 && slot < items.size() ? items.get(slot) : ItemStack.EMPTY;
        if (stack.isEmpty() || amount <= 0) return ItemStack.EMPTY;
        ItemStack taken = stack.copyWithCount(Math.min(amount, stack.getCount()));
        stack.shrink(taken.getCount());
        if (stack.isEmpty()) items.set(slot, ItemStack.EMPTY);
        return taken;
    }

    /** Writes the non-empty stacks with their slot numbers into {@code tag}'s "Items" list. */
    public static CompoundTag saveAllItems(CompoundTag tag, NonNullList<ItemStack> items, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (int slot = 0; slot < items.size(); slot++) {
            ItemStack stack = items.get(slot);
            if (stack.isEmpty()) continue;
            if (stack.save(registries) instanceof CompoundTag entry) {
                entry.putByte("Slot", (byte) slot);
                list.add(entry);
            }
        }
        tag.put("Items", list);
        return tag;
    }

    /** Reads the "Items" list back into the given slots; slots not listed are left as they are. */
    public static void loadAllItems(CompoundTag tag, NonNullList<ItemStack> items, HolderLookup.Provider registries) {
        ListTag list = tag.getList("Items", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            int slot = entry.getByte("Slot") & 255;
            if (slot < items.size()) {
                ItemStack.parse(registries, entry).ifPresent(stack -> items.set(slot, stack));
            }
        }
    }
}
