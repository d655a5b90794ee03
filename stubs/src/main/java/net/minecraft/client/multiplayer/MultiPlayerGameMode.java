// Stand-in for Minecraft's API: the client's game actions; menu clicks act on the server player's open menu.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;

public class MultiPlayerGameMode {
    private final Minecraft minecraft;

    public MultiPlayerGameMode(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** The server's player for the client player, found by UUID. */
    private ServerPlayer serverPlayer() {
        return MinecraftServer.current().getPlayerList().getPlayer(minecraft.player.getUUID());
    }

    /** The server player's open menu if it has this window id and is still valid, else null. */
    private AbstractContainerMenu openMenu(ServerPlayer player, int containerId) {
        AbstractContainerMenu menu = player == null ? null : player.containerMenu;
        return menu != null && menu.containerId == containerId && menu.stillValid(player) ? menu : null;
    }

    public void handleInventoryMouseClick(int containerId, int slotId, int button, ClickType clickType, Player player) {
        ServerPlayer sp = serverPlayer();
        AbstractContainerMenu menu = openMenu(sp, containerId);
        if (menu != null) {
            menu.clicked(slotId, button, clickType, sp);
            menu.broadcastChanges();
        }
    }

    public void handleInventoryButtonClick(int containerId, int buttonId) {
        ServerPlayer sp = serverPlayer();
        AbstractContainerMenu menu = openMenu(sp, containerId);
        if (menu != null && menu.clickMenuButton(sp, buttonId)) {
            menu.broadcastChanges();
        }
    }

    /** Host-internal: the client closed its container screen; the server player closes its menu. */
    public void closeContainer() {
        ServerPlayer sp = serverPlayer();
        if (sp != null) {
            sp.closeContainer();
        }
        minecraft.player.containerMenu = minecraft.player.inventoryMenu;
    }
}
