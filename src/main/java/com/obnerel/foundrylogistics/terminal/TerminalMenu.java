/*
 * A container menu for a logistics-network terminal, built either plain or with a 3x3 crafting
 * grid and result slot. The server copy holds the live block entity and does the work in
 * broadcastChanges. It packs network status into 16-bit data slots every 10 calls and refills the
 * grid. It also pushes pattern, job, craft-preview and stock payloads to the player. The client
 * copy has no block entity and only reads the synced data slots back through its accessors. Stock
 * sync subscribes this menu to the storage's change feed, and removed() must run to unsubscribe
 * it.
 */
package com.obnerel.foundrylogistics.terminal;

import com.obnerel.foundrylogistics.Config;
import com.obnerel.foundrylogistics.core.CoreBlockEntity;
import com.obnerel.foundrylogistics.crafting.CraftingManager;
import com.obnerel.foundrylogistics.crafting.Job;
import com.obnerel.foundrylogistics.crafting.Pattern;
import com.obnerel.foundrylogistics.crafting.RecipeSource;
import com.obnerel.foundrylogistics.net.LogisticsNet;
import com.obnerel.foundrylogistics.net.NetAccess;
import com.obnerel.foundrylogistics.net.NodeStatus;
import com.obnerel.foundrylogistics.network.CraftPreviewPayload;
import com.obnerel.foundrylogistics.network.JobsPayload;
import com.obnerel.foundrylogistics.network.PatternsPayload;
import com.obnerel.foundrylogistics.network.StockSyncPayload;
import com.obnerel.foundrylogistics.registry.ModBlocks;
import com.obnerel.foundrylogistics.registry.ModMenus;
import com.obnerel.foundrylogistics.storage.ItemKey;
import com.obnerel.foundrylogistics.storage.NetStorage;
import com.obnerel.foundrylogistics.storage.StackKey;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerListener;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.ResultContainer;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Menu indices run 0–8 for the hotbar and 9–35 for the main inventory; crafting menus add 36–44
 * for the grid and 45 for the result. Layout and quickMoveStack both rely on this numbering.
 */
public class TerminalMenu extends AbstractContainerMenu {
    public static final int IMAGE_WIDTH = 194;
    public static final int IMAGE_HEIGHT = 263;

    public static final int GRID_X = 8;
    public static final int GRID_Y = 36;
    public static final int COLUMNS = 9;
    public static final int ROWS = 6;
    public static final int INVENTORY_Y = 181;
    public static final int PLAYER_SLOTS = 36;

    /**
     * Slot 0 holds the status ordinal, 1–3 used and 4–6 capacity as 48-bit values, and 7–8 the
     * type count as a 32-bit value. Slot 9 holds budget used, 10 the core status id plus one, 11
     * energy permille and 12 the per-tick budget cap.
     */
    public static final int DATA_COUNT = 13;

    public static final int CRAFT_X = 8;
    public static final int CRAFT_Y = 93;
    public static final int RESULT_X = 98;
    public static final int RESULT_Y = 111;
    /**
     * The grid starts right after the 36 player slots, and the result follows its nine slots (36 +
     * 9 = 45).
     */
    public static final int FIRST_GRID_SLOT = 36;
    public static final int RESULT_SLOT = 45;
    public static final int JOBS_TICKS = 20;

    private final ContainerLevelAccess access;
    private final BlockPos pos;
    private final Player player;
    private final ContainerData data;
    private final @Nullable TerminalBlockEntity terminal;
    private final boolean crafting;
    /**
     * The storage whose feed this menu is subscribed to. collectSync compares it with the current
     * storage to detect a network change and move the subscription.
     */
    private @Nullable NetStorage fed;
    /**
     * False forces collectSync to send a full stock view instead of a delta; sendCrafting clears
     * it when the craftable set changes.
     */
    private boolean synced;
    private int syncTimer;
    private int valueTimer;
    private int refillTimer = 19;

    private final SimpleContainer craftGrid;
    private final ResultContainer result = new ResultContainer();
    private final ContainerListener gridListener = this::slotsChanged;
    private boolean craftingVisible = true;
    /**
     * This value never equals what sendCrafting computes, which is MIN_VALUE + 1 with no core, so
     * the first broadcast always sends the pattern list.
     */
    private int craftingVersion = Integer.MIN_VALUE;
    private Set<StackKey> craftableKeys = Set.of();

    @Nullable private List<JobsPayload.View> sentJobs;
    /**
     * Starts at the limit so the first broadcast checks jobs immediately; sentJobs is null then,
     * so the list is always sent once.
     */
    private int jobsTimer = JOBS_TICKS;

