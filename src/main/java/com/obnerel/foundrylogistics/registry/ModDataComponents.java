/*
 * Registers four item data component types: a UUID, stored item container contents, a DriveUsage
 * value and a CustomData tag. Each has a persistent codec, so the value is saved with the item
 * stack. Each also has a stream codec, so the value is sent to clients with the stack. register()
 * attaches the register to the mod event bus, and the holders resolve only after that registry
 * fires.
 */
package com.obnerel.foundrylogistics.registry;

import com.obnerel.foundrylogistics.storage.DriveUsage;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemContainerContents;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModDataComponents {
    public static final DeferredRegister.DataComponents COMPONENTS =
            DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE, "foundrylogistics");

    /**
     * UUIDUtil supplies both codecs, so the id is kept the same on disk and over the network.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<UUID>> DRIVE_ID =
            COMPONENTS.registerComponentType("drive_id", builder -> builder
                    .persistent(UUIDUtil.CODEC).networkSynchronized(UUIDUtil.STREAM_CODEC));

    /**
     * Reuses the vanilla container contents codecs, so the stored stacks keep their slot positions
     * when saved or sent.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<ItemContainerContents>> DRIVE_CHIPS =
            COMPONENTS.registerComponentType("drive_chips", builder -> builder
                    .persistent(ItemContainerContents.CODEC)
                    .networkSynchronized(ItemContainerContents.STREAM_CODEC));

    public static final DeferredHolder<DataComponentType<?>, DataComponentType<DriveUsage>> DRIVE_USAGE =
            COMPONENTS.registerComponentType("drive_usage", builder -> builder
                    .persistent(DriveUsage.CODEC)
                    .networkSynchronized(DriveUsage.STREAM_CODEC));

    public static final DeferredHolder<DataComponentType<?>, DataComponentType<CustomData>> CORE_MEMORY =
            COMPONENTS.registerComponentType("core_memory", builder -> builder
                    .persistent(CustomData.CODEC)
                    .networkSynchronized(CustomData.STREAM_CODEC));

    private ModDataComponents() {}

    public static void register(IEventBus modEventBus) {
        COMPONENTS.register(modEventBus);
    }
}
