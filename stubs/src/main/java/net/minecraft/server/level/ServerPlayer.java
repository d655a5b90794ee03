// Stand-in for Minecraft's API: a player on the server: menus opened for the client, and the game's actions.
package net.minecraft.server.level;

import java.util.function.Consumer;

import com.mojang.authlib.GameProfile;

import io.netty.buffer.Unpooled;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class ServerPlayer extends Player {
    private final MinecraftServer server;
    private int containerCounter;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    /**
     * Opens the provider's menu: builds the server menu, writes the extra data, and when this is the
     * client's player opens the client menu and screen from that data and links the two menus.
     */
    public void openMenu(MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraData) {
        if (containerMenu != inventoryMenu) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return;
        containerMenu = menu;
        RegistryFriendlyByteBuf data = new RegistryFriendlyByteBuf(Unpooled.buffer(), level().registryAccess());
        extraData.accept(data);
        Player client = Minecraft.getInstance().player;
        if (client != null && client.getUUID().equals(getUUID())) {
            menu.setClientMenu(MenuScreens.openFromServer(menu.getType(), menu.containerId, provider.getDisplayName(), data));
            menu.sendAllDataToRemote();
        }
    }

    /** Closes the open menu, and its client copy and screen when there is one. */
    public void closeContainer() {
        AbstractContainerMenu menu = containerMenu;
        doCloseContainer();
        AbstractContainerMenu clientMenu = menu.clientMenu();
        if (clientMenu == null) return;
        menu.setClientMenu(null);
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player != null && minecraft.player.containerMenu == clientMenu) {
            minecraft.player.doCloseContainer();
            if (minecraft.screen != null) minecraft.setScreen(null);
        }
    }

    /** Host-internal, once per server tick: closes a menu that is no longer valid, else syncs it. */
    public void tick() {
        if (containerMenu != inventoryMenu && !containerMenu.stillValid(this)) {
            closeContainer();
        }
        containerMenu.broadcastChanges();
    }

    /**
     * Host-internal: a right click with the hand's item on a face of the block at pos, as the game
     * runs it: the block's useItemOn, then (main hand, passed on) its useWithoutItem, then the item's
     * useOn (block items place their block). Sneaking with an item in hand skips the block.
     */
    public InteractionResult useItemOn(InteractionHand hand, BlockPos pos, Direction face) {
        Level level = level();
        ItemStack stack = getItemInHand(hand);
        Vec3 location = new Vec3(pos.getX() + 0.5 + face.getStepX() * 0.5, pos.getY() + 0.5 + face.getStepY() * 0.5,
                pos.getZ() + 0.5 + face.getStepZ() * 0.5);
        BlockHitResult hit = new BlockHitResult(location, face, pos, false);
        boolean holding = !getMainHandItem().isEmpty() || !getItemInHand(InteractionHand.OFF_HAND).isEmpty();
        if (!(isShiftKeyDown() && holding)) {
            BlockState state = level.getBlockState(pos);
            ItemInteractionResult result = state.useItemOn(stack, level, this, hand, hit);
            if (result.consumesAction()) return result.result();
            if (result == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION && hand == InteractionHand.MAIN_HAND) {
                InteractionResult used = state.useWithoutItem(level, this, hit);
                if (used.consumesAction()) return used;
            }
        }
        if (stack.isEmpty()) return InteractionResult.PASS;
        return stack.getItem().useOn(new UseOnContext(this, hand, hit));
    }

    /** Host-internal: a right click with the hand's item in the air (the item's use). */
    public InteractionResult useItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (stack.isEmpty()) return InteractionResult.PASS;
        InteractionResultHolder<ItemStack> result = stack.getItem().use(level(), this, hand);
        ItemStack after = result.getObject();
        if (after != stack || after.getCount() != stack.getCount()) {
            setItemInHand(hand, after.isEmpty() ? ItemStack.EMPTY : after);
        }
        return result.getResult();
    }

    /** Host-internal: the player breaks the block; it drops what its loot table gives. */
    public boolean breakBlock(BlockPos pos) {
        return level().destroyBlock(pos, true, this);
    }
}
