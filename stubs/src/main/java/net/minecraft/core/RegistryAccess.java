// Stand-in for Minecraft's API: the registries a level or buffer serialises against (all global here).
package net.minecraft.core;

public interface RegistryAccess extends HolderLookup.Provider {
    /** The one registry access of the stand-in: every registry is a built-in one. */
    RegistryAccess EMPTY = new RegistryAccess() {};
}
