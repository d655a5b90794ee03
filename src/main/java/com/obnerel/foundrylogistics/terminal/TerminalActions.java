/*
 * Runs every terminal screen action on the server: taking items out of network storage, storing
 * the carried stack or a slot's stack, and filling or emptying a carried fluid container. handle
 * checks an incoming packet against the player's open menu and passes it to click, which picks
 * insertCarried, fillCarried or take by action and key type. Each action first calls open, which
 * checks access and node and core state and sets the net's busy flag, and closes the returned
 * Context in a finally block to clear that flag. Inside, each move is simulated first, then one
 * core operation is drawn, then the real move runs.
 */
package com.obnerel.foundrylogistics.terminal;

import com.obnerel.foundrylogistics.core.CoreBlockEntity;
import com.obnerel.foundrylogistics.core.CoreStatus;
import com.obnerel.foundrylogistics.net.LogisticsNet;
import com.obnerel.foundrylogistics.net.NetAccess;
import com.obnerel.foundrylogistics.net.NodeStatus;
import com.obnerel.foundrylogistics.network.TerminalClickPayload;
import com.obnerel.foundrylogistics.storage.FluidKey;
import com.obnerel.foundrylogistics.storage.ItemKey;
import com.obnerel.foundrylogistics.storage.NetFluidHandler;
import com.obnerel.foundrylogistics.storage.NetStorage;
import com.obnerel.foundrylogistics.storage.StackKey;

import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidActionResult;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.FluidUtil;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.Nullable;

/**
 * The server side of every terminal screen action.
 *
 * <p>Guarantees:
 * <ul>
 *   <li>The net is marked busy for the duration of an action; a busy net refuses further actions.</li>
 *   <li>The Core operation is charged <b>before</b> the move - a starved Core moves <b>nothing</b>.</li>
 *   <li>Access is re-checked on every action.</li>
 * </ul>
 */
public final class TerminalActions {
    private TerminalActions() {}

    /** Outcome of an action. */
    public enum Result { OK, NOTHING, NO_ACCESS, OFFLINE, NO_POWER, BUSY }

