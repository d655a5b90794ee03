/*
 * A network node that presents the network's stock to neighbouring blocks through an item view and
 * a fluid view. Both views ask it for a usable net, for sorted key lists that map slot or tank
 * indices to keys, and for each key's free amount after crafting reservations. The key lists are
 * cached against the stock table and its version and rebuilt at most once per game tick, so
 * indices stay fixed within a tick.
 */
package com.obnerel.foundrylogistics.io;

import com.obnerel.foundrylogistics.core.CoreBlockEntity;
import com.obnerel.foundrylogistics.net.LogisticsNet;
import com.obnerel.foundrylogistics.net.NetworkNode;
import com.obnerel.foundrylogistics.net.NodeBlockEntity;
import com.obnerel.foundrylogistics.net.NodeStatus;
import com.obnerel.foundrylogistics.registry.ModBlockEntities;
import com.obnerel.foundrylogistics.storage.FluidKey;
import com.obnerel.foundrylogistics.storage.ItemKey;
import com.obnerel.foundrylogistics.storage.StackKey;
import com.obnerel.foundrylogistics.storage.StockTable;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class InterfaceBlockEntity extends NodeBlockEntity {
    private final InterfaceItemView items = new InterfaceItemView(this);
    private final InterfaceFluidView fluids = new InterfaceFluidView(this);

    /** Sorted key lists backing the slot views, tagged by stock table
     *  and version; a version change rebuilds them at most once per
     *  game tick. */
    private List<ItemKey> itemKeys = List.of();
    private List<FluidKey> fluidKeys = List.of();
    private int keysVersion = -1;
    @Nullable
    private StockTable keysTable;
    private long keysTick = Long.MIN_VALUE / 2;

    public InterfaceBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.INTERFACE.get(), pos, state);
    }

    @Override
    public NetworkNode.NodeKind kind() {
        return NetworkNode.NodeKind.INTERFACE;
    }

    public InterfaceItemView itemView() {
        return items;
    }

    public InterfaceFluidView fluidView() {
        return fluids;
    }

    /** The live net, only on the server while the node is online and
     *  the net isn't busy. */
    @Nullable
    LogisticsNet usableNet() {
        // A missing level, the client side or any status other than ONLINE gives no net, and the
        // views then report a single empty slot or tank.
        if (level == null || level.isClientSide || deviceStatus() != NodeStatus.ONLINE) {
            return null;
        }
        LogisticsNet net = net();
        // The views set busy around their executed moves, so any call that reaches here during one
        // of them gets no net.
        return net == null || net.busy ? null : net;
    }

    /** {@link #usableNet} plus remaining operation budget. */
    @Nullable
    LogisticsNet readyNet() {
        LogisticsNet net = usableNet();
        // Slot and tank reads use usableNet; inserts, extracts, fills and drains go through here,
        // and executed ones still take their own budget.
        return net != null && net.budget().remaining() > 0 ? net : null;
    }

    private void refreshKeys(LogisticsNet net) {
        StockTable stock = net.storage().stock();
        long tick = level == null ? 0 : level.getGameTime();
        // A new table object always rebuilds; the same table skips the rebuild when its version
        // matches or when a rebuild already happened this tick, so further changes within one tick
        // show up on the next tick.
        if (stock == keysTable && (stock.version() == keysVersion
                || tick == keysTick)) {
            return;
        }
        keysTable = stock;
        keysVersion = stock.version();
        keysTick = tick;
        List<ItemKey> newItems = new ArrayList<>();
        List<FluidKey> newFluids = new ArrayList<>();
        for (StackKey key : stock.keys()) {
            if (key instanceof ItemKey item) newItems.add(item);
            else if (key instanceof FluidKey fluid) newFluids.add(fluid);
        }
        // Sorting by toString gives an order that does not depend on the stock table's iteration
        // order.
        newItems.sort(Comparator.comparing(ItemKey::toString));
        newFluids.sort(Comparator.comparing(FluidKey::toString));
        itemKeys = newItems;
        fluidKeys = newFluids;
    }

    List<ItemKey> itemKeys(LogisticsNet net) {
        refreshKeys(net);
        return itemKeys;
    }

    List<FluidKey> fluidKeys(LogisticsNet net) {
        refreshKeys(net);
        return fluidKeys;
    }

    /** Visible stock = network stock minus crafting reservations. */
    static long free(LogisticsNet net, StackKey key) {
        long amount = net.storage().amount(key);
        CoreBlockEntity core = net.activeCore();
        // Example: 100 stored with 30 reserved shows 70; reservations above the stored amount show
        // 0, and with no active core the whole amount shows.
        return core == null ? amount : Math.max(0, amount - core.crafting().reserved(key));
    }
}
