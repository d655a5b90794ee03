package com.obnerel.foundrylogistics.terminal;

import com.obnerel.foundrylogistics.core.CoreBlockEntity;
import com.obnerel.foundrylogistics.crafting.CraftingManager;
import com.obnerel.foundrylogistics.crafting.Job;
import com.obnerel.foundrylogistics.crafting.Planner;
import com.obnerel.foundrylogistics.crafting.Reason;
import com.obnerel.foundrylogistics.crafting.RecipeSource;
import com.obnerel.foundrylogistics.net.LogisticsNet;
import com.obnerel.foundrylogistics.network.GridTransferPayload;
import com.obnerel.foundrylogistics.storage.ItemKey;
import com.obnerel.foundrylogistics.storage.NetStorage;
import com.obnerel.foundrylogistics.storage.StackKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.Nullable;

/**
 * Fills a crafting terminal's 3x3 grid from the network and the player's inventory. Ingredients
 * that are missing but craftable are requested as crafting jobs and filled in later through a
 * {@link PendingTransfer}.
 */
public final class GridTransfer {

    /**
     * sets is the count per slot, filled the number of grid slots filled from stock, crafting the
     * started jobs with their amounts, missing the keys neither filled nor started.
     */
    public record Outcome(int sets, int filled, Map<ItemKey, Long> crafting, List<ItemKey> missing) {
    }

    /** Minimum ticks between two transfers of the same player. */
    public static final int COOLDOWN_TICKS = 10;
    public static final int REFILL_TICKS = 20;
    /** How long a pending transfer stays armed before it expires. */
    public static final long PENDING_TICKS = 24000;
    /**
     * Game time of each player's last accepted transfer, keyed by UUID. It is only pruned once it
     * holds more than 256 entries.
     */
    private static final Map<UUID, Long> LAST = new HashMap<>();

    private GridTransfer() {
    }

    /** Server side of a grid transfer request: fill the open crafting terminal's grid. */
    public static void handle(GridTransferPayload payload, IPayloadContext context) {
        // Only a living server player may move items. Client and spectator requests are ignored.
        if (!(context.player() instanceof ServerPlayer player) || player.isSpectator()) {
            return;
        }
        // The packet must target the menu the player has open right now, and that menu must be a
        // crafting terminal still in reach. A stale window id is dropped.
        if (!(player.containerMenu instanceof TerminalMenu menu)
                || menu.containerId != payload.windowId()
                || !menu.crafting()
                || !menu.stillValid(player)) {
            return;
        }
        long now = player.level().getGameTime();
        Long last = LAST.get(player.getUUID());
        // With last 100, a request at 105 is refused and one at 110 passes. A negative difference
        // never blocks, so a game time lower than the stored one cannot lock the player out.
        if (last != null && now - last >= 0 && now - last < COOLDOWN_TICKS) {
            return;
        }
        LAST.put(player.getUUID(), now);
        // Entries older than the cooldown can no longer block anyone, so removing them changes no
        // outcome.
        if (LAST.size() > 256) { // hygiene: forget players who have been quiet for a while
            LAST.entrySet().removeIf(entry -> now - entry.getValue() > COOLDOWN_TICKS);
        }
        transfer(player, menu, payload.slots(), payload.max());
    }

    /** Whether {@code candidate} may fill a slot with {@code key}, using the planner's ignored components. */
    public static boolean matches(ItemStack candidate, ItemKey key) {
        return matches(candidate, key, Planner.ignoredComponents());
    }

    /**
     * Whether {@code candidate} may fill a slot with {@code key}: it must be the same item, and
     * either carry no components and be accepted by {@link Planner#produces}, or carry exactly
     * the key's components.
     */
    public static boolean matches(ItemStack candidate, ItemKey key, Set<ResourceLocation> ignored) {
        // An empty candidate or a different item never matches.
        if (candidate.isEmpty() || candidate.getItem() != key.item().value()) {
            return false;
        }
        // A candidate with no components stands for the plain item, and the planner decides which
        // variants count for it. A candidate with components needs exactly that patch.
        return candidate.isComponentsPatchEmpty()
                ? Planner.produces(candidate, key, ignored)
                : candidate.getComponentsPatch().equals(key.patch());
    }

    /**
     * Tie-break between two candidate keys for a slot: more stock wins; on equal stock the key
     * with fewer components wins, then the one with the smaller string form, so the choice does
     * not depend on iteration order.
     */
    static boolean better(ItemKey key, long have, @Nullable ItemKey best, long bestHave) {
        // A first candidate always beats null. Otherwise stock 5 beats stock 3, and only equal
        // stock falls through to the later rules.
        if (best == null || have != bestHave) {
            return best == null || have > bestHave;
        }
        if (key.patch().size() != best.patch().size()) {
            return key.patch().size() < best.patch().size();
        }
        return key.toString().compareTo(best.toString()) < 0;
    }

