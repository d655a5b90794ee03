/*
 * Server-side handling of crafting actions sent from an open TerminalMenu: handle checks the
 * sender and menu, then sends each action to a helper that works on the core's CraftingManager or
 * on the menu's 3x3 craft grid. Network access goes through TerminalActions.open contexts, and
 * each is closed in a finally block. Grid crafting is built from result, consume and refill:
 * consume takes one item from each occupied slot and places any remainders, then refill tops up
 * emptied slots from storage. craftStack repeats that cycle, and store puts each output into the
 * inventory, then storage, then gives it back.
 */
package com.obnerel.foundrylogistics.terminal;

import com.obnerel.foundrylogistics.core.CoreBlockEntity;
import com.obnerel.foundrylogistics.crafting.CraftingManager;
import com.obnerel.foundrylogistics.crafting.Job;
import com.obnerel.foundrylogistics.crafting.Plan;
import com.obnerel.foundrylogistics.crafting.Reason;
import com.obnerel.foundrylogistics.net.LogisticsNet;
import com.obnerel.foundrylogistics.network.CraftActionPayload;
import com.obnerel.foundrylogistics.network.CraftPreviewPayload;
import com.obnerel.foundrylogistics.storage.ItemKey;
import com.obnerel.foundrylogistics.storage.StackKey;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.CommonHooks;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.Nullable;

public final class TerminalCrafting {
    /**
     * Hard cap on loop passes in craftStack, on top of the one-stack output limit.
     */
    public static final int MAX_SHIFT_CRAFTS = 1024;
    public static final long MAX_REQUEST = 1_000_000L;
    public static final int PREVIEW_TICKS = 5;

    private TerminalCrafting() {
    }

    public static void handle(CraftActionPayload payload, IPayloadContext context) {
        // Payloads from spectators, non-server players or a stale or foreign window id are dropped
        // silently, with no message.
        if (!(context.player() instanceof ServerPlayer player) || player.isSpectator()) return;
        if (!(player.containerMenu instanceof TerminalMenu menu) || menu.containerId != payload.windowId() || !menu.stillValid(player)) return;
        switch (payload.action()) {
            // PREVIEW and START clamp the amount to 1..MAX_REQUEST, while KEEP passes the raw
            // amount because keep treats zero or less as removal.
            case PREVIEW -> payload.key().ifPresent(key -> menu.requestPreview(key, clamp(payload.amount())));
            case START -> payload.key().ifPresent(key -> start(player, menu, key, clamp(payload.amount())));
            case CANCEL -> cancel(player, menu, payload.id());
            // The long id is narrowed to int for forget, so values outside the int range wrap.
            case FORGET -> forget(player, menu, (int) payload.id());
            case KEEP -> payload.key().ifPresent(key -> keep(player, menu, key, payload.amount()));
            // Grid actions run only while the menu is in crafting mode, and any pending transfer
            // is cleared before the grid is emptied.
            case REMEMBER -> { if (menu.crafting()) remember(player, menu); }
            case GRID_TO_NET -> { if (menu.crafting()) { clearTransfer(menu); gridToNet(player, menu); } }
            case GRID_TO_INVENTORY -> { if (menu.crafting()) { clearTransfer(menu); gridToInventory(player, menu); } }
        }
    }

    private static void clearTransfer(TerminalMenu menu) {
        if (menu.terminal() != null) menu.terminal().setTransfer(null);
    }

    /**
     * Examples: 0 or a negative amount becomes 1, 5_000_000 becomes 1_000_000 and 250 stays 250.
     */
    private static long clamp(long amount) {
        return Math.max(1, Math.min(MAX_REQUEST, amount));
    }

    private static void say(Player player, String key, Object... args) {
        player.displayClientMessage(Component.translatable("message.foundrylogistics.craft." + key, args), true);
    }

    private static Component name(StackKey key) {
        // ItemKeys show the hover name of a one-item stack, and any other key kind falls back to
        // its toString text.
        return key instanceof ItemKey item ? item.toStack(1).getHoverName() : Component.literal(key.toString());
    }

    @Nullable
    private static CoreBlockEntity core(Player player, TerminalMenu menu) {
        // Each non-OK result is reported as no_access, no_power or offline, and null is returned.
        // The context is closed before the core is handed back.
        TerminalActions.Context ctx = TerminalActions.open(player, menu);
        try {
            if (ctx.result() != TerminalActions.Result.OK) {
                say(player, ctx.result() == TerminalActions.Result.NO_ACCESS ? "no_access"
                        : ctx.result() == TerminalActions.Result.NO_POWER ? "no_power" : "offline");
                return null;
            }
            return ctx.core();
        } finally {
            ctx.close();
        }
    }

