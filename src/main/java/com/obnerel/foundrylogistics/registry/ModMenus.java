/*
 * Registers the mod's menu types through IMenuTypeExtension.create, whose factory also receives a
 * RegistryFriendlyByteBuf. The client therefore builds each menu from extra data the server writes
 * when opening it.
 */
package com.obnerel.foundrylogistics.registry;

import com.obnerel.foundrylogistics.core.CoreMenu;
import com.obnerel.foundrylogistics.io.PortMenu;
import com.obnerel.foundrylogistics.link.MachineLinkMenu;
import com.obnerel.foundrylogistics.storage.DriveBayMenu;
import com.obnerel.foundrylogistics.terminal.TerminalMenu;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModMenus {
    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, "foundrylogistics");

    public static final DeferredHolder<MenuType<?>, MenuType<CoreMenu>> CORE =
            MENUS.register("core", () -> IMenuTypeExtension.create(CoreMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<DriveBayMenu>> DRIVE_BAY =
            MENUS.register("drive_bay", () -> IMenuTypeExtension.create(DriveBayMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<TerminalMenu>> TERMINAL =
            MENUS.register("terminal", () -> IMenuTypeExtension.create(TerminalMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<PortMenu>> PORT =
            MENUS.register("port", () -> IMenuTypeExtension.create(PortMenu::new));

    /**
     * The registry id is machine_link, not the field name, so lookups and data files use that id.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<MachineLinkMenu>> LINK =
            MENUS.register("machine_link", () -> IMenuTypeExtension.create(MachineLinkMenu::new));

    /**
     * Reuses the TerminalMenu class under a second menu type, built through TerminalMenu.crafting
     * instead of the constructor. Code that checks only the menu class cannot tell the two apart.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<TerminalMenu>> CRAFTING_TERMINAL =
            MENUS.register("crafting_terminal", () -> IMenuTypeExtension.create(
                    (id, inv, buf) -> TerminalMenu.crafting(id, inv, buf)));

    private ModMenus() {}

    /**
     * Must run on the mod event bus before the registry fires; until then the holders cannot be
     * resolved.
     */
    public static void register(IEventBus modEventBus) {
        MENUS.register(modEventBus);
    }
}
