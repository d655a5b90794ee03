/*
 * On RegisterCapabilitiesEvent, exposes each block entity's own energy, item or fluid object as a
 * block capability, so other blocks can look them up at these positions.
 */
package com.obnerel.foundrylogistics.registry;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;

@EventBusSubscriber(modid = "foundrylogistics")
public final class ModCapabilities {
    private ModCapabilities() {}

    /**
     * Runs after registration, so the ModBlockEntities holders can be resolved with get() here.
     */
    @SubscribeEvent
    static void register(RegisterCapabilitiesEvent event) {
        // Same view on every side; the direction is ignored.
        event.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, ModBlockEntities.CORE.get(),
                (be, side) -> be.energy());
        // The interface type gets two registrations, one for items and one for fluids, each
        // returning its own view.
        event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, ModBlockEntities.INTERFACE.get(),
                (be, side) -> be.itemView());
        event.registerBlockEntity(Capabilities.FluidHandler.BLOCK, ModBlockEntities.INTERFACE.get(),
                (be, side) -> be.fluidView());
        event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, ModBlockEntities.DRIVE_BAY.get(),
                (be, side) -> be.drives());
    }
}
