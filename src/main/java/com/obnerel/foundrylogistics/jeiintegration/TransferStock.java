package com.obnerel.foundrylogistics.jeiintegration;

import com.obnerel.foundrylogistics.client.ClientStock;
import com.obnerel.foundrylogistics.network.StockSyncPayload;
import com.obnerel.foundrylogistics.storage.ItemKey;
import com.obnerel.foundrylogistics.terminal.GridTransfer;
import com.obnerel.foundrylogistics.terminal.TerminalMenu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Per-variant stock of the current transfer, so that one ctrl-click cannot promise the same item
 * twice.
 * <p>
 * Availability counts the synced logistics stock, the player inventory and, while the crafting
 * grid is open, the grid itself.
 * <p>
 * A recipe slot often accepts several items ("any planks"), so checks run over the whole accepted
 * set, variant by variant.
 */
final class TransferStock {
    /**
     * The cache is static and shared by all calls. It is keyed by window id, sync version and game
     * tick.
     */
    private static int cachedWindow = -1;
    private static int cachedVersion = -1;
    private static long cachedTick = -1L;
    @Nullable
    private static TransferStock cached;

    private final Map<Item, List<ItemKey>> byItem = new HashMap<>();
    private final Map<ItemKey, Long> counts = new HashMap<>();
    /** Craftable variants per base item, for the "nothing stocked, planner can" path. */
    private final Map<Item, List<ItemKey>> craftable = new HashMap<>();

    private TransferStock() {}

    /**
     * The stock for this window, rebuilt at most once per game tick and stock sync version.
     * Every call gets its own copy, so the counts taken by one transfer are its own.
     */
    static TransferStock of(TerminalMenu menu, Player player) {
        long tick = player.level().getGameTime();
        int version = ClientStock.version();
        // All three must match. A new tick, a new sync or another window rebuilds the stock.
        if (cached != null && cachedWindow == menu.containerId && cachedVersion == version && cachedTick == tick) {
            return cached.copy();
        }
        TransferStock stock = new TransferStock();
        for (StockSyncPayload.Entry entry : ClientStock.entries(menu.containerId)) {
            if (!(entry.key() instanceof ItemKey key)) continue;
            // Entries with no count are not stocked, but they can still be craftable.
            if (entry.count() > 0) stock.add(key, entry.count());
            if (entry.craftable()) {
                stock.craftable.computeIfAbsent(key.item().value(), item -> new ArrayList<>()).add(key);
            }
        }
        // Indices 0 to 35 are the hotbar and main inventory; armor and offhand are not counted.
        for (int i = 0; i < Inventory.INVENTORY_SIZE; i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (!stack.isEmpty()) stock.add(ItemKey.of(stack), stack.getCount());
        }
        // The grid slots (menu slots 36 to 44) count only while the crafting grid is open.
        if (menu.crafting()) {
            for (int i = TerminalMenu.FIRST_GRID_SLOT; i < TerminalMenu.RESULT_SLOT; i++) {
                ItemStack stack = menu.getSlot(i).getItem();
                if (!stack.isEmpty()) stock.add(ItemKey.of(stack), stack.getCount());
            }
        }
        cached = stock;
        cachedWindow = menu.containerId;
        cachedVersion = version;
        cachedTick = tick;
        return stock.copy();
    }

    /** A copy for one transfer, so its takes don't change the cached counts. */
    private TransferStock copy() {
        TransferStock copy = new TransferStock();
        // The variant lists are shared between copies. Only add changes them, and it runs only
        // while building.
        copy.byItem.putAll(byItem);
        copy.counts.putAll(counts);
        copy.craftable.putAll(craftable);
        return copy;
    }

    private void add(ItemKey key, long amount) {
        Long current = counts.get(key);
        if (current == null) {
            // A key joins its base item's list only on its first add, so each variant is listed
            // once.
            byItem.computeIfAbsent(key.item().value(), item -> new ArrayList<>()).add(key);
            counts.put(key, amount);
        } else {
            // Counts add up across sources. For example, 10 in the logistics stock plus 3 in the
            // inventory gives 13.
            counts.put(key, current + amount);
        }
    }

    /** Takes one from the first accepted variant present in stock; false if none is. */
    boolean take(List<ItemStack> accepted) {
        // Accepted order decides: the first accepted stack with a stocked match wins.
        for (ItemStack acceptedStack : accepted) {
            List<ItemKey> variants = byItem.get(acceptedStack.getItem());
            if (variants == null) continue;
            for (ItemKey key : variants) {
                long count = counts.getOrDefault(key, 0L);
                if (count > 0 && GridTransfer.matches(acceptedStack, key)) {
                    // One per slot, since every accepted stack was cut to a count of one.
                    counts.put(key, count - 1);
                    return true;
                }
            }
        }
        return false;
    }

    /** A craftable variant accepted by the slot, or null if the planner could not make it either. */
    @Nullable
    ItemKey craftable(List<ItemStack> accepted) {
        for (ItemStack acceptedStack : accepted) {
            List<ItemKey> variants = craftable.get(acceptedStack.getItem());
            if (variants == null) continue;
            for (ItemKey key : variants) {
                // Nothing is used up here, so several slots can name the same craftable variant.
                if (GridTransfer.matches(acceptedStack, key)) return key;
            }
        }
        return null;
    }
}
