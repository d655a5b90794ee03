/*
 * Boots the mod: the loader calls the constructor with the mod event bus, and the constructor
 * attaches each deferred register, the creative tab register and the payload listener to that bus.
 * It also starts the grid upkeep on the game bus and registers a server and a client config spec
 * with the mod container. Deferred registers hand their entries to the game only when the bus
 * fires the registry events, so each supplier runs after all of these registers are attached.
 */
package com.obnerel.foundrylogistics;

import com.obnerel.foundrylogistics.net.LogisticsGrids;
import com.obnerel.foundrylogistics.network.ModPayloads;
import com.obnerel.foundrylogistics.registry.ModBlockEntities;
import com.obnerel.foundrylogistics.registry.ModBlocks;
import com.obnerel.foundrylogistics.registry.ModDataComponents;
import com.obnerel.foundrylogistics.registry.ModItems;
import com.obnerel.foundrylogistics.registry.ModMenus;
import com.obnerel.foundrylogistics.registry.ModRecipes;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** The mod's entry point: attaches every register to the mod bus and registers the configs. */
@Mod("foundrylogistics")
public class FoundryLogistics {
    /**
     * The tab below resolves only because this register is attached to the mod bus in the
     * constructor.
     */
    private static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "foundrylogistics");

    /** Lists every block item in ModBlocks.items() order, then the drive. */
    private static final DeferredHolder<CreativeModeTab, CreativeModeTab> TAB = TABS.register("main",
            () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.foundrylogistics"))
                    .icon(() -> new ItemStack(ModBlocks.CORE_ITEM.get()))
                    .displayItems((parameters, output) -> {
                        // Entries are fetched with get() only when the tab builds its contents,
                        // after the block and item registers have filled in.
                        ModBlocks.items().forEach(item -> output.accept(item.get()));
                        // LoadModTest expects exactly ten tab entries, so adding a block item or
                        // another item here changes that count.
                        output.accept(ModItems.DRIVE.get());
                    })
                    .build());

    public FoundryLogistics(IEventBus modEventBus, ModContainer container) {
        ModDataComponents.register(modEventBus);
        ModBlocks.register(modEventBus);
        ModItems.register(modEventBus);
        ModBlockEntities.register(modEventBus);
        ModMenus.register(modEventBus);
        ModRecipes.register(modEventBus);
        TABS.register(modEventBus);
        // A listener rather than a direct call: ModPayloads.register runs when the bus posts the
        // event type named by its parameter.
        modEventBus.addListener(ModPayloads::register);
        // Grid upkeep listens on the game bus, not the mod bus.
        LogisticsGrids.register();
        // The order of these two calls is the order LoadModTest expects from getConfigs(): server,
        // then client.
        container.registerConfig(ModConfig.Type.SERVER, Config.SPEC);
        container.registerConfig(ModConfig.Type.CLIENT, ClientConfig.SPEC);
    }
}
