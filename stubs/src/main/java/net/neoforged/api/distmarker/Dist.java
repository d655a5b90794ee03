// Stand-in for NeoForge's API: the two physical sides a mod may be loaded on.
package net.neoforged.api.distmarker;

public enum Dist {
    CLIENT,
    DEDICATED_SERVER
}
