/*
 * Keeps one LogisticsGrid per server dimension in a static map, created on first request and
 * dropped when that level unloads or the server stops. register hooks four server events: each
 * tick start flushes every grid so pending splits are rebuilt before the tick's work, level unload
 * forgets that dimension's grid, server start deletes empty drive files under the world's data
 * folder, and server stop clears both the grid map and DriveStorages.
 */
package com.obnerel.foundrylogistics.net;

import com.obnerel.foundrylogistics.storage.DriveStorage;
import com.obnerel.foundrylogistics.storage.DriveStorages;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

/** Per-level grid lookup and lifecycle hooks. */
public final class LogisticsGrids {
    /**
     * Keyed by dimension key, so each level has at most one grid and a level that loads again gets
     * a new, empty one.
     */
    private static final Map<ResourceKey<Level>, LogisticsGrid> GRIDS = new HashMap<>();

    private LogisticsGrids() {
    }

    public static LogisticsGrid grid(Level level) {
        if (level.isClientSide) {
            throw new IllegalStateException("The logistics grid lives on the server");
        }
        // Creates the grid lazily on first use; the client check above runs first, so a client
        // level never gets an entry.
        return GRIDS.computeIfAbsent(level.dimension(), key -> new LogisticsGrid());
    }

    @Nullable
    public static LogisticsGrid existing(Level level) {
        // Unlike grid, this never creates a grid, and on the client it returns null instead of
        // throwing.
        return level.isClientSide ? null : GRIDS.get(level.dimension());
    }

    public static void register() {
        // Splits rebuild once per tick here instead of on every broken block.
        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Pre.class,
                event -> GRIDS.values().forEach(LogisticsGrid::flush));
        NeoForge.EVENT_BUS.addListener(LevelEvent.Unload.class, event -> {
            // Client levels never have a grid, so only server levels remove an entry.
            if (event.getLevel() instanceof Level level && !level.isClientSide) {
                GRIDS.remove(level.dimension());
            }
        });
        NeoForge.EVENT_BUS.addListener(ServerAboutToStartEvent.class,
                event -> DriveStorage.deleteEmptyFiles(
                        event.getServer().getWorldPath(LevelResource.ROOT).resolve("data")));
        NeoForge.EVENT_BUS.addListener(ServerStoppedEvent.class, event -> {
            GRIDS.clear();
            DriveStorages.clear();
        });
    }
}