    /**
     * Drops the packet without reply if the sender is not a server player, if the open menu is not
     * a TerminalMenu, if its container id differs from the payload's (for example a packet sent
     * for a menu that has since closed), or if the menu is no longer valid; the Result of click is
     * discarded.
     */
    public static void handle(TerminalClickPayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) return;
        if (!(player.containerMenu instanceof TerminalMenu menu)
                || menu.containerId != payload.windowId() || !menu.stillValid(player)) {
            return;
        }
        click(player, menu, payload.key(), payload.action());
    }

    /** The whole screen logic; the payload only routes here. */
    public static Result click(Player player, TerminalMenu menu, Optional<StackKey> key,
                               TerminalClickPayload.Action action) {
        // Spectators change nothing, whatever the action.
        if (player.isSpectator()) return Result.NOTHING;
        // Insert actions ignore the key and work on the carried stack: INSERT_ONE moves a single
        // item, every other insert action moves the whole stack.
        if (action.inserts()) {
            return insertCarried(player, menu, action == TerminalClickPayload.Action.INSERT_ONE);
        }
        if (key.isEmpty()) return Result.NOTHING;
        // Fluid keys fill the carried container; every other key is handled as an item key.
        if (key.get() instanceof FluidKey fluid) return fillCarried(player, menu, fluid);
        return take(player, menu, (ItemKey) key.get(), action);
    }

    /**
     * Inserts {@code stack} into the network. Whatever is stored leaves the stack;
     * returns the stored count.
     */
    public static int insertFromSlot(Player player, TerminalMenu menu, ItemStack stack) {
        // Returns 0 without drawing a core operation when the stack is empty, the net can't be
        // used, nothing fits, or the core is starved; callers can't tell these cases apart.
        if (stack.isEmpty()) return 0;
        Context context = open(player, menu);
        if (context.result != Result.OK) return 0;
        try {
            ItemStack probe = context.storage.insert(stack, true);
            // The simulated leftover gives the space: a stack of 64 with 24 left over in the
            // simulation gives space 40.
            int space = stack.getCount() - probe.getCount();
            if (space <= 0) return 0;
            if (!context.core.drawOperations(1)) return 0;

            // A copy is inserted, so the caller's stack shrinks only by what the real insert
            // actually stored, which may be less than the simulated space.
            ItemStack rest = context.storage.insert(stack.copyWithCount(space), false);
            int inserted = space - rest.getCount();
            stack.shrink(inserted);
            return inserted;
        } finally {
            context.close();
        }
    }

    /* ------------------------------------------------------------------ take */

    private static Result take(Player player, TerminalMenu menu, ItemKey key,
                               TerminalClickPayload.Action action) {
        Context context = open(player, menu);
        if (context.result != Result.OK) return context.result;
        try {
            long available = context.storage.amount(key);
            if (available <= 0L) return Result.NOTHING;

            // The actual quantity is capped by what fits - free space
            // or the carried stack's headroom.
            int maxStack = key.maxStackSize();
            int want = switch (action) {
                case TAKE_ONE -> 1;
                // Half of the smaller of one stack and the stored amount, rounded up: with a max
                // stack of 64, 7 stored gives 4, 10 stored gives 5, and 200 stored gives 32.
                case TAKE_HALF -> (int) ((Math.min(maxStack, available) + 1) / 2);
                // Every other action, including TAKE_TO_INVENTORY, starts from one full stack.
                default -> maxStack;
            };
            if (action == TerminalClickPayload.Action.TAKE_TO_INVENTORY) {
                want = Math.min(want, room(player.getInventory(), key));
            } else {
                ItemStack carried = menu.getCarried();
                if (!carried.isEmpty()) {
                    // A carried stack must match the item and its components, and caps the amount
                    // at its headroom: carrying 50 of a 64-stack leaves at most 14.
                    if (!ItemStack.isSameItemSameComponents(carried, key.toStack(1))) return Result.NOTHING;
                    want = Math.min(want, carried.getMaxStackSize() - carried.getCount());
                }
            }
            // Reached with 0 when the inventory has no room or the carried stack is already full.
            if (want <= 0) return Result.NOTHING;

            // Charge first, then move - a probe checks availability without taking anything.
            if (context.storage.extract(key, want, true).isEmpty()) return Result.NOTHING;
            // Returned before anything is extracted, so a starved core leaves storage untouched.
            if (!context.core.drawOperations(1)) return Result.NO_POWER;

            // The real extract may yield fewer items than want; everything after this uses the
            // count of got.
            ItemStack got = context.storage.extract(key, want, false);
            if (got.isEmpty()) return Result.NOTHING;

            if (action == TerminalClickPayload.Action.TAKE_TO_INVENTORY) {
                Inventory inventory = player.getInventory();
                // Inventory.add shrinks got by what it places; the rest goes back into storage
                // without another core charge, and what storage refuses is given to the player.
                inventory.add(got); // whatever doesn't fit...
                if (!got.isEmpty()) giveBack(player, context.storage.insert(got, false)); // ...back in
            } else {
                ItemStack carried = menu.getCarried();
                // The headroom cap above keeps the grown stack within its max size as long as got
                // holds no more than want.
                if (carried.isEmpty()) menu.setCarried(got);
                else {
                    carried.grow(got.getCount());
                    menu.setCarried(carried);
                }
            }
            return Result.OK;
        } finally {
            context.close();
        }
    }

    /* --------------------------------------------------------------- fill one */

    private static Result fillCarried(Player player, TerminalMenu menu, FluidKey fluid) {
        ItemStack carried = menu.getCarried();
        // Filling needs a carried container; with none the net is never opened or marked busy.
        if (carried.isEmpty()) return Result.NOTHING;

        Context context = open(player, menu);
        if (context.result != Result.OK) return context.result;
        try {
            NetFluidHandler net = new NetFluidHandler(context.storage, fluid);
            // Simulates on a one-item copy, so one action fills only one container out of a stack.
            FluidActionResult probe = FluidUtil.tryFillContainer(
                    carried.copyWithCount(1), net, Integer.MAX_VALUE, null, false);
            if (!probe.isSuccess()) return Result.NOTHING;
            if (!context.core.drawOperations(1)) return Result.NO_POWER;

            FluidActionResult done = FluidUtil.tryFillContainer(
                    carried.copyWithCount(1), net, Integer.MAX_VALUE, player, true);
            if (!done.isSuccess()) return Result.NOTHING;
            // Swaps one container in the carried stack for the filled result.
            replaceOne(player, menu, carried, done.getResult());
            return Result.OK;
        } finally {
            context.close();
        }
    }

    /* ------------------------------------------------- insert carried stack */

    private static Result insertCarried(Player player, TerminalMenu menu, boolean one) {
        ItemStack carried = menu.getCarried();
        if (carried.isEmpty()) return Result.NOTHING;

        Context context = open(player, menu);
        if (context.result != Result.OK) return context.result;
        try {
            // A filled container empties into the network:
            Optional<FluidStack> contained = FluidUtil.getFluidContained(carried);
            // Only a container holding fluid takes the emptying route; if its simulated or real
            // emptying fails, the code falls through and stores the container itself as an item.
            if (contained.isPresent() && !contained.get().isEmpty()) {
                NetFluidHandler net = new NetFluidHandler(context.storage, null);
                FluidActionResult probe = FluidUtil.tryEmptyContainer(
                        carried.copyWithCount(1), net, Integer.MAX_VALUE, null, false);
                if (probe.isSuccess()) {
                    // A starved core returns NO_POWER here without trying the item route.
                    if (!context.core.drawOperations(1)) return Result.NO_POWER;
                    FluidActionResult done = FluidUtil.tryEmptyContainer(
                            carried.copyWithCount(1), net, Integer.MAX_VALUE, player, true);
                    if (done.isSuccess()) {
                        replaceOne(player, menu, carried, done.getResult());
                        return Result.OK;
                    }
                }
            }

            // A single item or the whole stack.
            int candidate = one ? 1 : carried.getCount();
            ItemStack probe = context.storage.insert(carried.copyWithCount(candidate), true);
            int space = candidate - probe.getCount();
            if (space <= 0) return Result.NOTHING;
            if (!context.core.drawOperations(1)) return Result.NO_POWER;

            ItemStack rest = context.storage.insert(carried.copyWithCount(space), false);
            // Shrinks by what the real insert stored, which can be less than the simulated space.
            carried.shrink(space - rest.getCount());
            // An emptied stack is replaced by ItemStack.EMPTY.
            menu.setCarried(carried.isEmpty() ? ItemStack.EMPTY : carried);
            return Result.OK;
        } finally {
            context.close();
        }
    }

    private static void replaceOne(Player player, TerminalMenu menu, ItemStack carried, ItemStack result) {
        // If this was the last container, the result becomes the carried stack; otherwise the rest
        // stay carried and the result goes to the inventory. For example, carrying 3 empty buckets
        // leaves 2 carried and puts the filled one in the inventory.
        carried.shrink(1);
        if (carried.isEmpty()) {
            menu.setCarried(result);
        } else {
            menu.setCarried(carried);
            giveBack(player, result);
        }
    }

    /** Places an item into the inventory; what doesn't fit is dropped onto the floor. */
    static void giveBack(Player player, ItemStack stack) {
        // Empty stacks are ignored.
        if (!stack.isEmpty()) player.getInventory().placeItemBackInInventory(stack);
    }

    /** How many of {@code key} fit into the inventory - empty slots plus headroom in partial ones, capped at one stack. */
    private static int room(Inventory inventory, ItemKey key) {
        ItemStack probe = key.toStack(1);
        int maxStack = probe.getMaxStackSize();
        int room = 0;
        // Counts over the first Inventory.INVENTORY_SIZE slots. An empty slot adds a full stack,
        // and a matching slot adds its headroom, never below 0. With a max of 64, matching slots
        // holding 60 and 50 add 4 + 14 = 18; a later empty slot brings the total to 82, which
        // returns 64.
        for (int slot = 0; slot < Inventory.INVENTORY_SIZE; slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (stack.isEmpty()) room += maxStack;
            else if (ItemStack.isSameItemSameComponents(stack, probe)) {
                room += Math.max(0, Math.min(maxStack, stack.getMaxStackSize()) - stack.getCount());
            }
            // Stopping at one stack is enough because take never asks for more than a stack.
            if (room >= maxStack) return maxStack; // more won't be taken anyway
        }
        return room;
    }

    /* -------------------------------------------------------------- the gate */

    /** Checks access and net state; on success marks the net busy until {@link Context#close()}. */
    static Context open(Player player, TerminalMenu menu) {
        TerminalBlockEntity terminal = menu.terminal();
        // On the client, or without a terminal, nothing happens and no flag is set.
        if (terminal == null || player.level().isClientSide) {
            return new Context(Result.NOTHING, null, null, null);
        }
        // The order of checks decides which result the player sees: access first, then node
        // status, then core power, and busy last.
        if (!NetAccess.mayUseNode(player, terminal)) {
            return new Context(Result.NO_ACCESS, null, null, null);
        }
        NodeStatus status = terminal.deviceStatus();
        LogisticsNet net = terminal.net();
        CoreBlockEntity core = net == null ? null : net.activeCore();
        if (status == NodeStatus.NO_ACCESS) return new Context(Result.NO_ACCESS, null, null, null);
        if (status != NodeStatus.ONLINE || core == null) {
            // NO_POWER only when a core exists and reports NO_POWER; a missing core or any other
            // state gives OFFLINE.
            boolean noPower = core != null && core.status() == CoreStatus.NO_POWER;
            return new Context(noPower ? Result.NO_POWER : Result.OFFLINE, null, null, null);
        }
        // A busy net refuses the action, so actions on one net don't nest; the craft-grid cleanup
        // checks the same flag.
        if (net.busy) return new Context(Result.BUSY, null, null, null);

        // Only Context.close clears this flag, so every caller of open must close the context in a
        // finally block.
        net.busy = true; // every later access point sees the busy state
        return new Context(Result.OK, net, net.storage(), core);
    }

    /**
     * Only an OK context carries net, storage and core; the others hold nulls, and callers return
     * before using them.
     */
    record Context(Result result, @Nullable LogisticsNet net, @Nullable NetStorage storage,
                   @Nullable CoreBlockEntity core) {
        void close() {
            // A failed context has no net, so closing it never clears a flag set by another
            // action.
            if (net != null) net.busy = false;
        }
    }
}
