// Stand-in for NeoForge's API: a loaded mod with its id, metadata, configs and extension points.
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

public class ModContainer {
    private final String modId;
    private final ModInfo modInfo;
    private final List<ModConfig> configs = new ArrayList<>();
    private final Map<Class<?>, Object> extensionPoints = new HashMap<>();

    /** Host-internal: made by the loader. */
    public ModContainer(String modId, String displayName) {
        this.modId = modId;
        this.modInfo = new ModInfo(displayName);
    }

    public String getModId() {
        return modId;
    }

    public ModInfo getModInfo() {
        return modInfo;
    }

    /** Records the config; the loader reads it from {@code <gamedir>/config/<modid>-<type>.toml}. */
    public void registerConfig(ModConfig.Type type, ModConfigSpec spec) {
        configs.add(new ModConfig(type, spec, modId));
    }

    /** Host-internal: the configs registered so far. */
    public List<ModConfig> getConfigs() {
        return configs;
    }

    public <T> void registerExtensionPoint(Class<T> point, T extension) {
        extensionPoints.put(point, extension);
    }

    /** Host-internal: the extension registered for a point, e.g. the config screen factory. */
    public <T> Optional<T> getCustomExtension(Class<T> point) {
        return Optional.ofNullable(point.cast(extensionPoints.get(point)));
    }

    /** What the mod's metadata file says about it. */
    public static class ModInfo {
        private final String displayName;

        ModInfo(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }
    }
}
