// Stand-in for NeoForge's API: marker for events posted on a mod's own event bus.
package net.neoforged.fml.event;

public interface IModBusEvent {
}