    @Nullable
    static CraftPreviewPayload preview(TerminalMenu menu, StackKey key, long amount) {
        CoreBlockEntity core = menu.core();
        LogisticsNet net = core == null ? null : core.net();
        if (net == null) return null;
        Plan plan = core.crafting().plan(net, key, amount, core.chipValues(), null);
        List<CraftPreviewPayload.Line> lines = new ArrayList<>();
        // Each array is indexed as 0 materials, 1 missing, 2 crafted. Insertion order fixes the
        // row order: the requested key first, then crafted keys, then materials and missing. For
        // example, a plan crafting 4 of the key from 8 planks gives the rows key [0,0,4] and
        // planks [8,0,0].
        Map<StackKey, long[]> rows = new LinkedHashMap<>(); // materials, missing, crafted
        rows.computeIfAbsent(key, k -> new long[3]);
        plan.crafted().forEach((k, a) -> rows.computeIfAbsent(k, x -> new long[3])[2] += a);
        plan.materials().forEach((k, a) -> rows.computeIfAbsent(k, x -> new long[3])[0] += a);
        plan.missing().forEach((k, a) -> rows.computeIfAbsent(k, x -> new long[3])[1] += a);
        for (Map.Entry<StackKey, long[]> e : rows.entrySet()) {
            // At most 64 rows are sent. Any rows past that are dropped in map order.
            if (lines.size() >= 64) break;
            long[] v = e.getValue();
            // Rows whose three totals sum to zero are left out, including the requested key's own
            // row when the plan crafts none of it.
            if (v[0] + v[1] + v[2] > 0) lines.add(new CraftPreviewPayload.Line(e.getKey(), v[0], v[1], v[2]));
        }
        Reason error = plan.error();
        // The error id is the empty string when the plan has no error. The step count comes from
        // the plan's step list.
        return new CraftPreviewPayload(menu.containerId, key, amount, error == null ? "" : error.id(), plan.steps().size(), lines);
    }

    private static void start(ServerPlayer player, TerminalMenu menu, StackKey key, long amount) {
        CoreBlockEntity core = core(player, menu);
        LogisticsNet net = core == null ? null : core.net();
        if (net == null) return;
        CraftingManager.Request request = core.crafting().request(net, key, amount, core.chipValues(),
                player.getUUID(), Job.PLAYER, player.level().getGameTime());
        // A null job means the request was refused. The plan's reason is shown with the item name,
        // or an empty component when there is no reason.
        if (request.job() == null) {
            Reason reason = request.plan().reason();
            say(player, "not_started", reason == null ? Component.empty() : reason.text(name(key)));
        } else {
            say(player, "started", amount, name(key));
            // The menu is forced to refresh its jobs only when a job was actually created.
            menu.forceJobs();
        }
    }

    private static void cancel(Player player, TerminalMenu menu, long id) {
        CoreBlockEntity core = core(player, menu);
        if (core != null && core.crafting().cancel(id)) {
            say(player, "cancelled");
            menu.forceJobs();
        }
    }

    private static void forget(Player player, TerminalMenu menu, int id) {
        CoreBlockEntity core = core(player, menu);
        if (core != null && core.crafting().forget(id)) say(player, "pattern_forgotten");
    }

    private static void keep(Player player, TerminalMenu menu, StackKey key, long amount) {
        CoreBlockEntity core = core(player, menu);
        LogisticsNet net = core == null ? null : core.net();
        if (net == null) return;
        // The target is clamped to 0..Integer.MAX_VALUE, so a negative amount becomes 0 and
        // removes the keep entry.
        long target = Math.max(0, Math.min(Integer.MAX_VALUE, amount));
        // Only positive targets need a craftable pattern, so removing a keep always succeeds while
        // the core is reachable.
        if (target > 0 && !core.crafting().craftable(net, key)) {
            say(player, "keep_no_pattern", name(key));
            return;
        }
        core.crafting().setKeep(key, target);
        if (target > 0) say(player, "keep_set", name(key), target);
        else say(player, "keep_removed", name(key));
    }

    private static void remember(Player player, TerminalMenu menu) {
        CoreBlockEntity core = core(player, menu);
        if (core == null) return;
        List<ItemStack> ingredients = new ArrayList<>(9);
        // Copies of the nine grid stacks are passed, so remember works on its own stacks, not the
        // live grid.
        for (int i = 0; i < 9; i++) ingredients.add(menu.craftGrid().getItem(i).copy());
        CraftingManager.Remember result = core.crafting().remember(player.level(), ingredients, core.chipValues());
        switch (result) {
            // The message shows the pattern count after saving and the maximum allowed by the
            // core's chip values.
            case OK -> say(player, "pattern_saved", core.crafting().patterns().size(), CraftingManager.maxPatterns(core.chipValues()));
            case NO_RECIPE -> say(player, "pattern_no_recipe");
            case DUPLICATE -> say(player, "pattern_duplicate");
            case FULL -> say(player, "pattern_full", CraftingManager.maxPatterns(core.chipValues()));
        }
    }

