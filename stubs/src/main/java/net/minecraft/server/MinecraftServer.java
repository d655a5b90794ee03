// Stand-in for Minecraft's API: the integrated server: one overworld, players, the tick loop, saving.
package net.minecraft.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

public class MinecraftServer {
    @Nullable
    private static MinecraftServer current;

    private final Path worldDir;
    private final PlayerList playerList;
    private ServerLevel overworld;

    public MinecraftServer(Path worldDir) {
        this.worldDir = worldDir;
        this.playerList = new PlayerList(this);
    }

    /** Host: the running server, or null. */
    @Nullable
    public static MinecraftServer current() {
        return current;
    }

    /** Host: posts ServerAboutToStartEvent, then creates the overworld and reads it back from disk. */
    public void start() {
        current = this;
        try {
            Files.createDirectories(worldDir.resolve("data"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        NeoForge.EVENT_BUS.post(new ServerAboutToStartEvent(this));
        overworld = new ServerLevel(this, Level.OVERWORLD, worldDir);
        overworld.load();
    }

    /** Host: one tick: ServerTickEvent.Pre, the level, ServerTickEvent.Post, then open menus sync. */
    public void tickServer() {
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre());
        overworld.tick();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post());
        for (ServerPlayer player : playerList.getPlayers()) {
            player.tick();
        }
    }

    /** Host: writes the level file and the saved data. */
    public void saveAll() {
        overworld.save();
    }

    /** Host: saves, unloads the level (LevelEvent.Unload) and posts ServerStoppedEvent. */
    public void stop() {
        saveAll();
        overworld.unload();
        NeoForge.EVENT_BUS.post(new LevelEvent.Unload(overworld));
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(this));
        current = null;
    }

    public ServerLevel overworld() {
        return overworld;
    }

    @Nullable
    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return overworld.dimension().equals(dimension) ? overworld : null;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public RegistryAccess registryAccess() {
        return RegistryAccess.EMPTY;
    }

    public Path getWorldPath(LevelResource resource) {
        return resource == LevelResource.ROOT ? worldDir : worldDir.resolve(resource.id());
    }
}
