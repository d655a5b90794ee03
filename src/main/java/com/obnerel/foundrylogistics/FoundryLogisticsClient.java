/*
 * Client-only entry point of the mod. The constructor registers NeoForge's generic configuration
 * screen as the mod's config screen, and the nested subscriber handles three client events. During
 * client setup it adds a drive item property driven by chip count. During screen registration it
 * binds each menu type to its screen class. During renderer registration it attaches the drive bay
 * block entity renderer.
 */
package com.obnerel.foundrylogistics;

import com.obnerel.foundrylogistics.client.CoreScreen;
import com.obnerel.foundrylogistics.client.DriveBayRenderer;
import com.obnerel.foundrylogistics.client.DriveBayScreen;
import com.obnerel.foundrylogistics.client.MachineLinkScreen;
import com.obnerel.foundrylogistics.client.PortScreen;
import com.obnerel.foundrylogistics.client.TerminalScreen;
import com.obnerel.foundrylogistics.registry.ModBlockEntities;
import com.obnerel.foundrylogistics.registry.ModItems;
import com.obnerel.foundrylogistics.registry.ModMenus;
import com.obnerel.foundrylogistics.storage.DriveItem;

import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

/**
 * dist = CLIENT means this class is constructed only on the physical client, so the client-only
 * imports are never loaded on a dedicated server.
 */
@Mod(value = "foundrylogistics", dist = Dist.CLIENT)
public class FoundryLogisticsClient {

    public FoundryLogisticsClient(ModContainer container) {
        // ConfigurationScreen::new serves as the factory, giving the mod an in-game config screen
        // built from its registered specs.
        container.registerExtensionPoint(IConfigScreenFactory.class, ConfigurationScreen::new);
    }

    @EventBusSubscriber(modid = "foundrylogistics", value = Dist.CLIENT)
    public static class ClientModBusEvents {

        @SubscribeEvent
        static void onClientSetup(FMLClientSetupEvent event) {
            // enqueueWork defers the registration to the main thread instead of running it in the
            // parallel setup phase.
            event.enqueueWork(() -> ItemProperties.register(
                    ModItems.DRIVE.get(),
                    ResourceLocation.fromNamespaceAndPath("foundrylogistics", "chips"),
                    (stack, level, entity, seed) -> DriveItem.chipCount(stack) / 4f));
        }

        @SubscribeEvent
        static void onRegisterScreens(RegisterMenuScreensEvent event) {
            event.register(ModMenus.CORE.get(),
                    (menu, inventory, title) -> new CoreScreen(menu, inventory, title));
            event.register(ModMenus.DRIVE_BAY.get(),
                    (menu, inventory, title) -> new DriveBayScreen(menu, inventory, title));
            event.register(ModMenus.TERMINAL.get(),
                    (menu, inventory, title) -> new TerminalScreen(menu, inventory, title));
            // The crafting terminal menu reuses TerminalScreen, so both terminal menus open the
            // same screen class.
            event.register(ModMenus.CRAFTING_TERMINAL.get(),
                    (menu, inventory, title) -> new TerminalScreen(menu, inventory, title));
            event.register(ModMenus.PORT.get(),
                    (menu, inventory, title) -> new PortScreen(menu, inventory, title));
            event.register(ModMenus.LINK.get(),
                    (menu, inventory, title) -> new MachineLinkScreen(menu, inventory, title));
        }

        @SubscribeEvent
        static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
            // DriveBayRenderer::new acts as the renderer provider and is called with the renderer
            // context whenever renderers are created.
            event.registerBlockEntityRenderer(ModBlockEntities.DRIVE_BAY.get(), DriveBayRenderer::new);
        }
    }
}
