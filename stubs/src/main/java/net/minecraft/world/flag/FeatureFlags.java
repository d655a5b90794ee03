// Stand-in for Minecraft's API: the default feature flags, which enable everything in this host.
package net.minecraft.world.flag;

public final class FeatureFlags {
    public static final FeatureFlagSet DEFAULT_FLAGS = FeatureFlagSet.EMPTY;
}
