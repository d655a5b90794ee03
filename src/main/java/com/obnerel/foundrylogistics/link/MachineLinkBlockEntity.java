package com.obnerel.foundrylogistics.link;

import com.obnerel.foundrylogistics.Config;
import com.obnerel.foundrylogistics.core.CoreBlockEntity;
import com.obnerel.foundrylogistics.crafting.CraftingContext;
import com.obnerel.foundrylogistics.crafting.CraftingManager;
import com.obnerel.foundrylogistics.crafting.CraftingSite;
import com.obnerel.foundrylogistics.crafting.Job;
import com.obnerel.foundrylogistics.crafting.JobState;
import com.obnerel.foundrylogistics.crafting.JobStep;
import com.obnerel.foundrylogistics.crafting.Pattern;
import com.obnerel.foundrylogistics.crafting.Planner;
import com.obnerel.foundrylogistics.crafting.Reason;
import com.obnerel.foundrylogistics.crafting.RecipeSource;
import com.obnerel.foundrylogistics.net.LogisticsNet;
import com.obnerel.foundrylogistics.net.NetAccess;
import com.obnerel.foundrylogistics.net.NetworkNode;
import com.obnerel.foundrylogistics.net.NodeBlockEntity;
import com.obnerel.foundrylogistics.net.NodeStatus;
import com.obnerel.foundrylogistics.net.TargetNodeBlock;
import com.obnerel.foundrylogistics.registry.ModBlockEntities;
import com.obnerel.foundrylogistics.storage.FluidKey;
import com.obnerel.foundrylogistics.storage.ItemKey;
import com.obnerel.foundrylogistics.storage.NetStorage;
import com.obnerel.foundrylogistics.storage.StackKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.neoforged.neoforge.capabilities.BlockCapabilityCache;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.common.crafting.SizedIngredient;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemHandlerHelper;

import org.jetbrains.annotations.Nullable;

/**
 * A Machine Link: a network crafter for the machine it faces. It reads the machine through
 * its profile (see {@link MachineProfile}) and feeds it items and fluids from the network for
 * the recipes the player enabled in the link's menu.
 *
 * When there is no job for it, a link still looks at the machine every second and files
 * whatever is not an input of a known recipe into the network. What does not fit in the
 * network stays in the machine.
 */
public class MachineLinkBlockEntity extends NodeBlockEntity implements CraftingSite, CraftingManager.LinkSources, MenuProvider {

    /** Ticks without movement before a machine with no inputs and no light counts as idle. */
    public static final int IDLE_TICKS = 20;

    /** Recipe sources are rebuilt no more often than this. */
    public static final int SOURCES_TICKS = 20;

    /** Both sync slots: the status, and the reason behind it. */
    public static final int DATA_COUNT = 2;

    // ---------------------------------------------------------------- the operation in hand

    /** The operation this link is carrying out. Written out and read back with the link. */
    private static final class Work {
        /** The job it belongs to. */
        long job;

        /** The recipe step it is doing, by its position in the job. */
        int step;

        /** Which recipe sits in the machine. */
        String recipe = "";

        /** Operations started. Never smaller than the operations credited. */
        long inserted;

        /** Operations already credited to the job. */
        long credited;

        /** Items produced since the operation began. */
        long produced;

        /** Operations written off because an uncertain recipe went idle without producing them. */
        long lost;

        /** Last tick anything moved. */
        long last;
    }

    private final Set<String> enabled = new TreeSet<>();

    /** What is in the machine as far as this link knows, or null. */
    @Nullable
    private Work work;

    /** After releasing an operation, keep collecting until this tick. */
    private long drainUntil = Long.MIN_VALUE / 2;

    /** The recipe that was most recently in the machine. Its inputs are left in place. */
    private String lastRecipe = "";

    @Nullable
    private Reason problem;
    private NodeStatus status = NodeStatus.ONLINE;

    /** Crafts started by this link this tick. */
    private int craftsThisTick;

    // ---------------------------------------------------------------- cached recipe sources

    /** Bumped whenever anything that changes what can be offered changes. */
    private int version;

    private List<RecipeSource> sources = List.of();
    /**
     * Half of Long.MIN_VALUE keeps now - sourcesAt from overflowing while still forcing a rebuild
     * on the first call. A full Long.MIN_VALUE would wrap negative and pass the freshness test.
     */
    private long sourcesAt = Long.MIN_VALUE / 2;
    /**
     * Starts below any real version, so even version 0 misses the cache.
     */
    private int sourcesVersion = -1;

    @Nullable
    private Block sourcesBlock;

    @Nullable
    private BlockCapabilityCache<IItemHandler, @Nullable Direction> itemCache;
    @Nullable
    private BlockCapabilityCache<IFluidHandler, @Nullable Direction> fluidCache;
    @Nullable
    private BlockCapabilityCache<IEnergyStorage, @Nullable Direction> energyCache;

    @Nullable
    private Direction cacheFacing;

    /**
     * Slot 1 carries the reason shifted by one, so 0 means no reason.
     */
    private final ContainerData data = new ContainerData() {
        @Override
        public int get(int index) {
            return switch (index) {
                case 0 -> shownStatus().ordinal();
                case 1 -> {
                    Reason reason = shownReason();
                    yield reason == null ? 0 : reason.ordinal() + 1;
                }
                default -> 0;
            };
        }

        // Values are always computed from the link's state, so writes from the menu are ignored.
        @Override
        public void set(int index, int value) {
        }

        @Override
        public int getCount() {
            return DATA_COUNT;
        }
    };

