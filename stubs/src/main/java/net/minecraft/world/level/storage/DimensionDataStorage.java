// Stand-in for Minecraft's API: the saved data of a level, one compressed NBT file per name.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Path dataDir;
    private final HolderLookup.Provider registries;
    private final Map<String, SavedData> cache = new HashMap<>();

    public DimensionDataStorage(Path dataDir, HolderLookup.Provider registries) {
        this.dataDir = dataDir;
        this.registries = registries;
    }

    /** The loaded data of this name, read from {@code <name>.dat} or made new. */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        SavedData data = cache.get(name);
        if (data == null) {
            Path file = dataDir.resolve(name + ".dat");
            if (Files.exists(file)) {
                try {
                    CompoundTag root = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
                    data = factory.deserializer().apply(root.getCompound("data"), registries);
                } catch (IOException e) {
                    // A read failure throws here, whereas Minecraft logs it and makes the data new
                    // from the factory's constructor.
                    throw new UncheckedIOException(e);
                }
            } else {
                data = factory.constructor().get();
            }
            cache.put(name, data);
        }
        return (T) data;
    }

    /** Writes every dirty data file. */
    public void save() {
        for (Map.Entry<String, SavedData> entry : cache.entrySet()) {
            SavedData data = entry.getValue();
            if (!data.isDirty()) {
                continue;
            }
            CompoundTag root = new CompoundTag();
            root.put("data", data.save(new CompoundTag(), registries));
            try {
                Files.createDirectories(dataDir);
                NbtIo.writeCompressed(root, dataDir.resolve(entry.getKey() + ".dat"));
            } catch (IOException e) {
                // Minecraft logs a failed write and carries on, while here it throws, so this
                // entry and any later ones stay dirty and unsaved.
                throw new UncheckedIOException(e);
            }
            data.setDirty(false);
        }
    }
}
