// Stand-in for Minecraft's API: a world of block states and block entities (server side or client mirror).
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.DataPacks;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.BlockCapability;

import org.jetbrains.annotations.Nullable;

public class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(
            ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("dimension")),
            ResourceLocation.withDefaultNamespace("overworld"));

    public final boolean isClientSide;
    private final ResourceKey<Level> dimension;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final Map<BlockPos, BlockEntityTicker<?>> tickers = new HashMap<>();
    private final Map<BlockPos, Integer> signals = new HashMap<>();
    private final List<ItemStack> dropped = new ArrayList<>();
    private long gameTime;

    /** Host: a level of the given dimension; a client level only mirrors the server's. */
    public Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
    }

    public boolean isClientSide() {
        return isClientSide;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public long getGameTime() {
        return gameTime;
    }

    /** Host: the level clock (the client mirror copies the server's). */
    public void setGameTime(long time) {
        gameTime = time;
    }

    @Nullable
    public MinecraftServer getServer() {
        return null;
    }

    public RegistryAccess registryAccess() {
        return RegistryAccess.EMPTY;
    }

    public RecipeManager getRecipeManager() {
        return DataPacks.recipeManager();
    }

    public FeatureFlagSet enabledFeatures() {
        return FeatureFlags.DEFAULT_FLAGS;
    }

    /** Every position is loaded. */
    public boolean isLoaded(BlockPos pos) {
        return true;
    }

    public BlockState getBlockState(BlockPos pos) {
        BlockState state = blocks.get(pos);
        return state == null ? Blocks.AIR.defaultBlockState() : state;
    }

    @Nullable
    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    /**
     * Replaces the block: the old state's onRemove runs (server side), the block entity is kept for a
     * state change of the same block, else removed and a new one made and loaded.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        pos = pos.immutable();
        BlockState old = getBlockState(pos);
        if (old == state) {
            return false;
        }
        if (state.isAir()) {
            blocks.remove(pos);
        } else {
            blocks.put(pos, state);
        }
        boolean sameBlock = old.is(state.getBlock());
        if (!isClientSide) {
            old.onRemove(this, pos, state, false);
        } else if (!sameBlock) {
            removeBlockEntity(pos);
        }
        BlockEntity entity = blockEntities.get(pos);
        if (entity != null && !(sameBlock && state.hasBlockEntity())) {
            removeBlockEntity(pos);
            entity = null;
        }
        if (entity != null) {
            entity.setBlockState(state);
            updateTicker(entity);
        } else if (state.getBlock() instanceof EntityBlock block) {
            BlockEntity created = block.newBlockEntity(pos, state);
            if (created != null) {
                addBlockEntity(created);
            }
        }
        blockChanged(pos);
        return true;
    }

    /** Breaks the block as the game does: loot-table drops (when asked), then air. */
    public boolean destroyBlock(BlockPos pos, boolean drop, @Nullable Entity breaker) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) {
            return false;
        }
        if (drop) {
            Block.dropResources(state, this, pos, getBlockEntity(pos));
        }
        return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity entity = blockEntities.remove(pos);
        tickers.remove(pos);
        if (entity != null) {
            entity.setRemoved();
        }
    }

    private void addBlockEntity(BlockEntity entity) {
        entity.setLevel(this);
        entity.clearRemoved();
        blockEntities.put(entity.getBlockPos(), entity);
        updateTicker(entity);
        entity.onLoad();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void updateTicker(BlockEntity entity) {
        BlockState state = entity.getBlockState();
        BlockEntityTicker<?> ticker = state.getBlock() instanceof EntityBlock block
                ? block.getTicker(this, state, (net.minecraft.world.level.block.entity.BlockEntityType) entity.getType())
                : null;
        if (ticker == null) {
            tickers.remove(entity.getBlockPos());
        } else {
            tickers.put(entity.getBlockPos(), ticker);
        }
    }

    /** Hook after a block changed at pos (the server mirrors it and tells capability caches). */
    protected void blockChanged(BlockPos pos) {
    }

    /** Asks for the block entity's data to reach clients (the server mirror hands it over). */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    /** Host: advances the clock and runs the block entity tickers. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void tickBlockEntities() {
        gameTime++;
        for (BlockPos pos : new ArrayList<>(tickers.keySet())) {
            BlockEntity entity = blockEntities.get(pos);
            BlockEntityTicker ticker = tickers.get(pos);
            if (entity != null && ticker != null && !entity.isRemoved()) {
                ticker.tick(this, pos, getBlockState(pos), entity);
            }
        }
    }

    /** The redstone power arriving at pos, as set by {@link #setSignal}. */
    public boolean hasNeighborSignal(BlockPos pos) {
        return signals.getOrDefault(pos, 0) > 0;
    }

    /** Host (tests): sets the redstone power (0-15) arriving at pos from its neighbours. */
    public void setSignal(BlockPos pos, int power) {
        if (power <= 0) {
            signals.remove(pos);
        } else {
            signals.put(pos.immutable(), Math.min(15, power));
        }
    }

    @Nullable
    public <T, C> T getCapability(BlockCapability<T, C> capability, BlockPos pos, @Nullable C context) {
        BlockEntity entity = getBlockEntity(pos);
        return entity == null ? null : capability.getCapability(entity, context);
    }

    /** Host: item stacks dropped into this level (block drops, dropped contents). */
    public List<ItemStack> droppedItems() {
        return dropped;
    }

    /** Host: every block entity, in placement order. */
    public List<BlockEntity> blockEntities() {
        return new ArrayList<>(blockEntities.values());
    }

    /** Host: every non-air block. */
    public Map<BlockPos, BlockState> blocks() {
        return new LinkedHashMap<>(blocks);
    }

    /** Host (loading and mirroring): sets a state without any hooks and adds an already built entity. */
    public void putLoaded(BlockPos pos, BlockState state, @Nullable BlockEntity entity) {
        removeBlockEntity(pos);
        if (state.isAir()) {
            blocks.remove(pos);
        } else {
            blocks.put(pos.immutable(), state);
        }
        if (entity != null) {
            entity.setLevel(this);
            blockEntities.put(entity.getBlockPos(), entity);
            updateTicker(entity);
        }
    }

    /** Host (client mirror): copies the server's state at pos, keeping or making the block entity. */
    public void mirrorBlock(BlockPos pos, BlockState state, @Nullable BlockEntity source,
            HolderLookup.Provider registries) {
        BlockEntity mine = blockEntities.get(pos);
        if (source == null) {
            removeBlockEntity(pos);
        } else if (mine == null || mine.getType() != source.getType()) {
            removeBlockEntity(pos);
            mine = state.getBlock() instanceof EntityBlock block ? block.newBlockEntity(pos, state) : null;
            if (mine != null) {
                addBlockEntity(mine);
                mine.handleUpdateTag(source.getUpdateTag(registries), registries);
            }
        } else {
            mine.setBlockState(state);
        }
        if (state.isAir()) {
            blocks.remove(pos);
        } else {
            blocks.put(pos, state);
        }
    }

    /** Host (client mirror): hands a block entity data packet to the mirrored entity. */
    public void mirrorData(ClientboundBlockEntityDataPacket packet, HolderLookup.Provider registries) {
        BlockEntity mine = blockEntities.get(packet.getPos());
        if (mine != null) {
            mine.onDataPacket(null, packet, registries);
        }
    }
}