    /** The packet's 9 lists, defensively copied: at most 64 non-empty entries per slot, count-1 stacks. */
    static List<List<ItemStack>> clean(List<List<ItemStack>> slots) {
        // Always returns exactly 9 lists. A null packet list, a short list, null entries and empty
        // stacks all just yield empty slots. The cap of 64 bounds the work per request.
        List<List<ItemStack>> out = new ArrayList<>(9);
        for (int slot = 0; slot < 9; slot++) {
            List<ItemStack> list = new ArrayList<>();
            if (slots != null && slot < slots.size() && slots.get(slot) != null) {
                for (ItemStack s : slots.get(slot)) {
                    if (s != null && !s.isEmpty() && list.size() < 64) {
                        // Count-1 copies, so the packet's stacks are never shared or changed.
                        list.add(s.copyWithCount(1));
                    }
                }
            }
            out.add(list);
        }
        return out;
    }

    @Nullable
    public static Outcome transfer(Player player, TerminalMenu menu, List<List<ItemStack>> wish, boolean max) {
        TerminalBlockEntity terminal = menu.terminal();
        // Only the server moves items; on the client this returns null.
        if (terminal == null || !menu.crafting() || player.level().isClientSide) {
            return null;
        }
        List<List<ItemStack>> slots = clean(wish);
        SimpleContainer grid = menu.craftGrid();
        ItemKey[] chosen = new ItemKey[9];
        int sets;
        int filled = 0;
        // Opening checks access, power, whether the core is online and whether it is busy.
        TerminalActions.Context context = TerminalActions.open(player, menu);
        try {
            // Every early return still passes through the finally below, which closes the context.
            if (context.result() != TerminalActions.Result.OK) {
                String why = switch (context.result()) {
                    case NO_ACCESS -> "no_access";
                    case NO_POWER -> "no_power";
                    case OFFLINE -> "offline";
                    case BUSY -> "busy";
                    default -> null; // OK cannot reach the branch; be explicit about it
                };
                if (why != null) {
                    say(player, why);
                }
                return null;
            }
            // Drop any pending transfer before the grid is refilled.
            terminal.setTransfer(null);
            // Return the grid's contents to the network, or to the player where it can't take them.
            clearGrid(player, context, grid);
            // Built after clearGrid, so items just returned to the network count as stock.
            Pool pool = pool(player, context.storage(), slots);
            // Largest number of sets (up to 64 with max) that every used slot can supply.
            int limit = max ? 64 : 1;
            sets = 1;
            ItemKey[] best = null;
            // Tries from the top down, so the first complete assignment holds the most sets. With
            // max and 20 of a single-slot ingredient in stock, it tries 64 down to 20 and keeps
            // 20. A variant whose stack size is 16 caps sets at 16.
            for (int s = limit; s >= 1; s--) {
                ItemKey[] keys = pool.assign(slots, s);
                if (complete(slots, keys)) {
                    best = keys;
                    sets = s;
                    break;
                }
            }
            // Not even one full set: fill what can be filled; the empty slots may be crafted below.
            if (best == null) {
                // Partial fill at one set. sets stays 1, and empty slots may still get crafting
                // jobs below.
                best = pool.assign(slots, 1);
            }
            for (int slot = 0; slot < 9; slot++) {
                if (best[slot] != null) {
                    // Can return fewer than sets. The grid then holds what was actually taken, and
                    // the pending transfer records that count.
                    int got = take(player, context, best[slot], sets);
                    if (got > 0) {
                        ItemStack stack = best[slot].toStack(got);
                        grid.setItem(slot, stack);
                        chosen[slot] = best[slot];
                        filled++;
                    }
                }
            }
        } finally {
            context.close();
        }
        // Runs after the context is closed: crafting requests go to the core directly.
        CoreBlockEntity core = menu.core();
        LogisticsNet net = core == null ? null : core.net();
        List<RecipeSource> sources = core == null ? List.of() : core.crafting().sources(net);
        Map<ItemKey, Long> wanted = new LinkedHashMap<>();
        ItemKey[] waitFor = new ItemKey[9];
        List<ItemKey> missing = new ArrayList<>();
        for (int slot = 0; slot < 9; slot++) {
            // Slots that asked for something but got nothing from stock.
            if (!slots.get(slot).isEmpty() && chosen[slot] == null) {
                ItemKey craft = null; // first listed variant of the slot that can be crafted
                for (ItemStack c : slots.get(slot)) {
                    ItemKey key = ItemKey.of(c);
                    if (Planner.craftable(sources, key)) {
                        craft = key;
                        break;
                    }
                }
                if (craft == null) {
                    // If no listed variant can be crafted, the first listed variant is reported as
                    // missing.
                    missing.add(ItemKey.of(slots.get(slot).getFirst()));
                    continue;
                }
                waitFor[slot] = craft;
                // Slots wanting the same key share one request. Two slots at 8 sets request 16.
                wanted.merge(craft, (long) sets, Long::sum);
            }
        }
        Map<ItemKey, Long> started = new LinkedHashMap<>();
        if (!wanted.isEmpty() && net != null) {
            for (var e : wanted.entrySet()) {
                CraftingManager.Request r = core.crafting().request(net, e.getKey(), e.getValue(),
                        core.chipValues(), player.getUUID(), "player", player.level().getGameTime());
                if (r.job() != null) {
                    started.put(e.getKey(), e.getValue());
                } else {
                    Reason why = r.plan().reason();
                    say(player, "not_started", why == null ? Component.empty() : why.text(name(e.getKey())));
                    missing.add(e.getKey());
                }
            }
            if (!started.isEmpty()) {
                menu.forceJobs();
            }
        }
        boolean waiting = false;
        // Expires PENDING_TICKS after arming. At game time 1000 that is 25000.
        PendingTransfer pending = new PendingTransfer(player.level().getGameTime() + PENDING_TICKS,
                player.getUUID());
        for (int slot = 0; slot < 9; slot++) {
            if (chosen[slot] != null) {
                // Slots filled now are recorded with their actual count and as finished, so
                // sameRecipe can check them exactly.
                pending.set(slot, chosen[slot], grid.getItem(slot).getCount(), false);
            } else if (waitFor[slot] != null && started.containsKey(waitFor[slot])) {
                pending.set(slot, waitFor[slot], sets, true);
                waiting = true;
            }
        }
        // The pending transfer is kept only if at least one slot waits for crafting.
        terminal.setTransfer(waiting ? pending : null);
        // A started craft is reported ahead of missing items; only one message is shown.
        if (!started.isEmpty()) {
            say(player, "transfer_crafting", names(started.keySet()));
        } else if (!missing.isEmpty()) {
            say(player, "transfer_missing", names(missing));
        }
        menu.updateResult();
        return new Outcome(sets, filled, started, missing);
    }

