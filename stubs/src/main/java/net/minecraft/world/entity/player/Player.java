// Stand-in for Minecraft's API: a player with a profile, an inventory, hands, an open menu and messages.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Player extends LivingEntity {
    private final GameProfile profile;
    private final Inventory inventory;
    /** The menu that is "open" while no other menu is. */
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    private ItemStack offhand = ItemStack.EMPTY;
    private int permissionLevel;
    private boolean shiftKeyDown;
    private final List<Component> messages = new ArrayList<>();
    private final Abilities abilities = new Abilities();

    public Player(Level level, GameProfile profile) {
        super(level, profile.getId());
        this.profile = profile;
        this.inventory = new Inventory(this);
        this.inventoryMenu = new InventoryMenu(inventory);
        this.containerMenu = inventoryMenu;
    }

    public GameProfile getGameProfile() {
        return profile;
    }

    public Component getName() {
        return Component.literal(profile.getName());
    }

    public Abilities getAbilities() {
        return abilities;
    }

    public Inventory getInventory() {
        return inventory;
    }

    @Override
    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? inventory.getSelected() : offhand;
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) inventory.setItem(inventory.selected, stack);
        else offhand = stack;
    }

    /** Operators have level 2 or more; plain players 0. */
    public boolean hasPermissions(int level) {
        return permissionLevel >= level;
    }

    /** Host-internal: sets the permission level (2 makes an operator). */
    public void setPermissionLevel(int level) {
        this.permissionLevel = level;
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    /** Host-internal: the player sneaks (holds shift) or stops. */
    public void setShiftKeyDown(boolean down) {
        this.shiftKeyDown = down;
    }

    public boolean isSpectator() {
        return false;
    }

    /** Shows the message to the player; here it is recorded in {@link #messages()}. */
    public void displayClientMessage(Component message, boolean actionBar) {
        messages.add(message);
    }

    /** Host-internal: every message shown to this player, oldest first. */
    public List<Component> messages() {
        return messages;
    }

    /** Drops the stack into the level (kept in the level's dropped items). */
    public void drop(ItemStack stack, boolean includeThrowerName) {
        if (!stack.isEmpty() && !level().isClientSide) level().droppedItems().add(stack);
    }

    /** Host-internal: runs the open menu's {@code removed} and falls back to the inventory menu. */
    public void doCloseContainer() {
        if (containerMenu == inventoryMenu) return;
        AbstractContainerMenu menu = containerMenu;
        containerMenu = inventoryMenu;
        menu.removed(this);
    }
}
