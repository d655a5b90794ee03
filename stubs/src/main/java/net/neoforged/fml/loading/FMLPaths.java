// Stand-in for NeoForge's API: the game directory (system property host.dir, default "run").
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR;

    public Path get() {
        return Path.of(System.getProperty("host.dir", "run")).toAbsolutePath().normalize();
    }
}
