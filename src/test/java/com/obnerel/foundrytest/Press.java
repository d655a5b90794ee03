/*
 * Registers a machine with its blocks, items, block entity type, recipe type and recipe
 * serializer, and exposes each machine's two-slot item handler as a block capability.
 * Press.register must be called with the mod bus before any deferred holder here is resolved.
 * PressBlock makes a Machine for each placed block and gives the server a ticker. On each tick,
 * Machine.tick finds a matching PressRecipe, counts progress, moves items from slot 0 into slot 1
 * and keeps the block's LIT state in step with whether it ran. Slots and progress persist through
 * saveAdditional and loadAdditional.
 */
package com.obnerel.foundrytest;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * A small machine as another mod would ship it: an input and an output slot offered as an item
 * handler, pressing its input by a recipe of its own type ({@code foundrytest:press}) in
 * {@link #TIME} ticks, lit while it works, standing still while powered by redstone. Three
 * blocks: {@code mill} and {@code sieve} (uncertain) are in the machines data map, {@code press}
 * is not and is named like the recipe type.
 */
public final class Press {
    /**
     * Number of uninterrupted running ticks per cycle: progress reaches 1 on the first running
     * tick, and the tenth consecutive one reaches 10 and completes the press.
     */
    public static final int TIME = 10;

    /**
     * Each of these registers is attached to the mod bus in register; the holders created from
     * them resolve only after that has run.
     */
    static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("foundrytest");
    static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("foundrytest");
    static final DeferredRegister<BlockEntityType<?>> ENTITIES = DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "foundrytest");
    static final DeferredRegister<RecipeType<?>> TYPES = DeferredRegister.create(Registries.RECIPE_TYPE, "foundrytest");
    static final DeferredRegister<RecipeSerializer<?>> SERIALIZERS = DeferredRegister.create(Registries.RECIPE_SERIALIZER, "foundrytest");

    public static final DeferredBlock<PressBlock> MILL = BLOCKS.register("mill", () -> new PressBlock(BlockBehaviour.Properties.of()));
    public static final DeferredBlock<PressBlock> SIEVE = BLOCKS.register("sieve", () -> new PressBlock(BlockBehaviour.Properties.of()));
    public static final DeferredBlock<PressBlock> PRESS = BLOCKS.register("press", () -> new PressBlock(BlockBehaviour.Properties.of()));
    public static final DeferredItem<BlockItem> MILL_ITEM = ITEMS.registerSimpleBlockItem("mill", MILL);
    public static final DeferredItem<BlockItem> SIEVE_ITEM = ITEMS.registerSimpleBlockItem("sieve", SIEVE);
    public static final DeferredItem<BlockItem> PRESS_ITEM = ITEMS.registerSimpleBlockItem("press", PRESS);
    public static final DeferredItem<Item> PLATE = ITEMS.registerItem("plate", Item::new);
    /**
     * One block entity type serves all three blocks, so each of them gets a Machine, the same
     * ticker and the same capability.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<Machine>> MACHINE = ENTITIES.register("press",
            () -> BlockEntityType.Builder.of(Machine::new, MILL.get(), SIEVE.get(), PRESS.get()).build(null));
    /**
     * The recipe manager files PressRecipes under this type, and Machine.tick fetches them through
     * it.
     */
    public static final DeferredHolder<RecipeType<?>, RecipeType<PressRecipe>> TYPE = TYPES.register("press", () -> new RecipeType<>() {
    });
    /**
     * The inner lambda is the serializer itself; it supplies PressRecipe.CODEC.
     */
    public static final DeferredHolder<RecipeSerializer<?>, RecipeSerializer<PressRecipe>> SERIALIZER = SERIALIZERS.register("press",
            () -> () -> PressRecipe.CODEC);

    private Press() {
    }

    static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        ENTITIES.register(modBus);
        TYPES.register(modBus);
        SERIALIZERS.register(modBus);
        // The handler is looked up when the capability event fires, after registration, so
        // MACHINE.get() resolves. The side argument is ignored, so every face gets the same
        // handler, including for extraction from the output slot.
        modBus.addListener(RegisterCapabilitiesEvent.class,
                event -> event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, MACHINE.get(), (machine, side) -> machine.items));
    }

    /** {"ingredient": ..., "count": n, "result": stack, "chance": percent the result comes out}. */
    public record PressRecipe(Ingredient input, int count, ItemStack result, int chance) implements Recipe<RecipeInput> {
        /**
         * Only ingredient and result are required. A missing count reads as 1 and a missing chance
         * as 100, and on encoding, values equal to those defaults are left out.
         */
        static final MapCodec<PressRecipe> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Ingredient.CODEC_NONEMPTY.fieldOf("ingredient").forGetter(PressRecipe::input),
                Codec.INT.optionalFieldOf("count", 1).forGetter(PressRecipe::count),
                ItemStack.CODEC.fieldOf("result").forGetter(PressRecipe::result),
                Codec.INT.optionalFieldOf("chance", 100).forGetter(PressRecipe::chance)
        ).apply(i, PressRecipe::new));

        @Override
        public boolean matches(RecipeInput in, Level level) {
            // Looks only at slot 0, which must pass the ingredient and hold at least count items:
            // with count 3, a matching stack of 2 fails and a stack of 3 or more passes.
            return input.test(in.getItem(0)) && in.getItem(0).getCount() >= count;
        }

        @Override
        public ItemStack assemble(RecipeInput in, HolderLookup.Provider registries) {
            // Returns a copy, so the caller can change or place the stack without altering the
            // recipe's stored result.
            return result.copy();
        }

        @Override
        public boolean canCraftInDimensions(int width, int height) {
            // There is no crafting grid, so every size is accepted.
            return true;
        }

        @Override
        public ItemStack getResultItem(HolderLookup.Provider registries) {
            // Unlike assemble, this hands out the record's own stack, so a caller that changes it
            // changes the recipe.
            return result;
        }

        @Override
        public NonNullList<Ingredient> getIngredients() {
            // Repeats the one ingredient count times, so a recipe with count 3 lists three
            // identical entries.
            return NonNullList.withSize(count, input);
        }

        @Override
        public RecipeSerializer<?> getSerializer() {
            return SERIALIZER.get();
        }

        @Override
        public RecipeType<?> getType() {
            return TYPE.get();
        }
    }

    public static final class PressBlock extends Block implements EntityBlock {
        /**
         * Reuses the vanilla lit property; it stays false until a Machine's tick finds it can run.
         */
        public static final BooleanProperty LIT = BlockStateProperties.LIT;

        PressBlock(BlockBehaviour.Properties properties) {
            super(properties);
            // The state definition already holds LIT here, because the Block constructor calls
            // createBlockStateDefinition before this line; every block starts unlit.
            registerDefaultState(stateDefinition.any().setValue(LIT, false));
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(LIT);
        }

        @Override
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            return new Machine(pos, state);
        }

        @Override
        public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
            // Ticks only on the server and only for the MACHINE type, which is what makes the cast
            // to Machine sound; clients get null and never run recipe logic.
            return level.isClientSide || type != MACHINE.get() ? null : (lvl, pos, st, be) -> ((Machine) be).tick(lvl, pos, st);
        }
    }

    /**
     * Keeps one block's input and output slots and its cycle progress, and advances them once per
     * server tick.
     */
    public static final class Machine extends BlockEntity {
        /** Slot 0 takes anything, slot 1 is filled only by the machine. */
        final ItemStackHandler items = new ItemStackHandler(2) {
            @Override
            public boolean isItemValid(int slot, ItemStack stack) {
                // Inserting through the handler is accepted only into slot 0; tick fills slot 1
                // with setStackInSlot, which does not consult this check.
                return slot == 0;
            }

            @Override
            protected void onContentsChanged(int slot) {
                // Marks the block entity dirty, so a change to either slot is saved with the
                // chunk.
                setChanged();
            }
        };
        /**
         * Consecutive running ticks so far; reset to 0 on any tick that cannot run and after each
         * completed cycle.
         */
        private int progress;

        Machine(BlockPos pos, BlockState state) {
            super(MACHINE.get(), pos, state);
        }

        void tick(Level level, BlockPos pos, BlockState state) {
            // A one-slot view of the live input slot, rebuilt each tick; getItem ignores its
            // index, so any index reads slot 0.
            RecipeInput in = new RecipeInput() {
                @Override
                public ItemStack getItem(int index) {
                    return items.getStackInSlot(0);
                }

                @Override
                public int size() {
                    return 1;
                }
            };
            PressRecipe recipe = null;
            // There is no break, so when several recipes match, the last one in the manager's
            // order wins.
            for (RecipeHolder<PressRecipe> holder : level.getRecipeManager().getAllRecipesFor(TYPE.get())) {
                if (holder.value().matches(in, level)) recipe = holder.value();
            }
            ItemStack out = items.getStackInSlot(1);
            // Because && binds before ||, the output must be empty, or must hold the same item and
            // components with room for one more result. With 62 plates, a stack limit of 64 and a
            // result of 2, it runs (64 ≤ 64); with a result of 3 it stops. A redstone signal at
            // the block also stops it.
            boolean run = recipe != null && !level.hasNeighborSignal(pos)
                    && (out.isEmpty() || ItemStack.isSameItemSameComponents(out, recipe.result())
                    && out.getCount() + recipe.result().getCount() <= out.getMaxStackSize());
            // Any tick that cannot run discards partial progress, so a machine blocked for a
            // single tick starts its TIME count over.
            progress = run ? progress + 1 : 0;
            if (run && progress >= TIME) {
                progress = 0;
                // Input is taken before the chance roll, so a failed roll still consumes count
                // items and yields nothing.
                items.extractItem(0, recipe.count(), false);
                // nextInt(100) gives 0 to 99, so chance 100 always produces, chance 0 never does,
                // and chance 25 succeeds on 25 of the 100 values.
                if (ThreadLocalRandom.current().nextInt(100) < recipe.chance()) {
                    // out was read before extraction, and slot 1 is untouched in between, so it is
                    // still current and the summed count was already checked against the stack
                    // limit.
                    items.setStackInSlot(1, out.isEmpty() ? recipe.result().copy() : out.copyWithCount(out.getCount() + recipe.result().getCount()));
                }
            }
            // Writes the state only when LIT differs, which avoids a block update every tick;
            // UPDATE_ALL notifies neighbours and sends the change to clients.
            if (state.getValue(PressBlock.LIT) != run) level.setBlock(pos, state.setValue(PressBlock.LIT, run), Block.UPDATE_ALL);
        }

        @Override
        protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
            // The keys Items and Progress must match those read in loadAdditional.
            tag.put("Items", items.serializeNBT(registries));
            tag.putInt("Progress", progress);
        }

        @Override
        protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
            // getCompound gives an empty tag when Items is missing.
            items.deserializeNBT(registries, tag.getCompound("Items"));
            // A tag without Progress reads as 0, so that machine starts its cycle fresh.
            progress = tag.getInt("Progress");
        }
    }
}
