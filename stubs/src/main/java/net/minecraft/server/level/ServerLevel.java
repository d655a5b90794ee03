// Stand-in for Minecraft's API: the server's level, with saved data, a client mirror and a level file.
package net.minecraft.server.level;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final Level client;
    private final DimensionDataStorage dataStorage;
    private final Map<BlockPos, List<Watcher>> watchers = new HashMap<>();

    private record Watcher(BooleanSupplier valid, Runnable listener) {
    }

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, Path worldDir) {
        super(dimension, false);
        this.server = server;
        this.client = new Level(dimension, true);
        this.dataStorage = new DimensionDataStorage(worldDir.resolve("data"), registryAccess());
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    /** Host: the client side's copy of this level. */
    public Level clientLevel() {
        return client;
    }

    /** Host: tells {@code listener} whenever the block at pos changes, while {@code valid} holds. */
    public void watch(BlockPos pos, BooleanSupplier valid, Runnable listener) {
        watchers.computeIfAbsent(pos.immutable(), p -> new ArrayList<>()).add(new Watcher(valid, listener));
    }

    @Override
    protected void blockChanged(BlockPos pos) {
        client.mirrorBlock(pos, getBlockState(pos), getBlockEntity(pos), registryAccess());
        List<Watcher> list = watchers.get(pos);
        if (list != null) {
            for (Watcher watcher : new ArrayList<>(list)) {
                if (watcher.valid().getAsBoolean()) {
                    watcher.listener().run();
                } else {
                    list.remove(watcher);
                }
            }
        }
    }

    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        // Minecraft's ServerLevel passes the change on to be sent to the players tracking the
        // chunk; this stub sends nothing and only copies a block entity's data packet, when the
        // entity returns one, into the client mirror level.
        BlockEntity entity = getBlockEntity(pos);
        Packet<?> packet = entity == null ? null : entity.getUpdatePacket();
        if (packet instanceof ClientboundBlockEntityDataPacket data) {
            client.mirrorData(data, registryAccess());
        }
    }

    /** Host: one game tick of this level. */
    public void tick() {
        tickBlockEntities();
        client.setGameTime(getGameTime());
    }

    private Path levelFile() {
        return server.getWorldPath(net.minecraft.world.level.storage.LevelResource.ROOT).resolve("level.dat");
    }

    /** Host: writes block states, block entities and game time to {@code <world>/level.dat}, then the saved data. */
    public void save() {
        // Minecraft stores blocks per chunk in region files and keeps world settings in level.dat;
        // this stub writes every block, with its properties and block entity, as one list into
        // level.dat.
        CompoundTag root = new CompoundTag();
        root.putLong("Time", getGameTime());
        ListTag list = new ListTag();
        for (Map.Entry<BlockPos, BlockState> entry : blocks().entrySet()) {
            BlockState state = entry.getValue();
            CompoundTag block = new CompoundTag();
            block.putLong("Pos", entry.getKey().asLong());
            block.putString("Name", BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
            CompoundTag properties = new CompoundTag();
            for (Property<?> property : state.getProperties()) {
                properties.putString(property.getName(), valueName(state, property));
            }
            block.put("Properties", properties);
            BlockEntity entity = getBlockEntity(entry.getKey());
            if (entity != null) {
                block.put("BlockEntity", entity.saveWithFullMetadata(registryAccess()));
            }
            list.add(block);
        }
        root.put("Blocks", list);
        try {
            Files.createDirectories(levelFile().getParent());
            NbtIo.writeCompressed(root, levelFile());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        dataStorage.save();
    }

    private static <T extends Comparable<T>> String valueName(BlockState state, Property<T> property) {
        return property.getName(state.getValue(property));
    }

    /** Host: reads back what {@link #save} wrote (nothing when there is no file); entities get onLoad after all are in. */
    public void load() {
        if (!Files.exists(levelFile())) {
            return;
        }
        CompoundTag root;
        try {
            root = NbtIo.readCompressed(levelFile(), NbtAccounter.unlimitedHeap());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        setGameTime(root.getLong("Time"));
        client.setGameTime(getGameTime());
        List<BlockEntity> loaded = new ArrayList<>();
        for (Tag element : root.getList("Blocks", Tag.TAG_COMPOUND)) {
            CompoundTag block = (CompoundTag) element;
            BlockPos pos = BlockPos.of(block.getLong("Pos"));
            Block type = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(block.getString("Name")));
            BlockState state = type.defaultBlockState();
            CompoundTag properties = block.getCompound("Properties");
            for (String name : properties.getAllKeys()) {
                Property<?> property = type.getStateDefinition().getProperty(name);
                if (property != null) {
                    state = withValue(state, property, properties.getString(name));
                }
            }
            BlockEntity entity = block.contains("BlockEntity")
                    ? BlockEntity.loadStatic(pos, state, block.getCompound("BlockEntity"), registryAccess())
                    : null;
            putLoaded(pos, state, entity);
            if (entity != null) {
                loaded.add(entity);
            }
        }
        for (BlockEntity entity : loaded) {
            entity.onLoad();
        }
        for (BlockPos pos : blocks().keySet()) {
            client.mirrorBlock(pos, getBlockState(pos), getBlockEntity(pos), registryAccess());
        }
    }

    private static <T extends Comparable<T>> BlockState withValue(BlockState state, Property<T> property, String name) {
        return property.getValue(name).map(value -> state.setValue(property, value)).orElse(state);
    }

    /** Host: the level unloads its block entities (server stop). */
    public void unload() {
        for (BlockEntity entity : blockEntities()) {
            entity.onChunkUnloaded();
        }
    }
}
