package com.obnerel.foundrylogistics.registry;

import com.obnerel.foundrylogistics.storage.DriveItem;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Items that are not block items. Block items live in ModBlocks. */
public final class ModItems {
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("foundrylogistics");

    /**
     * The storage drive; its chips come in through the drive_assembly recipe. Each drive keeps
     * its own id and data, so drives do not stack.
     */
    public static final DeferredItem<DriveItem> DRIVE = ITEMS.registerItem("drive", props -> new DriveItem(props.stacksTo(1)));

    private ModItems() {}

    public static void register(IEventBus modEventBus) {
        ITEMS.register(modEventBus);
    }
}
