// Stand-in for Minecraft's API: a block type with its state definition, drops and placement hooks.
package net.minecraft.world.level.block;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public class Block extends BlockBehaviour {
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_ALL = 3;
    public static final int UPDATE_ALL_IMMEDIATE = 11;

    protected final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultState;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        createBlockStateDefinition(builder);
        stateDefinition = builder.create();
        defaultState = stateDefinition.any();
    }

    /** A shape in pixels (0-16), as block models give them. */
    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        return new VoxelShape(x1 / 16, y1 / 16, z1 / 16, x2 / 16, y2 / 16, z2 / 16);
    }

    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
    }

    protected final void registerDefaultState(BlockState state) {
        defaultState = state;
    }

    public final BlockState defaultBlockState() {
        return defaultState;
    }

    public StateDefinition<Block, BlockState> getStateDefinition() {
        return stateDefinition;
    }

    @Nullable
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState();
    }

    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer,
            ItemStack stack) {
    }

    public String getDescriptionId() {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(this);
        return "block." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }

    public MutableComponent getName() {
        return Component.translatable(getDescriptionId());
    }

    /** Drops a stack at the block (kept in the level's dropped items). */
    public static void popResource(Level level, BlockPos pos, ItemStack stack) {
        // Minecraft spawns an item entity at a random offset and honours the block-drop game rule;
        // here the stack is only appended to the level's dropped-items list.
        if (!level.isClientSide && !stack.isEmpty()) {
            level.droppedItems().add(stack);
        }
    }

    /** Drops what the block's loot table gives. */
    public static void dropResources(BlockState state, Level level, BlockPos pos, @Nullable BlockEntity entity) {
        if (!level.isClientSide) {
            for (ItemStack stack : getDrops(state, entity)) {
                popResource(level, pos, stack);
            }
        }
    }

    /**
     * The drops from {@code data/<ns>/loot_table/blocks/<path>.json}: every item entry of every pool,
     * with {@code minecraft:copy_components} taken from the block entity. No table, no drops.
     */
    public static List<ItemStack> getDrops(BlockState state, @Nullable BlockEntity entity) {
        List<ItemStack> drops = new ArrayList<>();
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        // The table is looked up on the classpath, not in the loaded data packs.
        String path = "data/" + id.getNamespace() + "/loot_table/blocks/" + id.getPath() + ".json";
        InputStream in = Block.class.getClassLoader().getResourceAsStream(path);
        if (in == null) {
            return drops;
        }
        JsonObject table;
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            table = JsonParser.parseReader(reader).getAsJsonObject();
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        for (JsonElement pool : array(table, "pools")) {
            for (JsonElement element : array(pool.getAsJsonObject(), "entries")) {
                JsonObject entry = element.getAsJsonObject();
                // Unlike Minecraft's loot evaluation, pool rolls and conditions are ignored and
                // each plain item entry drops once, while composite entries such as alternatives
                // drop nothing.
                if (!"minecraft:item".equals(entry.get("type").getAsString())) {
                    continue;
                }
                ItemStack stack = new ItemStack(
                        BuiltInRegistries.ITEM.get(ResourceLocation.parse(entry.get("name").getAsString())));
                // Functions other than copy_components, such as set_count, are skipped, so every
                // drop is a single item.
                for (JsonElement function : array(entry, "functions")) {
                    JsonObject fn = function.getAsJsonObject();
                    if ("minecraft:copy_components".equals(fn.get("function").getAsString()) && entity != null) {
                        copyComponents(entity.collectComponents(), fn, stack);
                    }
                }
                drops.add(stack);
            }
        }
        return drops;
    }

    private static JsonArray array(JsonObject object, String name) {
        return object.has(name) ? object.getAsJsonArray(name) : new JsonArray();
    }

    private static void copyComponents(DataComponentMap from, JsonObject function, ItemStack stack) {
        // The exclude list that Minecraft's copy_components also reads is ignored here.
        if (function.has("include")) {
            for (JsonElement name : function.getAsJsonArray("include")) {
                copy(from, BuiltInRegistries.DATA_COMPONENT_TYPE.get(ResourceLocation.parse(name.getAsString())), stack);
            }
        } else {
            for (DataComponentType<?> type : from.keySet()) {
                copy(from, type, stack);
            }
        }
    }

    private static <T> void copy(DataComponentMap from, @Nullable DataComponentType<T> type, ItemStack stack) {
        T value = type == null ? null : from.get(type);
        if (value != null) {
            stack.set(type, value);
        }
    }

    @Override
    public String toString() {
        return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}";
    }
}
