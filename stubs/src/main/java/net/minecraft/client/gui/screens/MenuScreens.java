// Stand-in for Minecraft's API: which screen opens for which menu type, and opening one for a server menu.
package net.minecraft.client.gui.screens;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

public final class MenuScreens {
    private static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new HashMap<>();

    /** Builds a screen for a client menu. */
    @FunctionalInterface
    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen> {
        U create(T menu, Inventory inventory, Component title);
    }

    /** Host-internal: stores a factory (RegisterMenuScreensEvent.register). */
    public static <M extends AbstractContainerMenu, U extends Screen> void register(MenuType<? extends M> type,
            ScreenConstructor<M, U> factory) {
        SCREENS.put(type, factory);
    }

    /**
     * Host-internal: the server opened a menu for the client's player. Builds the client menu from the
     * menu type's buffer factory, makes it the player's open menu and opens its registered screen.
     * Returns the client menu.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static AbstractContainerMenu openFromServer(MenuType<?> type, int containerId, Component title,
            RegistryFriendlyByteBuf data) {
        Minecraft minecraft = Minecraft.getInstance();
        Inventory inventory = minecraft.player.getInventory();
        AbstractContainerMenu menu = type.create(containerId, inventory, data);
        minecraft.player.containerMenu = menu;
        ScreenConstructor factory = SCREENS.get(type);
        if (factory == null) {
            throw new IllegalStateException("No screen registered for menu type " + type);
        }
        minecraft.setScreen((Screen) factory.create(menu, inventory, title));
        return menu;
    }
}
