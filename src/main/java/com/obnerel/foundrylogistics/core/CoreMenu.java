/*
 * Container menu for the core screen, with the two chip slots, the player's inventory and hotbar,
 * the core's 15 data values and an owner flag synced to the client. On the server it wraps the
 * real block entity. On the client it is built from a buffer holding only the position, with a
 * fresh chip handler, empty data and a null core. Owner-only actions come in as menu buttons
 * (toggle public, untrust by index) or a trust payload, and broadcastChanges sends the owner name
 * and trusted names as a payload whenever they change.
 */
package com.obnerel.foundrylogistics.core;

import com.obnerel.foundrylogistics.chip.Chips;
import com.obnerel.foundrylogistics.network.AccessListPayload;
import com.obnerel.foundrylogistics.network.TrustPayload;
import com.obnerel.foundrylogistics.registry.ModBlocks;
import com.obnerel.foundrylogistics.registry.ModMenus;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.SlotItemHandler;

import org.jetbrains.annotations.Nullable;

public class CoreMenu extends AbstractContainerMenu {
    public static final int LOGIC_X = 26;
    public static final int MEMORY_X = 26;
    public static final int LOGIC_Y = 24;
    public static final int MEMORY_Y = 50;
    public static final int INVENTORY_Y = 104;

    private final ContainerLevelAccess access;
    private final ContainerData data;
    private final BlockPos pos;
    @Nullable
    private final CoreBlockEntity core;
    private final Player player;
    /** Server tells the client whether the viewer owns (or opped) this core. */
    private final DataSlot owner = DataSlot.standalone();
    /** Last access list sent to the client, so it is only resent on change. */
    @Nullable
    private AccessListPayload sentAccess;

    /**
     * Client-side constructor: slot contents and data arrive through normal menu sync, and
     * server-only paths check that core is null.
     */
    public CoreMenu(int containerId, Inventory inventory, RegistryFriendlyByteBuf buffer) {
        this(containerId, inventory, buffer.readBlockPos(), new CoreBlockEntity.ChipHandler(), new SimpleContainerData(CoreBlockEntity.DATA_COUNT), null);
    }

    public CoreMenu(int containerId, Inventory inventory, CoreBlockEntity core) {
        this(containerId, inventory, core.getBlockPos(), core.chips(), core.data(), core);
    }

    private CoreMenu(int containerId, Inventory inventory, BlockPos pos, IItemHandler chips, ContainerData data, @Nullable CoreBlockEntity core) {
        super(ModMenus.CORE.get(), containerId);
        this.pos = pos;
        this.data = data;
        this.core = core;
        this.player = inventory.player;
        this.access = ContainerLevelAccess.create(inventory.player.level(), pos);
        addSlot(new SlotItemHandler(chips, CoreBlockEntity.LOGIC_SLOT, LOGIC_X, LOGIC_Y));
        addSlot(new SlotItemHandler(chips, CoreBlockEntity.MEMORY_SLOT, MEMORY_X, MEMORY_Y));

        // Inventory indices 9–35 form the three main rows and 0–8 the hotbar, so menu slots 0–1
        // are chips and 2–37 are the player's.
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                addSlot(new Slot(inventory, column + row * 9 + 9, 8 + column * 18, INVENTORY_Y + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            addSlot(new Slot(inventory, column, 8 + column * 18, 162));
        }
        addDataSlots(data);
        addDataSlot(owner);
        // Set only on the server; the client learns the value through the data slot.
        if (core != null) owner.set(isOwner(inventory.player, core) ? 1 : 0);
    }

    /** Ownerless cores are open to anyone; otherwise the owner or an operator. */
    public static boolean isOwner(Player player, CoreBlockEntity core) {
        // Permission level 2 lets operators manage any core.
        return core.owner() == null || core.owner().equals(player.getUUID()) || player.hasPermissions(2);
    }

    /** Client-read: whether this menu's viewer may manage access. */
    public boolean mayManage() {
        return owner.get() == 1;
    }

    /** Client-read from synced data. */
    public boolean isPublic() {
        return data.get(14) == 1;
    }

    /** Buttons: {@link #BUTTON_TOGGLE_ACCESS}, or {@code BUTTON_UNTRUST + index} per listed name. */
    public static final int BUTTON_TOGGLE_ACCESS = 10;

    public static final int BUTTON_UNTRUST = 11;

    @Override
    public boolean clickMenuButton(Player player, int button) {
        // Every button is checked against the real core on the server; the client's mayManage flag
        // only drives the screen.
        if (core == null || !isOwner(player, core)) return false;
        if (button == BUTTON_TOGGLE_ACCESS) {
            core.setPublic(!core.isPublic());
            return true;
        }
        if (button >= BUTTON_UNTRUST) {
            // Indexes the trusted map in insertion order, the same order as the names sent to the
            // client. Example: button 13 gives index 2, the third trusted player; an index past
            // the end returns false.
            int index = button - BUTTON_UNTRUST;
            java.util.List<java.util.UUID> ids = new java.util.ArrayList<>(core.trusted().keySet());
            if (index < ids.size()) {
                core.untrust(ids.get(index));
                return true;
            }
        }
        return false;
    }

    /** Server: a client asked to trust a name. */
    public static void handleTrust(TrustPayload payload, net.neoforged.neoforge.network.handling.IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) return;
        // The payload only acts on the menu the player has open, with a matching window id, still
        // valid and backed by a server-side core.
        if (!(player.containerMenu instanceof CoreMenu menu)
                || menu.containerId != payload.windowId()
                || !menu.stillValid(player)
                || menu.core == null) return;
        trust(player, menu.core, payload.name().trim());
    }