    static ItemStack result(Level level, SimpleContainer grid) {
        // Builds a 3x3 input from the grid, assembles the first matching crafting recipe, and
        // returns EMPTY when nothing matches or the output item is not enabled in this world.
        CraftingInput input = CraftingInput.of(3, 3, grid.getItems());
        return level.getRecipeManager().getRecipeFor(RecipeType.CRAFTING, input, level)
                .map(h -> h.value().assemble(input, level.registryAccess()))
                .filter(st -> st.isItemEnabled(level.enabledFeatures()))
                .orElse(ItemStack.EMPTY);
    }

    /** Vanilla Crafting-Table consume semantics, including remains such as empty buckets. */
    static void consume(Player player, TerminalMenu menu) {
        Level level = player.level();
        SimpleContainer grid = menu.craftGrid();
        // Remember each slot's item so slots emptied by the craft can be refilled from the network.
        ItemKey[] before = new ItemKey[9];
        for (int i = 0; i < 9; i++) {
            ItemStack st = grid.getItem(i);
            before[i] = st.isEmpty() ? null : ItemKey.of(st);
        }
        // The positioned input trims empty border rows and columns, and left and top map trimmed
        // cells back to grid slots. For a 2x2 recipe in slots 4, 5, 7 and 8: left=1 and top=1, and
        // the cell ix=1, iy=1 maps to slot 1+1+(1+1)*3=8 and remains index 1+1*2=3.
        CraftingInput.Positioned positioned = CraftingInput.ofPositioned(3, 3, grid.getItems());
        CraftingInput input = positioned.input();
        // The crafting player is set only while remainders are computed, so recipe hooks can see
        // who crafts, and it is reset even if the lookup throws.
        CommonHooks.setCraftingPlayer(player);
        NonNullList<ItemStack> remains;
        try {
            remains = level.getRecipeManager().getRemainingItemsFor(RecipeType.CRAFTING, input, level);
        } finally {
            CommonHooks.setCraftingPlayer(null);
        }
        for (int iy = 0; iy < input.height(); iy++) {
            for (int ix = 0; ix < input.width(); ix++) {
                int slot = ix + positioned.left() + (iy + positioned.top()) * 3;
                ItemStack in = grid.getItem(slot);
                ItemStack remain = remains.get(ix + iy * input.width());
                // One item is taken per occupied slot. The stack is read again because the slot
                // may now be empty.
                if (!in.isEmpty()) {
                    grid.removeItem(slot, 1);
                    in = grid.getItem(slot);
                }
                if (!remain.isEmpty()) {
                    // A remainder fills an emptied slot, or merges into a matching stack if the
                    // total stays within its max size. Otherwise it is given back to the player.
                    if (in.isEmpty()) grid.setItem(slot, remain);
                    else {
                        if (ItemStack.isSameItemSameComponents(in, remain)
                                && in.getCount() + remain.getCount() <= in.getMaxStackSize()) {
                            in.grow(remain.getCount());
                            grid.setItem(slot, in);
                        }
                        else TerminalActions.giveBack(player, remain);
                    }
                }
            }
        }
        // Refill runs after every slot is processed, so it sees the final grid state.
        refill(player, menu, before);
    }

    private static void refill(Player player, TerminalMenu menu, ItemKey[] before) {
        SimpleContainer grid = menu.craftGrid();
        TerminalActions.Context ctx = TerminalActions.open(player, menu);
        // If the network is not reachable, no refill happens and the emptied slots stay empty.
        if (ctx.result() != TerminalActions.Result.OK) {
            ctx.close(); // empty slots stay empty
            return;
        }
        try {
            for (int i = 0; i < 9; i++) {
                ItemKey key = before[i];
                // Only slots that held an item before the craft and are now empty are refilled,
                // with one item of the same key.
                if (key == null || !grid.getItem(i).isEmpty()) continue;
                // The extract is simulated before an operation is drawn, so no operation is spent
                // when the network has none of that item left.
                if (ctx.storage().extract(key, 1, true).isEmpty() || !ctx.core().drawOperations(1)) continue;
                grid.setItem(i, ctx.storage().extract(key, 1, false));
            }
        } finally {
            ctx.close();
        }
    }

