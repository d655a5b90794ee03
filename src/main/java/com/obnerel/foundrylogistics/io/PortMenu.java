package com.obnerel.foundrylogistics.io;

import com.obnerel.foundrylogistics.net.NodeStatus;
import com.obnerel.foundrylogistics.registry.ModBlocks;
import com.obnerel.foundrylogistics.registry.ModMenus;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.SlotItemHandler;

import org.jetbrains.annotations.Nullable;

/**
 * The port's menu. The nine filter slots are read only and each holds a single
 * copy of the item clicked onto it from the player's inventory; mode, filter mode,
 * redstone, priority and target are changed through buttons.
 */
public class PortMenu extends AbstractContainerMenu {
    /** Slot x of the first filter slot. */
    public static final int FILTER_X = 8;
    public static final int FILTER_Y = 66;
    public static final int INVENTORY_Y = 104;

    public static final int BUTTON_MODE = 0;
    public static final int BUTTON_FILTER_MODE = 1;
    public static final int BUTTON_REDSTONE = 2;
    public static final int BUTTON_PRIORITY_UP = 3;
    public static final int BUTTON_PRIORITY_DOWN = 4;
    public static final int BUTTON_TARGET_UP = 5;
    public static final int BUTTON_TARGET_DOWN = 6;
    public static final int BUTTON_TARGET_UP_STACK = 7;
    public static final int BUTTON_TARGET_DOWN_STACK = 8;

    private final ContainerLevelAccess access;
    private final ContainerData data;
    private final BlockPos pos;
    /** Null on the client, where the menu only reads the synced data. */
    @Nullable
    private final PortBlockEntity port;
    private final net.neoforged.neoforge.items.IItemHandler filter;

    /** Client side: the position comes from the buffer, the filter and data are local mirrors. */
    public PortMenu(int id, Inventory inventory, RegistryFriendlyByteBuf buffer) {
        // Seven values, matching the indices read below: 0 mode, 1 filter mode, 2 redstone, 3
        // priority, 4 status, and 5 and 6 the target halves.
        this(id, inventory, buffer.readBlockPos(), new PortFilter(), new SimpleContainerData(PortBlockEntity.DATA_COUNT), null);
    }

    public PortMenu(int id, Inventory inventory, PortBlockEntity port) {
        this(id, inventory, port.getBlockPos(), port.filter(), port.data(), port);
    }