    @Nullable private StackKey previewKey;
    private long previewAmount;

    private long nextPreview;

    /** Client-side constructor, driven by the block position in the menu-open buffer. */
    public TerminalMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        // The client copy gets a null block entity, so every server-only path below (values, sync,
        // crafting, result) is skipped on this side.
        this(id, inv, buf.readBlockPos(), new SimpleContainerData(DATA_COUNT), null, false);
    }

    /** Crafting-terminal client opener — same buffer, the crafting layout. */
    public static TerminalMenu crafting(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        return new TerminalMenu(id, inv, buf.readBlockPos(), new SimpleContainerData(DATA_COUNT),
                null, true);
    }

    /** Server-side constructor with the live block entity. */
    public TerminalMenu(int id, Inventory inv, TerminalBlockEntity terminal) {
        this(id, inv, terminal.getBlockPos(), new SimpleContainerData(DATA_COUNT), terminal,
                terminal.crafting());
    }

    protected TerminalMenu(int id, Inventory inv, BlockPos pos, ContainerData data,
                           @Nullable TerminalBlockEntity terminal, boolean crafting) {
        super(crafting ? ModMenus.CRAFTING_TERMINAL.get() : ModMenus.TERMINAL.get(), id);
        this.crafting = crafting;
        this.pos = pos;
        this.player = inv.player;
        this.data = data;
        this.terminal = terminal;
        this.access = ContainerLevelAccess.create(inv.player.level(), pos);
        // The server uses the block entity's own grid, so grid items stay with the block. The
        // client gets a local nine-slot container that the menu's slot sync fills.
        this.craftGrid = terminal == null ? new SimpleContainer(9)
                : terminal.craftGrid();

        // Hotbar first (below the inventory rows), then the three main inventory rows.
        for (int col = 0; col < 9; col++) {
            // The hotbar sits three 18-pixel rows plus a 4-pixel gap below the main rows, at
            // INVENTORY_Y + 58.
            addSlot(new Slot(inv, col, 8 + col * 18, INVENTORY_Y + 58));
        }
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                addSlot(new Slot(inv, col + row * 9 + 9, 8 + col * 18,
                        INVENTORY_Y + row * 18));
            }
        }

        // The crafting terminal appends the grid + result after the player
        // slots, so index 45 stays the result slot for quickMoveStack.
        if (crafting) {
            for (int row = 0; row < 3; row++) {
                for (int col = 0; col < 3; col++) {
                    addSlot(new GridSlot(craftGrid, col + row * 3, CRAFT_X + col * 18,
                            CRAFT_Y + row * 18));
                }
            }
            addSlot(new ResultSlot(result, 0, RESULT_X, RESULT_Y));
        }

        addDataSlots(data);

        // Only a server crafting menu listens to the grid. The listener is removed again in
        // removed(), and the initial calls fill the result slot and data before the first sync.
        if (terminal != null && crafting) {
            craftGrid.addListener(gridListener);
            updateResult();
            updateValues();
        }
    }

    public BlockPos pos() {
        return pos;
    }

    public boolean crafting() {
        return crafting;
    }

    /**
     * Repositions the slots: each is replaced by a copy at the new coordinates that
     * keeps its container, container slot and menu index.
     */
    public void layout(int invY, int craftX, int craftY, int resultX, int resultY) {
        // Each slot is rebuilt by its menu index. For example, i = 20 gives p = 11, which places
        // it in column 2, row 1, at x = 44 and y = invY + 18. A plain terminal has only 36 slots
        // and so never reaches the grid or result branches.
        for (int i = 0; i < slots.size(); i++) {
            Slot old = slots.get(i);
            Slot moved;
            if (i < COLUMNS) {
                moved = new Slot(old.container, old.getContainerSlot(),
                        GRID_X + i * 18, invY + 3 * 18 + 4);
            } else if (i < PLAYER_SLOTS) {
                int p = i - COLUMNS;
                moved = new Slot(old.container, old.getContainerSlot(),
                        GRID_X + p % 9 * 18, invY + p / 9 * 18);
            } else if (i < RESULT_SLOT) {
                int g = i - FIRST_GRID_SLOT;
                moved = new GridSlot(old.container, old.getContainerSlot(),
                        craftX + g % 3 * 18, craftY + g / 3 * 18);
            } else {
                moved = new ResultSlot(old.container, old.getContainerSlot(),
                        resultX, resultY);
            }
            // A freshly built Slot lacks the index that addSlot assigned, and menu clicks find
            // slots by that index.
            moved.index = old.index;
            slots.set(i, moved);
        }
    }

    public @Nullable TerminalBlockEntity terminal() {
        return terminal;
    }

    public Player player() {
        return player;
    }

    public SimpleContainer craftGrid() {
        return craftGrid;
    }

    public ResultContainer resultContainer() {
        return result;
    }

    /** Whether the crafting UI's slots accept interaction — on only while its tab is open. */
    public void setCraftingVisible(boolean visible) {
        this.craftingVisible = visible;
    }

    @Override
    public void slotsChanged(Container container) {
        // Changes to the player inventory also arrive here, but only grid changes recompute the
        // result.
        if (container == craftGrid && crafting) {
            updateResult();
        }
        super.slotsChanged(container);
    }

    /** Recompute the crafting result slot from the current grid. */
    void updateResult() {
        // The result is computed only on the server; the client sees it through normal slot sync.
        if (terminal == null || !crafting || player.level().isClientSide) {
            return;
        }
        result.setItem(0, TerminalCrafting.result(player.level(), craftGrid));
    }

    /** Queues a craft preview for (key, amount); it is computed and sent on a later tick. */
    void requestPreview(StackKey key, long amount) {
        // Only the latest request is kept; a newer one overwrites a pending one before
        // sendCrafting handles it.
        this.previewKey = key;
        this.previewAmount = amount;
    }

    /** Resends the job list on the next tick. */
    void forceJobs() {
        jobsTimer = JOBS_TICKS;
        sentJobs = null;
    }

    public int value(int index) {
        return data.get(index);
    }

    public long wide(int index) {
        // Rebuilds a 48-bit value from three 16-bit slots, low part first. For example, 70000 is
        // stored as 4464, 1 and 0, and reads back as 4464 | 1 << 16.
        return (data.get(index) & 0xFFFFL)
                | (((long) data.get(index + 1) & 0xFFFFL) << 16)
                | (((long) data.get(index + 2) & 0xFFFFL) << 32);
    }

    public NodeStatus status() {
        NodeStatus[] values = NodeStatus.values();
        int id = data.get(0);
        // Any out-of-range id falls back to NO_CORE instead of throwing.
        return id >= 0 && id < values.length ? values[id] : NodeStatus.NO_CORE;
    }

    public long used() {
        return wide(1);
    }

    public long capacity() {
        return wide(4);
    }

    public long types() {
        return (data.get(7) & 0xFFFFL) | (((long) data.get(8) & 0xFFFFL) << 16);
    }

    /** Energy metering (slot 9/12): the network's budget used and its per-tick cap. */
    public int operations() {
        return data.get(9);
    }

    public int operationsPerTick() {
        return data.get(12);
    }

    /** The network Core's status id (slot 10), or {@code -1} when there is no Core. */
    public int coreStatus() {
        // The server stores the id plus one, so a zero slot (no core) reads back as -1.
        return data.get(10) - 1;
    }

    /** The network Core's FE fill in permille (slot 11). */
    public int energyPermille() {
        return data.get(11);
    }

    /**
     * The network's storage view — only available where the menu has its block entity
     * (the server side); the client learns its stock through the sync packets.
     */
    public @Nullable NetStorage storage() {
        LogisticsNet net = terminal == null ? null : terminal.net();
        return net == null ? null : net.storage();
    }

    /** The network's active Core, or {@code null} if there is no network / no Core. */
    public @Nullable CoreBlockEntity core() {
        LogisticsNet net = terminal == null ? null : terminal.net();
        return net == null ? null : net.activeCore();
    }

    /**
     * Dereferences terminal unchecked; both callers run it only when terminal is non-null. With no
     * network or storage, every storage figure is sent as 0.
     */
    private void updateValues() {
        NodeStatus status = terminal.deviceStatus();
        data.set(0, status.ordinal());
        LogisticsNet net = terminal.net();
        NetStorage storage = net == null ? null : net.storage();
        long used = storage == null ? 0 : storage.used();
        long capacity = storage == null ? 0 : storage.capacity();
        long types = storage == null ? 0 : storage.stock().types();
        setWide(1, used);
        setWide(4, capacity);
        data.set(7, (int) (types & 0xFFFF));
        data.set(8, (int) ((types >>> 16) & 0xFFFF));
        // Budget figures are capped at 0xFFFF so they fit one 16-bit slot.
        data.set(9, net == null ? 0 : Math.min(0xFFFF, net.budget().used()));
        data.set(12, net == null ? 0 : Math.min(0xFFFF, net.budget().perTick()));
        CoreBlockEntity core = net == null ? null : net.activeCore();
        data.set(10, core == null ? 0 : core.status().id() + 1);
        int max = core == null ? 0 : core.energy().getMaxEnergyStored();
        // For example, 500 FE of a 2000 FE maximum gives 500 * 1000 / 2000 = 250. A non-positive
        // maximum gives 0 instead of dividing by zero.
        data.set(11, max <= 0 ? 0 : (int) (core.energy().getEnergyStored() * 1000L / max));
    }

    private void setWide(int index, long value) {
        // Negative values become 0, and values above 2^48 − 1 are capped so the top slot never
        // overflows.
        long clamped = Math.max(0L, Math.min(value, (1L << 48) - 1L));
        data.set(index, (int) (clamped & 0xFFFF));
        data.set(index + 1, (int) ((clamped >>> 16) & 0xFFFF));
        data.set(index + 2, (int) ((clamped >>> 32) & 0xFFFF));
    }

    @Override
    public void broadcastChanges() {
        if (terminal != null) {
            // Status values are refreshed every 10 broadcasts, not every tick.
            if (++valueTimer >= 10) {
                valueTimer = 0;
                updateValues();
            }
            // Grid refill runs only when the block entity has a transfer configured, once per
            // REFILL_TICKS broadcasts.
            if (crafting && terminal.transfer() != null
                    && ++refillTimer >= GridTransfer.REFILL_TICKS) {
                refillTimer = 0;
                GridTransfer.refill(player, this);
            }
            // sendCrafting runs first so that a changed craftable set clears synced. The stock
            // sync on the same tick then resends a full view with the new craftable flags.
            if (player instanceof ServerPlayer serverPlayer) {
                sendCrafting(serverPlayer);
                for (StockSyncPayload pkt : collectSync(false)) {
                    PacketDistributor.sendToPlayer(serverPlayer, pkt);
                }
            }
        }
        super.broadcastChanges();
    }

    /**
     * Push the craftable-set / pattern list (when they change), the job list
     * (checked every {@link #JOBS_TICKS} ticks, sent only when it differs) and a
     * pending craft preview (at most one every 5 ticks).
     */
    private void sendCrafting(ServerPlayer player) {
        CoreBlockEntity core = core();
        // A missing core gets its own fixed version, so losing the core also triggers a resend,
        // this time of an empty pattern list.
        int version = core == null ? Integer.MIN_VALUE + 1 : core.crafting().version();
        if (version != craftingVersion) {
            craftingVersion = version;
            craftableKeys = craftable(core);
            synced = false;
            PacketDistributor.sendToPlayer(player, patterns(core));
        }
        if (++jobsTimer >= JOBS_TICKS) {
            jobsTimer = 0;
            List<JobsPayload.View> jobs = jobs(core);
            // The job list is compared with the last one sent, so an unchanged list costs no
            // packet.
            if (!jobs.equals(sentJobs)) {
                sentJobs = jobs;
                PacketDistributor.sendToPlayer(player, new JobsPayload(containerId, jobs));
            }
        }
        long now = player.level().getGameTime();
        // Previews are limited to one per PREVIEW_TICKS of game time. A null result clears the
        // request without sending anything.
        if (previewKey != null && now >= nextPreview) {
            CraftPreviewPayload preview = TerminalCrafting.preview(this, previewKey, previewAmount);
            previewKey = null;
            nextPreview = now + TerminalCrafting.PREVIEW_TICKS;
            if (preview != null) {
                PacketDistributor.sendToPlayer(player, preview);
            }
        }
    }

    /**
     * The stock payloads this terminal's client needs: one full view on attach, then
     * throttled deltas of the keys that changed since this menu's last view. Empty when
     * nothing changed. {@code now} skips the interval throttle.
     */
    public List<StockSyncPayload> collectSync(boolean now) {
        NetStorage storage = storage();
        // A full view is built on first sync, after synced is cleared, or when the network's
        // storage object differs from the subscribed one. If the storage became null, this path
        // sends one empty full payload, which lets the client clear its list.
        if (!synced || storage != fed) {
            // First sync, or the storage changed: drop the old subscription and
            // subscribe to the current storage's feed.
            if (fed != null && fed != storage) {
                fed.feed().unsubscribe(this);
            }
            fed = storage;
            synced = true;
            syncTimer = 0;
            List<StockSyncPayload.Entry> entries = new ArrayList<>();
            if (storage != null) {
                storage.feed().subscribe(this);
                storage.stock();
                // The set returned here is discarded, since the full view that follows already
                // covers every stocked key.
                storage.changesFor(this);
                storage.stock().forEach((key, count) -> entries.add(entry(key, count)));
                // Craftable and keep-stocked keys that are not in stock still get a
                // zero entry so the client can list them.
                Set<StackKey> seeds = new HashSet<>(craftableKeys);
                CoreBlockEntity core = core();
                if (core != null) {
                    seeds.addAll(core.crafting().keep().keySet());
                }
                for (StackKey seed : seeds) {
                    // Seeds already in stock were added by forEach above, so only absent ones get
                    // a zero entry and none is listed twice.
                    if (storage.amount(seed) <= 0) {
                        entries.add(entry(seed, 0));
                    }
                }
            }
            return chunks(entries, true);
        }
        if (storage == null) {
            return List.of();
        }
        // The timer counts calls. With an interval of 4, three calls return nothing and the fourth
        // builds a delta. The Math.max guard treats a zero or negative config value as 1, and now
        // = true skips the wait.
        if (!now && ++syncTimer < Math.max(1, Config.TERMINAL_SYNC_INTERVAL.get())) {
            return List.of();
        }
        syncTimer = 0;
        storage.stock();
        // Only keys reported as changed for this subscriber are resent, each with its current
        // amount.
        Set<StackKey> changed = storage.changesFor(this);
        if (changed.isEmpty()) {
            return List.of();
        }
        List<StockSyncPayload.Entry> entries = new ArrayList<>(changed.size());
        for (StackKey key : changed) {
            entries.add(entry(key, storage.amount(key)));
        }
        return chunks(entries, false);
    }

    /**
     * Every entry carries the craftable flag from the cached set and the core's keep-stocked
     * target, which is 0 without a core.
     */
    protected StockSyncPayload.Entry entry(StackKey key, long count) {
        CoreBlockEntity core = core();
        long keep = core == null ? 0 : core.crafting().keepTarget(key);
        return new StockSyncPayload.Entry(key, count, craftableKeys.contains(key), keep);
    }

    private static Set<StackKey> craftable(@Nullable CoreBlockEntity core) {
        if (core == null) {
            return Set.of();
        }
        Set<StackKey> keys = new HashSet<>();
        // A key counts as craftable if any recipe source reachable through the core's network has
        // a non-empty output; the HashSet removes duplicates.
        for (RecipeSource source : core.crafting().sources(core.net())) {
            if (!source.output().isEmpty()) {
                keys.add(ItemKey.of(source.output()));
            }
        }
        return keys;
    }

    private PatternsPayload patterns(@Nullable CoreBlockEntity core) {
        if (core == null) {
            return new PatternsPayload(containerId, 0, List.of());
        }
        List<PatternsPayload.View> views = new ArrayList<>();
        for (Pattern pattern : core.crafting().patterns()) {
            // The payload is capped at 4096 patterns. Each pattern keeps at most nine item inputs,
            // drops non-item keys, and clamps counts to 1–99 for display stacks.
            if (views.size() >= 4096) {
                break;
            }
            List<ItemStack> inputs = new ArrayList<>();
            for (RecipeSource.Input input : pattern.inputs()) {
                if (inputs.size() < 9 && input.key() instanceof ItemKey item) {
                    inputs.add(item.toStack((int) Math.max(1, Math.min(99, input.count()))));
                }
            }
            views.add(new PatternsPayload.View(pattern.id(), pattern.output().copy(), inputs));
        }
        // The payload also carries the pattern capacity from the core's chip values; with no core
        // both are zero or empty.
        return new PatternsPayload(containerId,
                CraftingManager.maxPatterns(core.chipValues()), views);
    }

    private List<JobsPayload.View> jobs(@Nullable CoreBlockEntity core) {
        if (core == null) {
            return List.of();
        }
        List<JobsPayload.View> views = new ArrayList<>();
        for (Job job : core.crafting().jobs()) {
            // Caps the list at 256 jobs and each job's reason arguments at eight.
            if (views.size() >= 256) {
                break;
            }
            List<StackKey> args = job.reasonArgs().size() > 8
                    ? job.reasonArgs().subList(0, 8)
                    : job.reasonArgs();
            // List.copyOf snapshots the arguments, since subList is a view of the job's own list.
            // That keeps the equals check against sentJobs from seeing later changes to a live
            // job. A null reason becomes an empty id.
            views.add(new JobsPayload.View(job.id(), job.target(), job.amount(),
                    job.state().key(), job.reason() == null ? "" : job.reason().id(),
                    List.copyOf(args), job.progressPermille(), Job.KEEP.equals(job.source())));
        }
        return views;
    }

    private List<StockSyncPayload> chunks(List<StockSyncPayload.Entry> entries, boolean full) {
        List<StockSyncPayload> out = new ArrayList<>();
        int size = entries.size();
        // An empty delta produces no payload, but an empty full view still sends one marked both
        // full and last, so the client replaces its list.
        if (size == 0) {
            if (full) {
                out.add(new StockSyncPayload(containerId, true, true, List.of()));
            }
            return out;
        }
        // Splits entries into payloads of 1000. For example, 2500 entries give three payloads of
        // 1000, 1000 and 500, and only the third is flagged last. The full flag is the same on all
        // of them.
        for (int i = 0; i < size; i += 1000) {
            int end = Math.min(size, i + 1000);
            out.add(new StockSyncPayload(containerId, full, end == size,
                    List.copyOf(entries.subList(i, end))));
        }
        return out;
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        // Pairs with the listener added in the constructor, so a closed menu no longer recomputes
        // results for the shared grid.
        if (terminal != null && crafting) {
            craftGrid.removeListener(gridListener);
        }
        // Leave the storage's change feed.
        if (fed != null) {
            // Leaving the feed when the menu closes stops the storage from tracking changes for a
            // menu that will never read them.
            fed.feed().unsubscribe(this);
            fed = null;
        }
    }

    @Override
    public boolean stillValid(Player player) {
        // Both sides check the block and distance. Only the server, which has the block entity,
        // also checks the player's network access.
        if (!stillValid(access, player, crafting ? ModBlocks.CRAFTING_TERMINAL.get()
                : ModBlocks.TERMINAL.get())) {
            return false;
        }
        return terminal == null || NetAccess.mayUseNode(player, terminal);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int slotIndex) {
        // Shift-clicks do nothing on the client, and their results reach it through the server's
        // slot sync. Returning EMPTY on every path stops the caller from repeating the move.
        if (slotIndex < 0 || slotIndex >= slots.size() || player.level().isClientSide) {
            return ItemStack.EMPTY;
        }
        // Shift-clicking the result crafts through TerminalCrafting.craftStack rather than moving
        // the displayed stack.
        if (slotIndex == RESULT_SLOT && crafting) {
            TerminalCrafting.craftStack(player, this);
            return ItemStack.EMPTY;
        }
        Slot slot = slots.get(slotIndex);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        // Reached only for grid slots, since the result slot was handled above. Their items go
        // back into the 36 player slots, and anything that does not fit stays in the grid.
        if (slotIndex >= PLAYER_SLOTS) {
            // Grid slots return their items into the player's inventory.
            moveItemStackTo(slot.getItem(), 0, PLAYER_SLOTS, false);
            slot.setChanged();
            return ItemStack.EMPTY;
        }
        // Shift-click a player item into the network.
        if (TerminalActions.insertFromSlot(player, this, slot.getItem()) > 0) {
            // The slot is marked changed only if the network accepted at least one item.
            slot.setChanged();
        }
        return ItemStack.EMPTY;
    }

    /** Grid slots follow the crafting tab's visibility so hidden items can't move. */
    private class GridSlot extends Slot {
        GridSlot(Container container, int slot, int x, int y) {
            super(container, slot, x, y);
        }

        @Override
        public boolean isActive() {
            // A hidden crafting tab deactivates the grid slots, so clicks cannot reach their
            // items.
            return craftingVisible;
        }
    }

    /** Result slot: read-only; taking the result consumes the grid ingredients. */
    private class ResultSlot extends Slot {
        ResultSlot(Container container, int slot, int x, int y) {
            super(container, slot, x, y);
        }

        @Override
        public boolean isActive() {
            return craftingVisible;
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            // Nothing can be put into the result; it only changes through updateResult.
            return false;
        }

        @Override
        public void onTake(Player player, ItemStack stack) {
            if (!player.level().isClientSide && terminal != null) {
                // On the server, taking the result fires the crafted-item hook, consumes the grid
                // ingredients, and then recomputes the result from what is left.
                stack.onCraftedBy(player.level(), player, stack.getCount());
                TerminalCrafting.consume(player, TerminalMenu.this);
                updateResult();
            }
            super.onTake(player, stack);
        }
    }
}