    /** Trust an online player by name; unknown names show a message and fail. */
    public static boolean trust(Player manager, CoreBlockEntity core, String name) {
        // Only online players can be found by name; core.trust then refuses the owner and players
        // already listed.
        if (!isOwner(manager, core) || name.isEmpty() || manager.getServer() == null) return false;
        ServerPlayer target = manager.getServer().getPlayerList().getPlayerByName(name);
        if (target == null) {
            manager.displayClientMessage(Component.translatable("message.foundrylogistics.trust_unknown", name), true);
            return false;
        }
        return core.trust(target.getUUID(), target.getGameProfile().getName());
    }

    @Override
    public void broadcastChanges() {
        if (core != null && player instanceof ServerPlayer serverPlayer) {
            // Compared with the last payload sent, so the access list crosses the network only
            // when the owner name or trusted names change.
            AccessListPayload now = new AccessListPayload(containerId, core.ownerName(), java.util.List.copyOf(core.trusted().values()));
            if (!now.equals(sentAccess)) {
                sentAccess = now;
                net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(serverPlayer, now);
            }
        }
        super.broadcastChanges();
    }

    public BlockPos pos() {
        return pos;
    }

    public int value(int index) {
        return data.get(index);
    }

    public long wide(int low) {
        // Rebuilds a value split into two 16-bit halves. Example: low 0x86A0 and high 1 give
        // 100000.
        return (long) (data.get(low) & 0xFFFF) | (long) (data.get(low + 1) & 0xFFFF) << 16;
    }

    public CoreStatus status() {
        return CoreStatus.byId(data.get(4));
    }

    @Override
    public boolean stillValid(Player player) {
        if (!stillValid(access, player, ModBlocks.CORE.get())) return false;
        // Also closes the menu once the player may no longer use the core.
        return core == null || com.obnerel.foundrylogistics.net.NetAccess.mayUse(player, core);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot source = slots.get(index);
        if (!source.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = source.getItem();
        ItemStack original = stack.copy();
        int inventoryStart = 2;
        int inventoryEnd = slots.size();

        // Chip slots empty into the player area from the end backward; player items go to the
        // logic slot or the memory slot according to chip type, and anything else stays put.
        if (index < inventoryStart) {
            if (!moveItemStackTo(stack, inventoryStart, inventoryEnd, true)) return ItemStack.EMPTY;
        } else if (Chips.isLogic(stack)) {
            if (!moveItemStackTo(stack, CoreBlockEntity.LOGIC_SLOT, CoreBlockEntity.MEMORY_SLOT, false)) return ItemStack.EMPTY;
        } else if (Chips.isMemory(stack)) {
            if (!moveItemStackTo(stack, CoreBlockEntity.MEMORY_SLOT, CoreBlockEntity.MEMORY_SLOT + 1, false)) return ItemStack.EMPTY;
        } else {
            return ItemStack.EMPTY;
        }

        if (stack.isEmpty()) source.setByPlayer(ItemStack.EMPTY);
        else source.setChanged();
        // Returning EMPTY when nothing moved stops the shift-click loop that repeats this call.
        if (stack.getCount() == original.getCount()) return ItemStack.EMPTY;
        source.onTake(player, stack);
        return original;
    }
}