    /**
     * True when every slot that asked for something got a key.
     */
    private static boolean complete(List<List<ItemStack>> slots, ItemKey[] keys) {
        for (int slot = 0; slot < 9; slot++) {
            if (!slots.get(slot).isEmpty() && keys[slot] == null) {
                return false;
            }
        }
        return true;
    }

    private static void clearGrid(Player player, TerminalActions.Context context, SimpleContainer grid) {
        for (int slot = 0; slot < 9; slot++) {
            ItemStack stack = grid.getItem(slot);
            if (!stack.isEmpty()) {
                ItemStack rest = stack.copy();
                // Without an operation from the core the whole stack goes back to the player, not
                // to the network.
                if (context.core().drawOperations(1)) {
                    rest = context.storage().insert(rest, false);
                }
                grid.setItem(slot, ItemStack.EMPTY); // before the player inventory: no dupe window
                if (!rest.isEmpty()) {
                    player.getInventory().add(rest);
                    TerminalActions.giveBack(player, rest);
                }
            }
        }
    }

    /** Network first, then the player's main inventory. */
    private static int take(Player player, TerminalActions.Context context, ItemKey key, int count) {
        int got = 0;
        long inNet = context.storage().amount(key);
        if (inNet > 0 && context.core().drawOperations(1)) {
            got += context.storage().extract(key, (int) Math.min(count, inNet), false).getCount();
        }
        Inventory inventory = player.getInventory();
        ItemStack probe = key.toStack(1);
        // Slots 0 to 35 are the hotbar and main inventory; armor and offhand are never touched.
        for (int slot = 0; slot < Inventory.INVENTORY_SIZE && got < count; slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (ItemStack.isSameItemSameComponents(stack, probe)) { // exact variant only
                int part = Math.min(count - got, stack.getCount());
                stack.shrink(part);
                got += part;
            }
        }
        if (got > 0) {
            // Stacks were shrunk in place, so the inventory is marked changed explicitly.
            inventory.setChanged();
        }
        return got;
    }

