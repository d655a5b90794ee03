package com.obnerel.foundrylogistics.storage;

import com.mojang.logging.LogUtils;
import com.obnerel.foundrylogistics.Config;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.saveddata.SavedData;

import org.slf4j.Logger;

/**
 * The data of one drive: the stored amount per key, saved as {@code foundrylogistics_drive_<uuid>}.
 *
 * <p>The used units are recalculated on load; the saved {@code Used} value is informational only.
 */
public final class DriveStorage extends SavedData {
    public static final int VERSION = 1;
    public static final String PREFIX = "foundrylogistics_drive_";

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Stored amounts per key, in insertion order, in the key's own amount (items or mB). */
    private final Map<StackKey, Long> entries = new LinkedHashMap<>();
    /**
     * Entries whose key could not be loaded: kept as they are so they are saved again, and still counted
     * in {@link #used}.
     */
    private final List<CompoundTag> unknown = new ArrayList<>();
    /**
     * Rounded units of all entries, including unknown ones. The per-type overhead is added only in
     * used().
     */
    private long units;

    /** The data name for the drive with this UUID. */
    public static String name(UUID id) {
        return PREFIX + id;
    }

    public static SavedData.Factory<DriveStorage> factory() {
        return new SavedData.Factory<>(DriveStorage::new, DriveStorage::load, null);
    }

    // ---- read ----

    public long amount(StackKey key) {
        return entries.getOrDefault(key, 0L);
    }

    public int types() {
        return entries.size() + unknown.size();
    }

    /** The stored units plus the configured overhead per type. */
    public long used() {
        // Example: 100 units, 3 types and an overhead of 8 give 124.
        return units + (long) types() * Config.TYPE_OVERHEAD.get();
    }

    public boolean isEmpty() {
        return entries.isEmpty() && unknown.isEmpty();
    }

    public void forEach(BiConsumer<StackKey, Long> action) {
        entries.forEach(action);
    }

    // ---- write ----

    /**
     * Inserts as much as fits, returning the accepted amount in the key's own amount.
     *
     * @param capacity capacity in units
     */
    public long insert(StackKey key, long amount, long capacity, boolean simulate) {
        if (amount <= 0)
            return 0;
        long old = amount(key);
        // May be negative when the drive is already over capacity.
        long free = capacity - used();
        // A new type also takes the per-type overhead
        if (old == 0)
            free -= Config.TYPE_OVERHEAD.get();
        // The largest total that fits, computed in whole units on top of the units already taken
        long oldUnits = key.units(old);
        // Negative free space counts as 0, so a partly filled unit can still be topped up.
        // Example: 1500 mB holds 2 units; with free 0 the total may reach 2000, so 500 mB is
        // accepted.
        long maxTotal = key.amountForUnits(oldUnits + Math.max(0, free));
        long accepted = Math.min(amount, maxTotal - old);
        if (accepted <= 0)
            return 0;
        if (!simulate) {
            entries.put(key, old + accepted);
            // Applies only the change in rounded units, so units stays equal to the sum over all
            // entries without a recount.
            units += key.units(old + accepted) - oldUnits;
            setDirty();
        }
        return accepted;
    }

    public long extract(StackKey key, long amount, boolean simulate) {
        long old = amount(key);
        // A key that is absent, or a non-positive amount, takes nothing.
        long taken = Math.min(old, amount);
        if (taken <= 0)
            return 0;
        if (!simulate) {
            long rest = old - taken;
            // Empty keys are removed so they stop counting as a type and release the overhead.
            if (rest == 0)
                entries.remove(key);
            else
                entries.put(key, rest);
            units += key.units(rest) - key.units(old);
            setDirty();
        }
        return taken;
    }

    // ---- cleanup ----

    /**
     * Deletes the drive data files in {@code dataDir} that have no entries, reading them straight from disk.
     *
     * @return the number of deleted files
     */
    public static int deleteEmptyFiles(Path dataDir) {
        int deleted = 0;
        // Only files with the drive prefix are matched.
        try (DirectoryStream<Path> files = Files.newDirectoryStream(dataDir, PREFIX + "*.dat")) {
            for (Path file : files) {
                try {
                    CompoundTag root = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
                    // Reads the saved file as last written, so changes held only in memory are not
                    // seen. A missing list counts as empty.
                    if (root.getCompound("data").getList("Entries", Tag.TAG_COMPOUND).isEmpty()) {
                        Files.delete(file);
                        deleted++;
                    }
                } catch (IOException | RuntimeException e) {
                    // One unreadable file is logged and skipped; the others are still checked.
                    LOGGER.warn("Could not check the drive data {}", file, e);
                }
            }
        } catch (IOException e) {
            LOGGER.warn("Could not list the drive data in {}", dataDir, e);
        }
        return deleted;
    }

    // ---- persistence ----

    @Override public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putInt("Version", VERSION);
        ListTag list = new ListTag();
        entries.forEach((key, count) -> {
            CompoundTag entry = new CompoundTag();
            entry.put("Key", key.save(registries));
            entry.putLong("Count", count);
            list.add(entry);
        });
        // Entries with unknown keys are written back unchanged
        for (CompoundTag entry : unknown)
            list.add(entry.copy());
        tag.put("Entries", list);
        tag.putLong("Used", used()); // informational; recalculated on load
        return tag;
    }

    public static DriveStorage load(CompoundTag tag, HolderLookup.Provider registries) {
        DriveStorage storage = new DriveStorage();
        for (Tag element : tag.getList("Entries", Tag.TAG_COMPOUND)) {
            CompoundTag entry = (CompoundTag) element;
            long count = entry.getLong("Count");
            // Non-positive counts are dropped and never become types.
            if (count <= 0)
                continue;
            CompoundTag keyTag = entry.getCompound("Key");
            StackKey key = StackKey.load(keyTag, registries);
            if (key == null) {
                // Keep the entry as it is and count its units: fluids by the bucket, anything else one per item
                storage.unknown.add(entry.copy());
                // Rounds up like FluidKey.units: 1500 mB counts as 2 units.
                storage.units += keyTag.contains("Fluid") ? (count + FluidKey.MB_PER_UNIT - 1) / FluidKey.MB_PER_UNIT : count;
            } else {
                // Duplicate keys in the saved list are summed into one entry.
                storage.entries.merge(key, count, Long::sum);
            }
        }
        // Units are computed after merging, so two 500 mB entries of one fluid give 1 unit, not 2.
        storage.entries.forEach((entryKey, entryCount) -> storage.units += entryKey.units(entryCount));
        return storage;
    }
}
