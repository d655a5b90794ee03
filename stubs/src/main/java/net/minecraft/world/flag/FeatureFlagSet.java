// Stand-in for Minecraft's API: the set of enabled features; this host has no optional features.
package net.minecraft.world.flag;

public final class FeatureFlagSet {
    static final FeatureFlagSet EMPTY = new FeatureFlagSet();

    private FeatureFlagSet() {}
}