    /** Stock of every variant of the requested items, in the network and the player's main inventory. */
    private static Pool pool(Player player, NetStorage storage, List<List<ItemStack>> slots) {
        // Collected by item, not by variant, so every variant of a listed item enters the pool.
        Set<Item> items = new HashSet<>();
        for (List<ItemStack> list : slots) {
            for (ItemStack stack : list) {
                items.add(stack.getItem());
            }
        }
        Pool pool = new Pool();
        if (items.isEmpty()) {
            return pool;
        }
        storage.stock().forEach((key, count) -> {
            if (count > 0 && key instanceof ItemKey item && items.contains(item.item().value())) {
                pool.add(item, count);
            }
        });
        Inventory inventory = player.getInventory();
        for (int slot = 0; slot < Inventory.INVENTORY_SIZE; slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (!stack.isEmpty() && items.contains(stack.getItem())) {
                // A variant held both in the network and the inventory adds up to one amount in
                // Pool.add.
                pool.add(ItemKey.of(stack), stack.getCount());
            }
        }
        return pool;
    }

    /** The variants available to a transfer and how many of each: the network plus the inventory. */
    private static final class Pool {
        private final Map<ItemKey, Long> amounts = new HashMap<>();
        private final Map<Item, List<ItemKey>> byItem = new HashMap<>(); // variants per item, in insertion order

        /**
         * Counts are positive, so the merge result equals count only when the key is new. Each
         * variant is listed once per item.
         */
        void add(ItemKey key, long count) {
            if (amounts.merge(key, count, Long::sum) == count) {
                byItem.computeIfAbsent(key.item().value(), i -> new ArrayList<>()).add(key);
            }
        }

        /** Best variant per slot for one uniform number of sets; failing slots stay null. */
        ItemKey[] assign(List<List<ItemStack>> slots, int sets) {
            // A working copy, so each slot's choice reduces what later slots see. With 10 iron and
            // 8 sets, the first iron slot takes 8 and a second sees 2 and stays null.
            Map<ItemKey, Long> left = new HashMap<>(amounts);
            var ignored = Planner.ignoredComponents();
            ItemKey[] keys = new ItemKey[9];
            for (int slot = 0; slot < 9; slot++) {
                ItemKey best = null;
                long bestLeft = 0;
                for (ItemStack candidate : slots.get(slot)) {
                    // Two candidates of the same item visit the same variants again. Equal stock
                    // against the same key is not better, so the choice stays.
                    for (ItemKey k : byItem.getOrDefault(candidate.getItem(), List.of())) {
                        long have = left.getOrDefault(k, 0L);
                        // A grid slot holds one stack, so a variant that cannot stack to sets is
                        // skipped.
                        if (have >= sets && k.maxStackSize() >= sets && better(k, have, best, bestLeft)
                                && matches(candidate, k, ignored)) {
                            best = k;
                            bestLeft = have;
                        }
                    }
                }
                if (best != null) {
                    keys[slot] = best;
                    left.merge(best, (long) -sets, Long::sum);
                }
            }
            return keys;
        }
    }

    // --- pending transfers ---------------------------------------------------------------

