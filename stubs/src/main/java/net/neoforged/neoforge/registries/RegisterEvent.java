// Stand-in for NeoForge's API: fired once per registry on the mod bus; DeferredRegisters register their entries on it.
package net.neoforged.neoforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterEvent extends Event implements IModBusEvent {
    private final Registry<?> registry;

    private RegisterEvent(Registry<?> registry) {
        this.registry = registry;
    }

    /** Host-internal: posts one event per registry, in registration order (components, fluids, blocks, items, ...). */
    public static void postAll(IEventBus modBus) {
        for (Registry<?> registry : BuiltInRegistries.ALL) modBus.post(new RegisterEvent(registry));
    }

    public ResourceKey<? extends Registry<?>> getRegistryKey() {
        return registry.key();
    }

    public Registry<?> getRegistry() {
        return registry;
    }
}