    /** Repeats the craft while the result stays the same and fits, up to one stack of output. */
    static void craftStack(Player player, TerminalMenu menu) {
        // A copy of the first result is the reference. Each pass stops once the result changes
        // item, components or count, for example after a refill runs out and the grid no longer
        // forms the same recipe.
        ItemStack first = menu.resultContainer().getItem(0).copy();
        if (first.isEmpty()) return;
        int total = 0;
        for (int i = 0; i < MAX_SHIFT_CRAFTS; i++) {
            ItemStack result = menu.resultContainer().getItem(0);
            if (result.isEmpty() || !ItemStack.isSameItemSameComponents(result, first)
                    || result.getCount() != first.getCount() || !fits(player, menu, result)
                    || total > 0 && total + result.getCount() > first.getMaxStackSize()) break;
            total += result.getCount();
            ItemStack made = result.copy();
            // The result slot is emptied and its copy credited to the player before the grid is
            // consumed. updateResult then recomputes the result for the next pass.
            menu.resultContainer().setItem(0, ItemStack.EMPTY);
            made.onCraftedBy(player.level(), player, made.getCount());
            consume(player, menu);
            store(player, menu, made);
            menu.updateResult();
        }
    }

    private static boolean fits(Player player, TerminalMenu menu, ItemStack stack) {
        // Fits if the main inventory alone has room. Otherwise the whole stack must fit into
        // storage by a simulated insert; the two are never combined.
        if (room(player.getInventory(), stack) >= stack.getCount()) return true;
        TerminalActions.Context ctx = TerminalActions.open(player, menu);
        try {
            return ctx.result() == TerminalActions.Result.OK && ctx.storage().insert(stack, true).isEmpty();
        } finally {
            ctx.close();
        }
    }

    private static void store(Player player, TerminalMenu menu, ItemStack stack) {
        // add shrinks the stack by whatever the inventory took. The rest goes to storage only if
        // the context is OK and an operation can be drawn, and anything still left is given back.
        player.getInventory().add(stack);
        if (stack.isEmpty()) return;
        TerminalActions.Context ctx = TerminalActions.open(player, menu);
        try {
            if (ctx.result() == TerminalActions.Result.OK && ctx.core().drawOperations(1))
                stack = ctx.storage().insert(stack, false);
        } finally {
            ctx.close();
        }
        TerminalActions.giveBack(player, stack);
    }

    private static int room(Inventory inventory, ItemStack probe) {
        int room = 0;
        // Scans only the main inventory slots. An empty slot counts as a full probe stack, and the
        // scan returns early once room covers the probe count.
        for (int i = 0; i < Inventory.INVENTORY_SIZE; i++) {
            ItemStack stack = inventory.getItem(i);
            if (stack.isEmpty()) room += probe.getMaxStackSize();
            else if (ItemStack.isSameItemSameComponents(stack, probe))
                room += Math.max(0, stack.getMaxStackSize() - stack.getCount());
            if (room >= probe.getCount()) return room;
        }
        return room;
    }

    private static void gridToNet(Player player, TerminalMenu menu) {
        SimpleContainer grid = menu.craftGrid();
        TerminalActions.Context ctx = TerminalActions.open(player, menu);
        try {
            if (ctx.result() != TerminalActions.Result.OK) {
                say(player, ctx.result() == TerminalActions.Result.NO_ACCESS ? "no_access"
                        : ctx.result() == TerminalActions.Result.NO_POWER ? "no_power" : "offline");
                return;
            }
            boolean overflow = false;
            for (int i = 0; i < 9; i++) {
                ItemStack stack = grid.getItem(i);
                // Each occupied slot costs one operation. If it cannot be drawn, that slot is
                // skipped and keeps its items.
                if (stack.isEmpty() || !ctx.core().drawOperations(1)) continue;
                ItemStack rest = ctx.storage().insert(stack.copy(), false);
                overflow |= !rest.isEmpty();
                // Whatever storage rejects stays in its grid slot and triggers one grid_no_room
                // message after the loop.
                grid.setItem(i, rest);
            }
            if (overflow) say(player, "grid_no_room");
        } finally {
            ctx.close();
        }
    }

    private static void gridToInventory(Player player, TerminalMenu menu) {
        SimpleContainer grid = menu.craftGrid();
        for (int i = 0; i < 9; i++) {
            ItemStack stack = grid.getItem(i).copy();
            if (!stack.isEmpty()) {
                // add shrinks the copy by the amount that fit, so writing it back leaves only the
                // leftover in the slot.
                player.getInventory().add(stack);
                grid.setItem(i, stack); // whatever did not fit stays in the grid
            }
        }
    }

    static void send(Player player, CraftPreviewPayload payload) {
        // Only server players receive the preview, and any other Player is ignored.
        if (player instanceof ServerPlayer server) PacketDistributor.sendToPlayer(server, payload);
    }
}