    /** Fills armed slots from the network as crafted items arrive. */
    public static void refill(Player player, TerminalMenu menu) {
        TerminalBlockEntity terminal = menu.terminal();
        PendingTransfer pending = terminal == null ? null : terminal.transfer();
        if (pending == null || !menu.crafting()) {
            return;
        }
        // Past expiry, or the player changed the grid: the transfer is dropped.
        if (player.level().getGameTime() > pending.until() || !sameRecipe(menu.craftGrid(), pending)) {
            terminal.setTransfer(null); // expired, or the grid no longer holds that recipe
            return;
        }
        TerminalActions.Context context = TerminalActions.open(player, menu);
        if (context.result() != TerminalActions.Result.OK) {
            context.close();
            return; // not available right now: the transfer stays armed
        }
        boolean gaveUp = false;
        try {
            SimpleContainer grid = menu.craftGrid();
            CoreBlockEntity core = context.core();
            for (int slot = 0; slot < 9; slot++) {
                if (!pending.pending(slot)) {
                    continue;
                }
                ItemKey want = pending.key(slot);
                ItemStack in = grid.getItem(slot);
                // Use the variant already in the grid, else the armed key; an empty slot whose key
                // is out of stock and has no open job falls back to another matching variant.
                ItemKey key = in.isEmpty() ? want : ItemKey.of(in);
                // Asks about the armed key, not the fallback variant, since the job was started
                // for the armed key.
                boolean open = core.crafting().hasOpenJob(want);
                if (in.isEmpty() && context.storage().amount(key) <= 0 && !open) {
                    ItemKey variant = variant(context.storage(), want);
                    if (variant != null) {
                        key = variant;
                    }
                }
                // With a target of 8 and 3 already in the grid, need is 5.
                int need = pending.count(slot) - in.getCount();
                long have = context.storage().amount(key);
                if (need > 0 && have > 0 && context.core().drawOperations(1)) {
                    ItemStack got = context.storage().extract(key, (int) Math.min(need, have), false);
                    if (!got.isEmpty()) {
                        if (in.isEmpty()) {
                            grid.setItem(slot, got);
                        } else {
                            in.grow(got.getCount());
                            // Set again after growing so the container registers the change.
                            grid.setItem(slot, in);
                        }
                        need -= got.getCount();
                    }
                }
                if (need <= 0) {
                    pending.done(slot);
                } else if (!open && context.storage().amount(key) <= 0) {
                    gaveUp = true; // nothing crafting and nothing to fetch
                }
            }
        } finally {
            context.close();
        }
        if (!pending.anyPending()) {
            terminal.setTransfer(null);
            tell(player, terminal, pending, "transfer_refilled");
        } else if (gaveUp) {
            terminal.setTransfer(null);
            tell(player, terminal, pending, "transfer_gave_up");
        } else {
            terminal.setChanged(); // persist progress
        }
        menu.updateResult();
    }

    /** Full match against arm time: same pattern (item or variant), finished slots exact. */
    static boolean sameRecipe(SimpleContainer grid, PendingTransfer pending) {
        for (int slot = 0; slot < 9; slot++) {
            ItemStack in = grid.getItem(slot);
            ItemKey key = pending.key(slot);
            if (key == null) {
                if (!in.isEmpty()) {
                    return false;
                }
            } else if (pending.pending(slot)) {
                // The armed key's stack is the candidate and the grid variant the key, the reverse
                // of the other call sites.
                if (!in.isEmpty() && !matches(key.toStack(1), ItemKey.of(in))) {
                    return false;
                }
            } else if (in.isEmpty() || !ItemStack.isSameItemSameComponents(in, key.toStack(1))) {
                return false;
            }
        }
        return true;
    }

    /** The best-stocked network variant that matches the armed key, or null if there is none. */
    @Nullable
    private static ItemKey variant(NetStorage storage, ItemKey want) {
        ItemStack probe = want.toStack(1);
        var ignored = Planner.ignoredComponents();
        ItemKey[] found = new ItemKey[1];
        long[] most = new long[1];
        // Searches network stock only, not the player's inventory.
        storage.stock().forEach((key, count) -> {
            if (count > 0 && key instanceof ItemKey k
                    && better(k, count, found[0], most[0]) && matches(probe, k, ignored)) {
                found[0] = k;
                most[0] = count;
            }
        });
        return found[0];
    }

    /** Feedback goes to the player who armed the transfer when they have this terminal open. */
    private static void tell(Player player, TerminalBlockEntity terminal, PendingTransfer pending, String key) {
        UUID requester = pending.requester();
        // When someone else's refill completes the transfer, only the requester is told, and only
        // while they have this terminal open. Otherwise nobody is told.
        if (requester != null && !requester.equals(player.getUUID())) {
            if (player.getServer() == null) {
                return;
            }
            ServerPlayer requesterPlayer = player.getServer().getPlayerList().getPlayer(requester);
            if (requesterPlayer != null && requesterPlayer.containerMenu instanceof TerminalMenu requesterMenu
                    && requesterMenu.terminal() == terminal) {
                say(requesterPlayer, key);
            }
            return;
        }
        say(player, key);
    }

    private static void say(Player player, String key, Object... args) {
        // The flag true shows the message above the hotbar, not in chat.
        player.displayClientMessage(Component.translatable("message.foundrylogistics.craft." + key, args), true);
    }

    private static Component name(StackKey key) {
        // Keys other than item keys are shown by their string form.
        return key instanceof ItemKey item ? item.toStack(1).getHoverName() : Component.literal(key.toString());
    }

    private static Component names(Collection<ItemKey> keys) {
        MutableComponent text = Component.empty();
        int i = 0;
        // At most three names, then an ellipsis: five keys read "A, B, C, …".
        for (ItemKey key : keys) {
            if (i > 0) {
                text.append(", ");
            }
            if (i == 3) {
                text.append("…"); // long lists: name the first three only
                break;
            }
            text.append(name(key));
            i++;
        }
        return text;
    }
}
