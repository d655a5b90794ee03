/*
 * Declares two data map types, one keyed by item registry entries and one by block entries, whose
 * values are read from data packs through the given codecs. The annotated subscriber registers
 * both on RegisterDataMapTypesEvent. A map type not registered there cannot be loaded or queried.
 */
package com.obnerel.foundrylogistics.registry;

import com.obnerel.foundrylogistics.chip.ChipInfo;
import com.obnerel.foundrylogistics.link.MachineProfile;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.datamaps.DataMapType;
import net.neoforged.neoforge.registries.datamaps.RegisterDataMapTypesEvent;

/** Data maps registered by the mod. */
@EventBusSubscriber(modid = "foundrylogistics")
public final class ModDataMaps {
    /** Chip data per item; synced to clients. */
    public static final DataMapType<Item, ChipInfo> CHIP = DataMapType
            .builder(ResourceLocation.fromNamespaceAndPath("foundrylogistics", "chip"), Registries.ITEM, ChipInfo.CODEC)
            .synced(ChipInfo.CODEC, false).build();

    /** Machine profile per block; server side only. */
    public static final DataMapType<Block, MachineProfile> MACHINES = DataMapType
            .builder(ResourceLocation.fromNamespaceAndPath("foundrylogistics", "machines"), Registries.BLOCK, MachineProfile.CODEC)
            .build();

    private ModDataMaps() {}

    @SubscribeEvent
    static void register(RegisterDataMapTypesEvent event) {
        // Passing false to synced marks the chip map as optional, so a client without it can still
        // join. MACHINES has no synced call and stays on the server.
        event.register(CHIP);
        event.register(MACHINES);
    }
}
