package com.obnerel.foundrylogistics.storage;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Access to drive data, kept in the overworld's data storage, and the registry of where each drive is mounted.
 *
 * <p>A drive id can be mounted at one place only; a registration whose holder is unloaded, removed or no longer
 * holds the drive is stale and may be replaced.
 */
public final class DriveStorages {
    public static final int CORE_SLOT = -1;

    private DriveStorages() {
    }

    /** Where a drive is mounted; {@code slot} is {@link #CORE_SLOT} or a slot index of the holder. */
    public record Mount(ResourceKey<Level> dimension, BlockPos pos, int slot) {
    }

    /** Implemented by block entities that can hold mounted drives. */
    public interface Holder {
        boolean holdsMount(UUID id, int slot);
    }

    /**
     * Kept in memory only and never saved; clear() empties it.
     */
    private static final Map<UUID, Mount> MOUNTED = new HashMap<>();

    public static DriveStorage get(MinecraftServer server, UUID id) {
        // Always the overworld, whatever dimension the drive is in. Unknown ids get a new, empty
        // storage.
        return server.overworld().getDataStorage().computeIfAbsent(DriveStorage.factory(), DriveStorage.name(id));
    }

    /** @return true if the drive is now registered at this mount: it was free, already here, or its old mount was stale */
    public static boolean mount(MinecraftServer server, UUID id, Mount mount) {
        Mount current = MOUNTED.get(id);
        // Registering the same mount again succeeds, so repeated mounts by one holder are
        // harmless.
        if (current != null && !current.equals(mount) && !stale(server, id, current))
            return false;
        MOUNTED.put(id, mount);
        return true;
    }

    /** Removes the registration only if it is this mount. */
    public static void unmount(UUID id, Mount mount) {
        // Two-argument remove, so an old holder cannot drop a registration that another mount has
        // since taken over.
        MOUNTED.remove(id, mount);
    }

    /** The current mount of the drive, or null if it is not mounted. */
    @Nullable
    public static Mount mountOf(UUID id) {
        return MOUNTED.get(id);
    }

    public static void clear() {
        MOUNTED.clear();
    }

    private static boolean stale(MinecraftServer server, UUID id, Mount mount) {
        ServerLevel level = server.getLevel(mount.dimension());
        // A missing dimension or an unloaded position counts as stale, so the drive may be mounted
        // elsewhere.
        if (level == null || !level.isLoaded(mount.pos()))
            return true;
        BlockEntity entity = level.getBlockEntity(mount.pos());
        return !(entity instanceof Holder holder)
                || entity.isRemoved() || !holder.holdsMount(id, mount.slot());
    }
}
