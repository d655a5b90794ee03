// Stand-in for NeoForge's API: one config of a mod (its type, spec and file name).
package net.neoforged.fml.config;

import java.util.Locale;

import net.neoforged.neoforge.common.ModConfigSpec;

public class ModConfig {
    private final Type type;
    private final ModConfigSpec spec;
    private final String fileName;

    /** Host-internal: made by ModContainer.registerConfig. */
    public ModConfig(Type type, ModConfigSpec spec, String modId) {
        this.type = type;
        this.spec = spec;
        this.fileName = modId + "-" + type.name().toLowerCase(Locale.ROOT) + ".toml";
    }

    public Type getType() {
        return type;
    }

    public ModConfigSpec getSpec() {
        return spec;
    }

    /** The file name under the config directory, {@code <modid>-<type>.toml}. */
    public String getFileName() {
        return fileName;
    }

    public enum Type {
        CLIENT,
        SERVER
    }
}