    public MachineLinkBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.MACHINE_LINK.get(), pos, state);
    }

    @Override
    public NetworkNode.NodeKind kind() {
        return NetworkNode.NodeKind.LINK;
    }

    // ---------------------------------------------------------------- the machine it watches

    private Direction facing() {
        BlockState state = getBlockState();
        return state.hasProperty(TargetNodeBlock.FACING) ? state.getValue(TargetNodeBlock.FACING) : Direction.NORTH;
    }

    /** The block the link faces. */
    public BlockPos targetPos() {
        return worldPosition.relative(facing());
    }

    public BlockState targetState() {
        return level == null ? Blocks.AIR.defaultBlockState() : level.getBlockState(targetPos());
    }

    @Nullable
    public MachineProfile profile() {
        BlockState state = targetState();
        return state.isAir() ? null : LinkProfiles.profile(state);
    }

    /** The recipes of the faced machine, from the server. Empty on the client. */
    public List<MachineRecipe> recipes() {
        MachineProfile profile = profile();
        if (profile == null || !(level instanceof ServerLevel server)) {
            return List.of();
        }
        return LinkProfiles.recipes(server, targetState().getBlock(), profile);
    }

    @Nullable
    private MachineRecipe recipe(String id) {
        MachineProfile profile = profile();
        if (profile == null || !(level instanceof ServerLevel server) || id.isEmpty()) {
            return null;
        }
        return LinkProfiles.recipe(server, targetState().getBlock(), profile, id);
    }

    private void makeCaches() {
        Direction facing = facing();
        // Caches are reused until the link turns to another face. They are only built on the
        // server, so on the client every accessor returns null.
        if (itemCache != null && facing == cacheFacing) {
            return;
        }
        if (!(level instanceof ServerLevel server)) {
            return;
        }
        cacheFacing = facing;
        BlockPos pos = worldPosition.relative(facing);
        // The caches stay valid while the link exists and query the machine from the side that
        // touches the link. No invalidation listener is needed.
        itemCache = BlockCapabilityCache.create(Capabilities.ItemHandler.BLOCK, server, pos, facing.getOpposite(), () -> !isRemoved(), () -> {
        });
        fluidCache = BlockCapabilityCache.create(Capabilities.FluidHandler.BLOCK, server, pos, facing.getOpposite(), () -> !isRemoved(), () -> {
        });
        energyCache = BlockCapabilityCache.create(Capabilities.EnergyStorage.BLOCK, server, pos, facing.getOpposite(), () -> !isRemoved(), () -> {
        });
    }

    @Nullable
    public IItemHandler items() {
        makeCaches();
        return itemCache == null ? null : itemCache.getCapability();
    }

    @Nullable
    public IFluidHandler fluids() {
        makeCaches();
        return fluidCache == null ? null : fluidCache.getCapability();
    }

    @Nullable
    private IEnergyStorage energy() {
        makeCaches();
        return energyCache == null ? null : energyCache.getCapability();
    }

    @Nullable
    private static Boolean flag(BlockState state, String name) {
        // Null when the block has no boolean property of that name. machineProblem treats only an
        // explicit false as not formed.
        Property<?> property = state.getBlock().getStateDefinition().getProperty(name);
        return property instanceof BooleanProperty boolProperty ? state.getValue(boolProperty) : null;
    }

    /**
     * Something about the machine itself, checked before any work gets near it: unsupported,
     * watched by another link, not formed, no item access, or out of power.
     */
    @Nullable
    public Reason machineProblem() {
        BlockState state = targetState();
        MachineProfile profile = state.isAir() ? null : LinkProfiles.profile(state);
        if (profile == null || !LinkProfiles.supported(profile)) {
            return Reason.UNSUPPORTED;
        }
        if (duplicate()) {
            return Reason.DUPLICATE_LINK;
        }
        if (profile.structure() && Boolean.FALSE.equals(flag(state, "formed"))) {
            return Reason.NOT_FORMED;
        }
        if (items() == null) {
            return Reason.SIDE_BLOCKED;
        }
        IEnergyStorage energy = energy();
        // Only a machine that can hold energy and has none counts as unpowered. Machines without
        // energy storage never report this.
        if (energy != null && energy.getMaxEnergyStored() > 0 && energy.getEnergyStored() <= 0) {
            return Reason.MACHINE_NO_POWER;
        }
        return null;
    }

    /**
     * Another link on the same network is watching this machine. The link with the lowest
     * position acts, so that both of them never act at once.
     */
    public boolean duplicate() {
        LogisticsNet net = net();
        if (net == null) {
            return false;
        }
        BlockPos target = targetPos();
        long own = worldPosition.asLong();
        for (NetworkNode other : net.nodes(NetworkNode.NodeKind.LINK)) {
            // Comparing packed positions means that of the links facing one machine, only the
            // lowest returns false here and acts. Every other one reports itself as the duplicate
            // and offers and accepts nothing.
            if (other instanceof MachineLinkBlockEntity link && link != this && !link.isRemoved() && link.targetPos().equals(target) && link.worldPosition.asLong() < own) {
                return true;
            }
        }
        return false;
    }

    public NodeStatus shownStatus() {
        NodeStatus device = deviceStatus();
        if (device != NodeStatus.ONLINE) {
            return device;
        }
        // && binds tighter than ||: no target means air, or a block with neither a block entity
        // nor a profile.
        if (targetState().isAir() || level != null && level.getBlockEntity(targetPos()) == null && profile() == null) {
            return NodeStatus.NO_TARGET;
        }
        return status;
    }

    @Nullable
    public Reason shownReason() {
        Reason machine = machineProblem();
        return machine != null ? machine : problem;
    }

    public ContainerData data() {
        return data;
    }

    // ---------------------------------------------------------------- what it may do

    public Set<String> enabled() {
        return Collections.unmodifiableSet(enabled);
    }

    public boolean isEnabled(ResourceLocation id) {
        return enabled.contains(id.toString());
    }

    public void setEnabled(ResourceLocation id, boolean on) {
        // Resetting sourcesAt along with the version forces the next linkSources call to rebuild.
        boolean changed = on ? enabled.add(id.toString()) : enabled.remove(id.toString());
        if (changed) {
            version++;
            sourcesAt = Long.MIN_VALUE / 2;
            setChanged();
        }
    }

    /** Bumped whenever the menu's view of the machine goes stale. */
    public int version() {
        return version;
    }

    // ---------------------------------------------------------------- the planner's view

    @Override
    public List<RecipeSource> linkSources() {
        if (!(level instanceof ServerLevel server)) {
            return List.of();
        }
        long now = server.getGameTime();
        Block block = targetState().getBlock();
        // The cache holds only while the enabled set, the faced block and the second are
        // unchanged. now >= sourcesAt catches game time moving backwards, which would otherwise
        // keep stale sources forever.
        if (sourcesVersion == version && sourcesBlock == block && now - sourcesAt < SOURCES_TICKS && now >= sourcesAt) {
            return sources;
        }
        sourcesVersion = version;
        sourcesBlock = block;
        sourcesAt = now;

        MachineProfile profile = profile();
        // A duplicate link, or one with nothing enabled, offers no recipes at all.
        if (profile == null || enabled.isEmpty() || duplicate()) {
            sources = List.of();
            return sources;
        }

        LogisticsNet net = net();
        NetStorage storage = net == null ? null : net.storage();
        List<ItemStack> made = net == null ? List.of() : outputsOf(net);

        List<RecipeSource> out = new ArrayList<>();
        for (MachineRecipe recipe : LinkProfiles.recipes(server, targetState().getBlock(), profile)) {
            if (!recipe.offerable() || !enabled.contains(recipe.id().toString())) {
                continue;
            }
            List<RecipeSource.Input> inputs = new ArrayList<>();
            boolean ok = true;
            for (SizedIngredient input : recipe.inputs()) {
                // One unresolvable ingredient drops the whole recipe from the offer.
                ItemKey key = resolve(input.ingredient(), storage, made);
                if (key == null) {
                    ok = false;
                    break;
                }
                // Two ingredients resolving to the same key become one input. For example, 2 and 1
                // of the same item become a single input of 3.
                merge(inputs, key, input.count());
            }
            if (ok && recipe.fluidIn().isPresent()) {
                FluidKey fluid = resolveFluid(recipe.fluidIn().get().getFluids(), storage);
                if (fluid == null) {
                    ok = false;
                } else {
                    merge(inputs, fluid, recipe.fluidIn().get().amount());
                }
            }
            if (ok) {
                out.add(new LinkRecipe(worldPosition.asLong(), profile.recipeType(), recipe, List.copyOf(inputs)));
            }
        }
        sources = List.copyOf(out);
        return sources;
    }

    private static void merge(List<RecipeSource.Input> inputs, StackKey key, long count) {
        for (int i = 0; i < inputs.size(); i++) {
            if (inputs.get(i).key().equals(key)) {
                inputs.set(i, new RecipeSource.Input(key, inputs.get(i).count() + count));
                return;
            }
        }
        inputs.add(new RecipeSource.Input(key, count));
    }

    /**
     * Which acceptable item this link's recipes will eat. The one the network has most of wins,
     * then one this network already builds, and only then the first option.
     */
    @Nullable
    private static ItemKey resolve(Ingredient ingredient, @Nullable NetStorage storage, List<ItemStack> made) {
        ItemStack[] options = ingredient.getItems();
        ItemKey best = null;
        // Starting at 0 means an option with no stock never wins here. Then a built output, and
        // only then the first listed option, is used.
        long most = 0;
        for (ItemStack option : options) {
            if (option.isEmpty()) {
                continue;
            }
            ItemKey key = ItemKey.of(option);
            long have = storage == null ? 0 : storage.amount(key);
            if (have > most) {
                most = have;
                best = key;
            }
        }
        if (best != null) {
            return best;
        }
        for (ItemStack output : made) {
            if (ingredient.test(output)) {
                // A count of 1 makes the key describe the item alone, whatever the pattern's
                // output count.
                return ItemKey.of(output.copyWithCount(1));
            }
        }
        for (ItemStack option : options) {
            if (!option.isEmpty()) {
                return ItemKey.of(option);
            }
        }
        return null;
    }

    @Nullable
    private static FluidKey resolveFluid(FluidStack[] options, @Nullable NetStorage storage) {
        FluidKey best = null;
        // Starting at -1 means the first non-empty fluid wins even with none stored. On ties the
        // earlier option stays.
        long most = -1;
        for (FluidStack option : options) {
            if (option.isEmpty()) {
                continue;
            }
            FluidKey key = FluidKey.of(option);
            long have = storage == null ? 0 : storage.amount(key);
            if (have > most) {
                most = have;
                best = key;
            }
        }
        return best;
    }

    /** What else on this network gets built: core patterns and enabled link recipes. */
    private static List<ItemStack> outputsOf(LogisticsNet net) {
        List<ItemStack> out = new ArrayList<>();
        CoreBlockEntity core = net.activeCore();
        if (core != null) {
            for (Pattern pattern : core.crafting().patterns()) {
                out.add(pattern.output());
            }
        }
        // Not linkSources(): that calls this method, and every link would ask every link.
        for (NetworkNode node : net.nodes(NetworkNode.NodeKind.LINK)) {
            if (node instanceof MachineLinkBlockEntity link) {
                for (MachineRecipe recipe : link.recipes()) {
                    if (recipe.offerable() && link.enabled.contains(recipe.id().toString())) {
                        out.add(recipe.result());
                    }
                }
            }
        }
        return out;
    }

    @Override
    public boolean available() {
        if (isRemoved() || !(level instanceof ServerLevel)) {
            return false;
        }
        LogisticsNet net = net();
        CoreBlockEntity core = net == null ? null : net.activeCore();
        return core != null && NetAccess.mayUse(placer(), core);
    }

    @Override
    public boolean accepts(JobStep step) {
        // Pattern steps, recipes not enabled and duplicate links are never accepted.
        if (step.isPattern() || !enabled.contains(step.recipe()) || duplicate()) {
            return false;
        }
        MachineRecipe recipe = recipe(step.recipe());
        return recipe != null && recipe.offerable();
    }

    @Override
    public int capacity() {
        // The configured per-tick limit less what this link already started, never below 0.
        return Math.max(0, Config.LINK_CRAFTS_PER_TICK.get() - craftsThisTick);
    }

    private static int index(Job job, JobStep step) {
        List<JobStep> steps = job.steps();
        for (int i = 0; i < steps.size(); i++) {
            // Steps are matched by identity, not equality. -1 means the step is not in this job,
            // and then no Work matches it.
            if (steps.get(i) == step) {
                return i;
            }
        }
        return -1;
    }

    private boolean isWork(Job job, JobStep step) {
        return work != null && work.job == job.id() && work.step == index(job, step);
    }

    @Override
    public boolean holds(Job job) {
        return work != null && work.job == job.id();
    }

    @Override
    public long inFlight(Job job, JobStep step) {
        // Operations started but not yet credited, never negative.
        return isWork(job, step) ? Math.max(0, work.inserted - work.credited) : 0;
    }

    /**
     * Put operations of the machine's recipe into the machine, up to {@code max}. The link works
     * on one step at a time; inputs come from the job's buffer. When inputs are short and
     * nothing else will produce them, more is asked of the network.
     */
    @Override
    public int accept(CraftingContext context, Job job, JobStep step, int max) {
        // A link works one step at a time. While it holds work, every other step, even of the same
        // job, is refused.
        if (work != null && !isWork(job, step)) {
            return 0;
        }
        MachineRecipe recipe = recipe(step.recipe());
        if (recipe == null) {
            return 0;
        }
        Reason machine = machineProblem();
        if (machine != null) {
            problem = machine;
            context.note(job, machine);
            return 0;
        }
        IItemHandler items = items();
        if (items == null) {
            return 0;
        }
        long now = context.level().getGameTime();

        // Recipes with uncertain output: stop once too many operations went missing.
        if (work != null && recipe.uncertain() && work.lost > Math.max(8, 2L * step.crafts())) {
            problem = Reason.OUTPUTS_MISSING;
            context.note(job, Reason.OUTPUTS_MISSING);
            return 0;
        }

        if (recipe.catalyst().isPresent()) {
            Ingredient catalyst = recipe.catalyst().get();
            // The catalyst must be in place before any input goes in. One matching item in any
            // slot is enough.
            if (!hasCatalyst(items, catalyst) && !insertCatalyst(context, items, catalyst)) {
                problem = Reason.CATALYST_MISSING;
                context.note(job, Reason.CATALYST_MISSING, catalystKeys(catalyst));
                return 0;
            }
        }

        // Fluids are only looked up when the recipe takes one.
        IFluidHandler fluids = recipe.fluidIn().isPresent() ? fluids() : null;
        if (recipe.fluidIn().isPresent() && fluids == null) {
            problem = Reason.SIDE_BLOCKED;
            context.note(job, Reason.SIDE_BLOCKED);
            return 0;
        }

        int done = 0;
        boolean inputsShort = false;
        Set<StackKey> preferred = planned(recipe);
        while (done < max) {
            List<Take> takes = takes(job, recipe, preferred);
            if (takes == null) {
                // Not all inputs of one operation are in the buffer yet.
                inputsShort = true;
                break;
            }
            // Fit is checked before the tick budget is spent, so an operation the machine cannot
            // hold costs nothing. Once the budget runs out, the loop stops with whatever is done.
            if (!fits(items, fluids, takes) || !context.take(1)) {
                break;
            }
            put(job, items, fluids, takes);
            if (work == null) {
                work = new Work();
                work.job = job.id();
                work.step = index(job, step);
                work.recipe = step.recipe();
                work.last = now;
                lastRecipe = step.recipe();
            }
            // Counted as started now, credited once its output shows up.
            work.inserted += 1;
            work.last = now;
            done++;
        }

        if (done > 0) {
            problem = null;
            status = NodeStatus.ONLINE;
            context.note(job, null);
            setChanged();
        } else if (inputsShort && inFlight(job, step) <= 0 && !step.finished() && (recipe.uncertain() || !inputsInside(items, recipe))) {
            // Nothing running and nothing waiting inside. If another step of the same job makes
            // a missing input, wait for it; otherwise ask the network for more.
            boolean other = false;
            for (SizedIngredient input : recipe.inputs()) {
                if (producedByOtherStep(context, job, step, input.ingredient())) {
                    other = true;
                    break;
                }
            }
            if (!other) {
                askForMore(context, job, step, recipe);
            }
        }

        craftsThisTick += done;
        return done;
    }

    private record Take(StackKey key, long count) {
    }

    /** The input keys the planner resolved for this recipe on this link. Empty if none. */
    private Set<StackKey> planned(MachineRecipe recipe) {
        // Reads the cached sources without rebuilding them. Before the first build this is empty,
        // and no preference applies.
        for (RecipeSource source : sources) {
            if (source instanceof LinkRecipe link && link.recipe().id().equals(recipe.id())) {
                Set<StackKey> out = new HashSet<>();
                for (RecipeSource.Input input : link.inputs()) {
                    out.add(input.key());
                }
                return out;
            }
        }
        return Set.of();
    }

    private static boolean inputsInside(IItemHandler items, MachineRecipe recipe) {
        for (int slot = 0; slot < items.getSlots(); slot++) {
            ItemStack stack = items.getStackInSlot(slot);
            // The catalyst stays in the machine, so only the inputs an operation uses up count.
            if (!stack.isEmpty() && recipe.inputs().stream().anyMatch(input -> input.ingredient().test(stack))) {
                return true;
            }
        }
        return false;
    }

    /** What to take first: the planned ones, then whatever else is in the buffer. */
    private static List<Map.Entry<StackKey, Long>> ordered(Job job, Set<StackKey> preferred) {
        // Planned keys come first, so the key the planner chose is used before other acceptable
        // ones.
        List<Map.Entry<StackKey, Long>> out = new ArrayList<>(job.buffer().size());
        for (var entry : job.buffer().entrySet()) {
            if (preferred.contains(entry.getKey())) {
                out.add(entry);
            }
        }
        for (var entry : job.buffer().entrySet()) {
            if (!preferred.contains(entry.getKey())) {
                out.add(entry);
            }
        }
        return out;
    }

    /**
     * Everything for one operation, from the buffer as it stands right now. Null means it is
     * not all there yet. The buffer itself is not touched.
     */
    @Nullable
    private static List<Take> takes(Job job, MachineRecipe recipe, Set<StackKey> preferred) {
        List<Take> out = new ArrayList<>();
        // Working on a copy means inputs that accept the same key cannot count the same units
        // twice. For example, two inputs each need 2 of one item and the buffer holds 3: the first
        // takes 2, the second sees 1, and the result is null.
        Map<StackKey, Long> left = new HashMap<>(job.buffer());
        List<Map.Entry<StackKey, Long>> buffer = ordered(job, preferred);

        for (SizedIngredient input : recipe.inputs()) {
            long need = input.count();
            for (var entry : buffer) {
                if (need <= 0) {
                    break;
                }
                if (!(entry.getKey() instanceof ItemKey item) || !input.ingredient().test(item.toStack(1))) {
                    continue;
                }
                long have = left.getOrDefault(item, 0L);
                long take = Math.min(have, need);
                if (take > 0) {
                    left.put(item, have - take);
                    out.add(new Take(item, take));
                    need -= take;
                }
            }
            if (need > 0) {
                return null;
            }
        }

        if (recipe.fluidIn().isPresent()) {
            long need = recipe.fluidIn().get().amount();
            for (var entry : buffer) {
                if (need <= 0) {
                    break;
                }
                if (!(entry.getKey() instanceof FluidKey fluid) || !recipe.fluidIn().get().ingredient().test(fluid.toStack(1))) {
                    continue;
                }
                long have = left.getOrDefault(fluid, 0L);
                long take = Math.min(have, need);
                if (take > 0) {
                    left.put(fluid, have - take);
                    out.add(new Take(fluid, take));
                    need -= take;
                }
            }
            if (need > 0) {
                return null;
            }
        }
        return out;
    }

    /** Whether each part of one operation would fit into the machine, simulated one by one. */
    private static boolean fits(IItemHandler items, @Nullable IFluidHandler fluids, List<Take> takes) {
        for (Take take : takes) {
            if (take.key() instanceof ItemKey item) {
                if (!ItemHandlerHelper.insertItem(items, item.toStack((int) take.count()), true).isEmpty()) {
                    return false;
                }
            } else if (take.key() instanceof FluidKey fluid) {
                if (fluids == null || fluids.fill(fluid.toStack((int) take.count()), IFluidHandler.FluidAction.SIMULATE) < take.count()) {
                    return false;
                }
            }
        }
        return true;
    }

    private static void put(Job job, IItemHandler items, @Nullable IFluidHandler fluids, List<Take> takes) {
        for (Take take : takes) {
            // The buffer may hand over less than planned, so only what was taken is inserted. What
            // the machine refuses goes back to the buffer.
            long taken = job.takeFromBuffer(take.key(), take.count());
            if (take.key() instanceof ItemKey item) {
                ItemStack rest = ItemHandlerHelper.insertItem(items, item.toStack((int) taken), false);
                if (!rest.isEmpty()) {
                    job.addToBuffer(ItemKey.of(rest), rest.getCount());
                }
            } else if (take.key() instanceof FluidKey fluid && fluids != null) {
                int filled = fluids.fill(fluid.toStack((int) taken), IFluidHandler.FluidAction.EXECUTE);
                if (filled < taken) {
                    job.addToBuffer(fluid, taken - filled);
                }
            } else {
                // A key that is neither an item nor a fluid with a handler is put straight back
                // into the buffer.
                job.addToBuffer(take.key(), taken);
            }
        }
    }

    /** Whether a matching catalyst already sits in the machine. */
    private static boolean hasCatalyst(IItemHandler items, Ingredient catalyst) {
        for (int slot = 0; slot < items.getSlots(); slot++) {
            if (catalyst.test(items.getStackInSlot(slot))) {
                return true;
            }
        }
        return false;
    }

    /** Pull one matching catalyst out of the network and into the machine. */
    private static boolean insertCatalyst(CraftingContext context, IItemHandler items, Ingredient catalyst) {
        NetStorage storage = context.storage();
        for (ItemStack option : catalyst.getItems()) {
            if (option.isEmpty()) {
                continue;
            }
            ItemKey key = ItemKey.of(option.copyWithCount(1));
            // Extraction and insertion are both simulated before the budget is spent. On a real
            // insert that leaves a rest, the rest goes back to the network and the attempt counts
            // as failed.
            if (storage.extract(key, 1L, true) < 1 || !ItemHandlerHelper.insertItem(items, key.toStack(1), true).isEmpty()) {
                continue;
            }
            if (!context.take(1)) {
                return false;
            }
            long got = storage.extract(key, 1L, false);
            if (got < 1) {
                return false;
            }
            ItemStack rest = ItemHandlerHelper.insertItem(items, key.toStack(1), false);
            if (!rest.isEmpty()) {
                storage.insert(key, rest.getCount(), false);
                return false;
            }
            return true;
        }
        return false;
    }

    private static StackKey[] catalystKeys(Ingredient catalyst) {
        ItemStack[] options = catalyst.getItems();
        // Only the first accepted option is reported as missing.
        return options.length == 0 ? new StackKey[0] : new StackKey[]{ItemKey.of(options[0].copyWithCount(1))};
    }

    /** Whether another unfinished step of this job makes something the ingredient accepts. */
    private boolean producedByOtherStep(CraftingContext context, Job job, JobStep step, Ingredient ingredient) {
        for (JobStep other : job.steps()) {
            if (other == step || other.finished()) {
                continue;
            }
            ItemStack output = ItemStack.EMPTY;
            if (other.isPattern()) {
                Pattern pattern = context.pattern(other.patternId());
                output = pattern == null ? ItemStack.EMPTY : pattern.output();
            } else {
                for (RecipeSource source : sourcesOf(context.net())) {
                    if (source.recipeId().toString().equals(other.recipe())) {
                        output = source.output();
                        break;
                    }
                }
            }
            if (!output.isEmpty() && ingredient.test(output)) {
                // Items only. A fluid input is never matched against another step's output.
                return true;
            }
        }
        return false;
    }

    private static List<RecipeSource> sourcesOf(LogisticsNet net) {
        List<RecipeSource> out = new ArrayList<>();
        for (NetworkNode node : net.nodes(NetworkNode.NodeKind.LINK)) {
            if (node instanceof MachineLinkBlockEntity link) {
                out.addAll(link.linkSources());
            }
        }
        return out;
    }

    /** Ask the network for the inputs still missing for the step's remaining crafts. */
    private void askForMore(CraftingContext context, Job job, JobStep step, MachineRecipe recipe) {
        // At least one craft is asked for even when nothing remains. For example, an input of 2
        // per craft with 5 crafts remaining needs 10. With 3 in the buffer and 4 already being
        // gathered, 3 more are requested.
        long crafts = Math.max(1, step.remaining());
        for (RecipeSource source : linkSources()) {
            if (!(source instanceof LinkRecipe link) || !link.recipe().id().equals(recipe.id())) {
                continue;
            }
            for (RecipeSource.Input input : link.inputs()) {
                long need = input.count() * crafts - job.inBuffer(input.key()) - job.toGather(input.key());
                if (need > 0) {
                    context.needMore(job, input.key(), need);
                }
            }
            // Only the first source with this recipe is used.
            return;
        }
    }

    // ---------------------------------------------------------------- pulling finished work out

    /**
     * Empty the machine of everything that is not an input of the current or last recipe.
     *
     * Products of the current operation go to the job and are credited; everything else goes
     * into the network, and what does not fit stays in the machine.
     */
    @Override
    public void collect(CraftingContext context) {
        long now = context.level().getGameTime();
        // drainUntil starts at half of Long.MIN_VALUE, so a fresh link is not draining.
        boolean draining = now < drainUntil;

        // Without an operation, only look for one to adopt once a second.
        if (work == null && !draining) {
            // 20 ticks make the once-a-second check. Only a tick divisible by 20 can adopt work.
            if (now % 20 != 0 || duplicate()) {
                return;
            }
            adopt(context, now);
        }

        IItemHandler items = items();
        if (items == null) {
            if (work != null) {
                // Keeps the machine's reason visible after the work is released.
                problem = machineProblem();
            }
            release(context, now);
            return;
        }

        MachineRecipe current = work == null ? null : recipe(work.recipe);
        MachineRecipe last = recipe(lastRecipe);
        Job job = work == null ? null : context.anyJob(work.job);
        // A Work whose step index is out of range, including -1, yields no step, so the work
        // counts as not alive.
        JobStep step = job == null || work == null || work.step < 0 || work.step >= job.steps().size() ? null : job.steps().get(work.step);
        boolean alive = job != null && step != null && job.state().active();

        boolean moved = false;
        boolean full = false;
        boolean blocked = false;
        NetStorage storage = context.storage();

        // Items.
        for (int slot = 0; slot < items.getSlots(); slot++) {
            ItemStack stack = items.getStackInSlot(slot);
            // Inputs of the current and the last recipe stay in the machine, so leftovers of the
            // last recipe are not pulled out between operations.
            if (stack.isEmpty() || current != null && current.isInput(stack) || last != null && last.isInput(stack)) {
                continue;
            }
            ItemStack can = items.extractItem(slot, stack.getCount(), true);
            if (can.isEmpty()) {
                // A product that cannot be extracted marks the output as blocked. This is reported
                // only when nothing else moved this tick.
                if (alive && current != null && Planner.produces(current.result(), ItemKey.of(stack.copyWithCount(1)))) {
                    blocked = true;  // a product the machine will not let out
                }
                continue;
            }

            ItemKey key = ItemKey.of(can);
            boolean product = alive && current != null && Planner.produces(current.result(), key);

            // Anything else has to land in the network. What there is no room for stays in the machine.
            if (!product) {
                // Non-products are cut down to what the network would accept. When it accepts
                // none, the network counts as full and the stack stays.
                long accept = storage.insert(key, can.getCount(), true);
                if (accept <= 0) {
                    full = true;
                    continue;
                }
                can = can.copyWithCount((int) accept);
            }

            // The budget is spent only after both simulations passed, and before anything is
            // really moved.
            if (!context.take(1)) {
                break;
            }
            ItemStack got = items.extractItem(slot, can.getCount(), false);
            if (got.isEmpty()) {
                continue;
            }
            moved = true;

            if (product) {
                job.addToBuffer(ItemKey.of(got), got.getCount());
                credit(job, step, current, got.getCount());
                continue;
            }

            // The real insert may store less than the simulation promised. The rest goes back into
            // the same slot, then into the job's buffer if there is a job, and otherwise to
            // dropRest.
            long stored = storage.insert(ItemKey.of(got), got.getCount(), false);
            if (stored < got.getCount()) {
                ItemStack rest = got.copyWithCount((int) (got.getCount() - stored));
                ItemStack back = items.insertItem(slot, rest, false);
                if (!back.isEmpty() && job != null) {
                    job.addToBuffer(ItemKey.of(back), back.getCount());
                } else if (!back.isEmpty()) {
                    dropRest(back);
                }
            }
        }

        // Fluids, a limited portion per tank and tick.
        IFluidHandler fluids = fluids();
        if (fluids != null) {
            // At least 1 per tank, even when the configured portion is zero or negative.
            int portion = Math.max(1, Config.LINK_FLUID_PER_OPERATION.get());
            for (int tank = 0; tank < fluids.getTanks(); tank++) {
                FluidStack fluid = fluids.getFluidInTank(tank);
                if (fluid.isEmpty() || current != null && current.isFluidInput(fluid) || last != null && last.isFluidInput(fluid)) {
                    continue;
                }
                FluidStack can = fluids.drain(fluid.copyWithAmount(Math.min(portion, fluid.getAmount())), IFluidHandler.FluidAction.SIMULATE);
                if (can.isEmpty()) {
                    continue;
                }
                FluidKey key = FluidKey.of(can);
                long fits = storage.insert(key, can.getAmount(), true);
                if (fits <= 0) {
                    full = true;
                    continue;
                }
                if (!context.take(1)) {
                    break;
                }
                // Drains only what the network said it would take.
                FluidStack got = fluids.drain(can.copyWithAmount((int) fits), IFluidHandler.FluidAction.EXECUTE);
                if (got.isEmpty()) {
                    continue;
                }
                long stored = storage.insert(FluidKey.of(got), got.getAmount(), false);
                if (stored < got.getAmount()) {
                    // What the network did not store goes back into the machine.
                    fluids.fill(got.copyWithAmount((int) (got.getAmount() - stored)), IFluidHandler.FluidAction.EXECUTE);
                }
                moved = true;
            }
        }

        if (moved && work != null) {
            work.last = now;
        }
        // A full network shows on the link even with no work in hand.
        status = full ? NodeStatus.NETWORK_FULL : NodeStatus.ONLINE;

        if (work == null) {
            return;
        }
        // A full network outranks a blocked output, and a blocked output counts only on a tick
        // where nothing moved.
        Reason seen = full ? Reason.NETWORK_FULL : blocked && !moved ? Reason.OUTPUT_BLOCKED : null;
        if (alive) {
            watch(context, items, job, step, current, now, seen);
        }
        // step is never null here when alive holds, so finished() is only reached for a live step.
        // A dead job or a finished step ends the work.
        if (!alive || step.finished()) {
            release(context, now);
        }
        setChanged();
    }

    /**
     * Take over a running job's step when the machine already holds that recipe's inputs or
     * products, although this link did not start it.
     */
    private boolean adopt(CraftingContext context, long now) {
        // Duplicate links and links with nothing enabled never adopt.
        if (duplicate() || enabled.isEmpty()) {
            return false;
        }
        IItemHandler items = items();
        if (items == null) {
            return false;
        }
        for (Job job : context.jobs()) {
            if (job.state() != JobState.RUNNING) {
                continue;
            }
            List<JobStep> steps = job.steps();
            for (int i = 0; i < steps.size(); i++) {
                JobStep step = steps.get(i);
                if (step.finished() || !accepts(step) || workedElsewhere(context, job, step)) {
                    continue;
                }
                MachineRecipe recipe = recipe(step.recipe());
                if (recipe == null || inMachine(items, recipe).isEmpty()) {
                    continue;
                }
                // Nothing is counted as started: whatever comes out is credited, and credit()
                // raises the started count along with it.
                work = new Work();
                work.job = job.id();
                work.step = i;
                work.recipe = step.recipe();
                work.last = now;
                lastRecipe = step.recipe();
                setChanged();
                return true;
            }
        }
        return false;
    }

    /** Whether another link on the network already carries this step. */
    private boolean workedElsewhere(CraftingContext context, Job job, JobStep step) {
        for (NetworkNode node : context.net().nodes(NetworkNode.NodeKind.LINK)) {
            if (node instanceof MachineLinkBlockEntity link && link != this && link.isWork(job, step)) {
                return true;
            }
        }
        return false;
    }

    /** The recipe's inputs and products that sit in the machine, one key per kind. */
    private static List<StackKey> inMachine(IItemHandler items, MachineRecipe recipe) {
        List<StackKey> out = new ArrayList<>();
        for (int slot = 0; slot < items.getSlots(); slot++) {
            ItemStack stack = items.getStackInSlot(slot);
            if (stack.isEmpty()) {
                continue;
            }
            ItemKey key = ItemKey.of(stack.copyWithCount(1));
            if ((recipe.isInput(stack) || Planner.produces(recipe.result(), key)) && !out.contains(key)) {
                out.add(key);
            }
        }
        return out;
    }

    /**
     * Count products that came out of the machine. Every full result is one operation done; the
     * started count is raised to match, for operations this link did not see go in.
     */
    private void credit(Job job, JobStep step, MachineRecipe recipe, long count) {
        work.produced += count;
        long operations = work.produced / Math.max(1, recipe.result().getCount());
        long fresh = Math.max(0, operations - work.credited);
        work.credited += fresh;
        work.inserted = Math.max(work.inserted, work.credited);
        step.record(fresh, count);
    }

    /**
     * Check on the work of a live step: report a full network or a blocked output, write off what
     * an uncertain recipe failed to make once the machine went idle, and report a machine that
     * made no progress for {@code Config.LINK_STUCK_TICKS}.
     */
    private void watch(CraftingContext context, IItemHandler items, Job job, JobStep step, @Nullable MachineRecipe recipe, long now, @Nullable Reason seen) {
        if (recipe == null) {
            // The machine no longer runs the recipe, so nothing more comes of this work.
            release(context, now);
            return;
        }
        long open = work.inserted - work.credited;
        Reason found = seen;
        if (found == null && open > 0) {
            boolean lit = Boolean.TRUE.equals(flag(targetState(), "lit"));
            if (recipe.uncertain() && now - work.last >= IDLE_TICKS && !lit && !inputsInside(items, recipe)) {
                // Idle with nothing left to work on: the missing operations are lost. No longer
                // counted as started, they are handed out again; accept() gives up on too many.
                work.lost += open;
                work.inserted = work.credited;
                work.last = now;
            } else if (now - work.last >= Config.LINK_STUCK_TICKS.get()) {
                found = Reason.MACHINE_STUCK;
            }
        }
        if (found != null) {
            problem = found;
            context.note(job, found);
        } else if (problem == Reason.MACHINE_STUCK || problem == Reason.NETWORK_FULL || problem == Reason.OUTPUT_BLOCKED) {
            // Only the reasons this method reports are cleared here, once they are over.
            problem = null;
            context.note(job, null);
        }
    }

    /**
     * Let go of the work in hand. Operations started and never credited are marked on their job
     * as left in the machine, and the machine is still emptied until {@code drainUntil}.
     */
    private void release(CraftingContext context, long now) {
        if (work == null) {
            return;
        }
        if (work.inserted > work.credited) {
            IItemHandler items = items();
            MachineRecipe recipe = recipe(work.recipe);
            List<StackKey> left = items == null || recipe == null ? List.of() : inMachine(items, recipe);
            context.leftInMachine(work.job, left.toArray(new StackKey[0]));
        }
        work = null;
        drainUntil = now + Config.LINK_DRAIN_TICKS.get();
        setChanged();
    }

    /** What neither the network, the machine nor a job would take is dropped beside the link. */
    private void dropRest(ItemStack stack) {
        if (level != null) {
            Containers.dropItemStack(level, worldPosition.getX() + 0.5, worldPosition.getY() + 1, worldPosition.getZ() + 0.5, stack);
        }
    }

    @Override
    public void endTick(boolean changed) {
        // Cleared every tick, so capacity() starts from the full limit again.
        craftsThisTick = 0;
    }

    // ---------------------------------------------------------------- the menu

    /**
     * The menu's Remember button. For a machine the link cannot read, the plain vanilla reading
     * is tried on its profile's recipe type, then on a recipe type named like the block. The
     * first that reads any recipe is remembered as the block's profile; otherwise the link shows
     * UNSUPPORTED.
     */
    public void rememberUnsupported() {
        BlockState state = targetState();
        if (!(level instanceof ServerLevel server) || state.isAir()) {
            return;
        }
        MachineProfile profile = LinkProfiles.profile(state);
        if (profile != null && LinkProfiles.supported(profile) && !recipes().isEmpty()) {
            return;
        }
        List<ResourceLocation> types = new ArrayList<>();
        if (profile != null) {
            types.add(profile.recipeType());
        }
        types.add(BuiltInRegistries.BLOCK.getKey(state.getBlock()));
        problem = Reason.UNSUPPORTED;
        for (ResourceLocation type : types) {
            // A block with a "formed" flag is a structure, which machineProblem() then checks.
            MachineProfile guess = MachineProfile.vanilla(type, profile != null && profile.uncertain()).withStructure(flag(state, "formed") != null);
            int[] read = {0};
            LinkProfiles.unreadable(server, guess, read);
            if (read[0] > 0) {
                LinkProfiles.override(state.getBlock(), guess);
                problem = null;
                break;
            }
        }
        // The open menu resends the recipe list, and the planner's view is rebuilt.
        version++;
        sourcesAt = Long.MIN_VALUE / 2;
        setChanged();
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.foundrylogistics.machine_link");
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        return new MachineLinkMenu(id, inventory, this);
    }

    // ---------------------------------------------------------------- saving

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        ListTag list = new ListTag();
        for (String id : enabled) {
            list.add(StringTag.valueOf(id));
        }
        tag.put("Enabled", list);
        if (work != null) {
            CompoundTag entry = new CompoundTag();
            entry.putLong("Job", work.job);
            entry.putInt("Step", work.step);
            entry.putString("Recipe", work.recipe);
            entry.putLong("Inserted", work.inserted);
            entry.putLong("Credited", work.credited);
            entry.putLong("Produced", work.produced);
            entry.putLong("Lost", work.lost);
            entry.putLong("Last", work.last);
            tag.put("Work", entry);
        }
        tag.putString("LastRecipe", lastRecipe);
        tag.putLong("DrainUntil", drainUntil);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        enabled.clear();
        for (Tag element : tag.getList("Enabled", Tag.TAG_STRING)) {
            enabled.add(element.getAsString());
        }
        work = null;
        if (tag.contains("Work", Tag.TAG_COMPOUND)) {
            CompoundTag entry = tag.getCompound("Work");
            work = new Work();
            work.job = entry.getLong("Job");
            work.step = entry.getInt("Step");
            work.recipe = entry.getString("Recipe");
            work.inserted = entry.getLong("Inserted");
            work.credited = entry.getLong("Credited");
            work.produced = entry.getLong("Produced");
            work.lost = entry.getLong("Lost");
            work.last = entry.getLong("Last");
        }
        lastRecipe = tag.getString("LastRecipe");
        // A link saved without the tag is not draining.
        drainUntil = tag.contains("DrainUntil") ? tag.getLong("DrainUntil") : Long.MIN_VALUE / 2;
        // The enabled set may have changed: the menu's list and the sources go stale.
        version++;
        sourcesAt = Long.MIN_VALUE / 2;
    }
}