    private PortMenu(int id, Inventory inventory, BlockPos pos,
                     net.neoforged.neoforge.items.IItemHandler filter, ContainerData data,
                     @Nullable PortBlockEntity port) {
        super(ModMenus.PORT.get(), id);
        this.pos = pos;
        this.data = data;
        this.port = port;
        this.filter = filter;
        this.access = ContainerLevelAccess.create(inventory.player.level(), pos);

        // Filter slots only hold copies set through clicks, so nothing can be
        // placed into them or picked up from them directly.
        for (int slot = 0; slot < PortFilter.SLOTS; slot++) {
            addSlot(new SlotItemHandler(filter, slot, FILTER_X + slot * 18, FILTER_Y) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    return false;
                }

                @Override
                public boolean mayPickup(Player player) {
                    return false;
                }
            });
        }
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                // Menu slots 0 to 8 are the filter, so inventory 9 to 35 becomes menu slots 9 to
                // 35 and the hotbar becomes 36 to 44. The code in clicked and quickMoveStack
                // relies on this order.
                addSlot(new Slot(inventory, column + row * 9 + 9,
                        8 + column * 18, INVENTORY_Y + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            // The hotbar sits 58 below the inventory top, which leaves a 4 pixel gap under the
            // third row (104 + 2 × 18 + 18 = 158).
            addSlot(new Slot(inventory, column, 8 + column * 18, INVENTORY_Y + 58));
        }
        addDataSlots(data);
    }

    public BlockPos pos() {
        return pos;
    }

    public PortMode mode() {
        PortMode[] all = PortMode.values();
        int index = data.get(0);
        // An index outside the enum falls back to LINK, the same default as PortMode.byName.
        return index < 0 || index >= all.length ? PortMode.LINK : all[index];
    }

    public FilterMode filterMode() {
        FilterMode[] all = FilterMode.values();
        int index = data.get(1);
        return index < 0 || index >= all.length ? FilterMode.BLACKLIST : all[index];
    }

    public RedstoneMode redstone() {
        RedstoneMode[] all = RedstoneMode.values();
        int index = data.get(2);
        return index < 0 || index >= all.length ? RedstoneMode.IGNORE : all[index];
    }

    public int priority() {
        // Slot 3 holds the priority plus 10, so a synced 7 reads as -3.
        return data.get(3) - 10;
    }

    public NodeStatus status() {
        return NodeStatus.byOrdinal(data.get(4));
    }

    public int target() {
        // Data slots are synced as 16-bit values, so the target is split into low and high halves.
        // 70000 arrives as 4464 and 1 and is rejoined as 4464 | 1 << 16.
        return (data.get(5) & 0xFFFF) | ((data.get(6) & 0xFFFF) << 16);
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // The client menu has no block entity, so buttons take effect only on the server.
        if (port == null) return false;
        switch (id) {
            case BUTTON_MODE -> port.setMode(port.mode().next());
            case BUTTON_FILTER_MODE -> port.setFilterMode(port.filterMode().next());
            case BUTTON_REDSTONE -> port.setRedstone(port.redstone().next());
            case BUTTON_PRIORITY_UP -> port.setPriority(port.priority() + 1);
            case BUTTON_PRIORITY_DOWN -> port.setPriority(port.priority() - 1);
            case BUTTON_TARGET_UP -> port.setTarget(port.target() + 1);
            case BUTTON_TARGET_DOWN -> port.setTarget(port.target() - 1);
            // Steps by 64, one full stack.
            case BUTTON_TARGET_UP_STACK -> port.setTarget(port.target() + 64);
            case BUTTON_TARGET_DOWN_STACK -> port.setTarget(port.target() - 64);
            default -> { return false; }
        }
        return true;
    }

    @Override
    public void clicked(int slotId, int button, net.minecraft.world.inventory.ClickType clickType, Player player) {
        // Other click types on a filter slot are swallowed and never reach the default handling.
        if (slotId >= 0 && slotId < PortFilter.SLOTS) {
            // Clicking a filter slot sets it to a single copy of the carried item,
            // or clears it when nothing is carried; the carried stack is untouched.
            if (clickType == net.minecraft.world.inventory.ClickType.PICKUP
                    || clickType == net.minecraft.world.inventory.ClickType.QUICK_MOVE
                    || clickType == net.minecraft.world.inventory.ClickType.SWAP) {
                ItemStack carried = getCarried();
                setFilter(slotId, carried.isEmpty() ? ItemStack.EMPTY : carried.copyWithCount(1));
            }
            return;
        }
        super.clicked(slotId, button, clickType, player);
    }

    private void setFilter(int slot, ItemStack stack) {
        // Writes only when the handler is a PortFilter. Other handlers are left as they are.
        if (filter instanceof PortFilter handler) handler.setStackInSlot(slot, stack);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Shift clicking in from the inventory copies the item into the first free
        // filter slot; shift clicking a filter slot clears it.
        if (index < PortFilter.SLOTS) {
            setFilter(index, ItemStack.EMPTY);
            return ItemStack.EMPTY;
        }
        // The inventory stack is only read, never moved. Returning EMPTY keeps the caller from
        // repeating the shift click.
        ItemStack stack = slots.get(index).getItem();
        if (stack.isEmpty()) return ItemStack.EMPTY;
        for (int slot = 0; slot < PortFilter.SLOTS; slot++) {
            // An item already filtered with the same components is not added twice.
            if (ItemStack.isSameItemSameComponents(filter.getStackInSlot(slot), stack)) {
                return ItemStack.EMPTY;
            }
        }
        // When all nine slots are taken, the click does nothing.
        for (int slot = 0; slot < PortFilter.SLOTS; slot++) {
            if (filter.getStackInSlot(slot).isEmpty()) {
                setFilter(slot, stack.copyWithCount(1));
                break;
            }
        }
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        // On the client the port is null, so only the block and distance check applies.
        if (!stillValid(access, player, ModBlocks.PORT.get())) return false;
        // The player must also still be allowed to use the node.
        return port == null || com.obnerel.foundrylogistics.net.NetAccess.mayUseNode(player, port);
    }
}
