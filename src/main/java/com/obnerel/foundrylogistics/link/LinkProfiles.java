package com.obnerel.foundrylogistics.link;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import com.obnerel.foundrylogistics.registry.ModDataMaps;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.RegistryOps;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.crafting.SizedIngredient;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.crafting.SizedFluidIngredient;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Resolves machines to their recipes.
 *
 * <p>The profile of a block comes from the {@code ModDataMaps.MACHINES} data map, unless an
 * override has been set for the block.
 *
 * <p>The read results are cached per block, and the cache is dropped whenever the recipe
 * manager changes.
 */
public final class LinkProfiles {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Profile overrides per block. They win over the data map. */
    private static final Map<Block, MachineProfile> OVERRIDES = new ConcurrentHashMap<>();

    /**
     * A plain HashMap, so every read and write of CACHE and cachedFor must hold the lock on CACHE.
     * The entries are keyed by block only, not by profile.
     */
    private static final Map<Block, List<MachineRecipe>> CACHE = new HashMap<>();
    /**
     * Compared by identity. A different manager instance clears the whole cache on the next
     * recipes() call.
     */
    @Nullable
    private static RecipeManager cachedFor;

    private LinkProfiles() {}

    /** Set a block's profile override, or clear it ({@code null}). */
    public static void override(Block block, @Nullable MachineProfile profile) {
        // Dropping the block's cache entry makes the next recipes() call read again instead of
        // returning the list built for the old profile.
        if (profile == null) OVERRIDES.remove(block);
        else OVERRIDES.put(block, profile);
        synchronized (CACHE) {
            CACHE.remove(block);
        }
    }

    /** The profile for a block state, or null when none is known. */
    @Nullable
    public static MachineProfile profile(BlockState state) {
        MachineProfile override = OVERRIDES.get(state.getBlock());
        if (override != null) return override;
        return state.getBlockHolder().getData(ModDataMaps.MACHINES);
    }

    /** Every recipe a machine offers. Cached until the recipe manager changes. */
    public static List<MachineRecipe> recipes(ServerLevel level, Block block, MachineProfile profile) {
        RecipeManager manager = level.getRecipeManager();
        synchronized (CACHE) {
            // The first call after the recipe manager has been replaced clears every block's
            // entry.
            if (cachedFor != manager) {
                CACHE.clear();
                cachedFor = manager;
            }
            List<MachineRecipe> cached = CACHE.get(block);
            if (cached == null) {
                // The read runs while holding the lock, so concurrent callers wait instead of
                // reading twice. The stored list is unmodifiable and shared by all callers.
                cached = read(level.registryAccess(), manager, block, profile);
                CACHE.put(block, cached);
            }
            return cached;
        }
    }

    /** The recipe with the given id, or null when the machine has none. */
    @Nullable
    public static MachineRecipe recipe(ServerLevel level, Block block, MachineProfile profile, String id) {
        // Compares string forms, so the id argument must be the full "namespace:path" text, as
        // JobStep.link is given it.
        for (MachineRecipe recipe : recipes(level, block, profile))
            if (recipe.id().toString().equals(id)) return recipe;
        return null;
    }

    /**
     * The recipes of the profile's type that cannot be read, each with the reason. The
     * readable ones are counted into {@code read[0]}.
     */
    public static List<String> unreadable(ServerLevel level, MachineProfile profile, int[] read) {
        List<String> bad = new ArrayList<>();
        if (!supported(profile)) {
            bad.add("unsupported " + profile.recipeType());
            return bad;
        }
        // supported() above ensures the type is registered.
        RecipeType<?> type = BuiltInRegistries.RECIPE_TYPE.get(profile.recipeType());
        boolean chipFoundry = MachineProfile.CHIPFOUNDRY.equals(profile.reader());
        RegistryOps<JsonElement> ops = level.registryAccess().createSerializationContext(JsonOps.INSTANCE);
        // The raw cast is needed because a RecipeType<?> cannot be passed to the generic
        // getAllRecipesFor; its raw List result is cast back to a list of holders.
        for (RecipeHolder<?> holder : (List<RecipeHolder<?>>) level.getRecipeManager().getAllRecipesFor((RecipeType) type)) {
            try {
                MachineRecipe recipe = chipFoundry
                        ? readChipFoundry(ops, holder, null, profile.uncertain())
                        : readVanilla(level.registryAccess(), holder, profile.uncertain());
                if (recipe == null) bad.add(holder.id() + ": nothing");
                else read[0]++;
            } catch (RuntimeException exception) {
                bad.add(holder.id() + ": " + exception);
            }
        }
        return bad;
    }

    public static boolean supported(MachineProfile profile) {
        return BuiltInRegistries.RECIPE_TYPE.containsKey(profile.recipeType());
    }

    /** Read every recipe of the profile's type that the given block runs. */
    private static List<MachineRecipe> read(
            RegistryAccess registries, RecipeManager manager, Block block, MachineProfile profile) {
        // An unregistered recipe type gives an empty list, and that empty list is cached like any
        // other.
        if (!supported(profile)) return List.of();
        RecipeType<?> type = BuiltInRegistries.RECIPE_TYPE.get(profile.recipeType());
        List<RecipeHolder<?>> holders = new ArrayList<>(manager.getAllRecipesFor((RecipeType) type));

        // Any reader other than "chipfoundry", including a misspelt one, falls back to the vanilla
        // reading.
        boolean chipFoundry = MachineProfile.CHIPFOUNDRY.equals(profile.reader());
        // Defaults to the block id's path, e.g. "press" for "mymod:press".
        String machine = profile.machine().orElse(BuiltInRegistries.BLOCK.getKey(block).getPath());
        RegistryOps<JsonElement> ops = registries.createSerializationContext(JsonOps.INSTANCE);

        List<MachineRecipe> out = new ArrayList<>();
        for (RecipeHolder<?> holder : holders) {
            try {
                MachineRecipe recipe = chipFoundry
                        ? readChipFoundry(ops, holder, machine, profile.uncertain())
                        : readVanilla(registries, holder, profile.uncertain());
                if (recipe != null) out.add(recipe);
            } catch (RuntimeException exception) {
                // An unreadable recipe is skipped; the rest are still read.
                LOGGER.debug("Machine link cannot read recipe {}: {}", holder.id(), exception.toString());
            }
        }
        // Sort by id for a stable order.
        out.sort(Comparator.comparing(recipe -> recipe.id().toString()));
        return List.copyOf(out);
    }

    /** The vanilla reading: bare input ingredients (duplicates merged) and a fixed result. */
    @Nullable
    private static MachineRecipe readVanilla(RegistryAccess access, RecipeHolder<?> holder, boolean uncertain) {
        Recipe<?> recipe = holder.value();
        NonNullList<Ingredient> ingredients = recipe.getIngredients();

        List<SizedIngredient> inputs = new ArrayList<>();
        for (Ingredient ingredient : ingredients) {
            // Empty ingredients, such as blank slots in a shaped grid, are not inputs.
            if (ingredient.isEmpty()) continue;
            // Equal ingredients are merged into one sized input.
            boolean merged = false;
            // Keeps first-appearance order. Three equal iron ingredients and one stick give two
            // inputs, with counts 3 and 1.
            for (int i = 0; i < inputs.size(); i++)
                if (inputs.get(i).ingredient().equals(ingredient)) {
                    inputs.set(i, new SizedIngredient(ingredient, inputs.get(i).count() + 1));
                    merged = true;
                    break;
                }
            if (!merged) inputs.add(new SizedIngredient(ingredient, 1));
        }
        ItemStack result = recipe.getResultItem(access);
        // A recipe with no item inputs or no result gives null. read() drops it, and unreadable()
        // reports it as "nothing".
        if (inputs.isEmpty() || result == null || result.isEmpty()) return null;
        // The result is copied so the cached recipe does not share its stack with the recipe
        // manager.
        return new MachineRecipe(holder.id(), List.copyOf(inputs), Optional.empty(), Optional.empty(),
                result.copy(), FluidStack.EMPTY, uncertain);
    }

    /**
     * The ChipFoundry reading: the recipe is encoded through its own serializer's codec and
     * its fields are read from the JSON. A recipe naming another machine is skipped.
     */
    @Nullable
    private static MachineRecipe readChipFoundry(RegistryOps<JsonElement> ops, RecipeHolder<?> holder, @Nullable String machine, boolean uncertain) {
        // Raw types let the serializer's codec encode the recipe without knowing its type
        // parameter.
        Recipe recipe = holder.value();
        Codec codec = recipe.getSerializer().codec().codec();
        // Throws if the recipe cannot be encoded. Both callers catch that and skip the recipe.
        JsonElement encoded = (JsonElement) codec.encodeStart(ops, recipe).getOrThrow();
        if (!(encoded instanceof JsonObject json)) return null;

        // A missing machine field reads as "". A null machine (from unreadable()) turns the filter
        // off. "press" matches both "press" and "mymod:press".
        String own = json.has("machine") ? json.get("machine").getAsString() : "";
        if (machine != null && !machine.equals(own)
                && !machine.equals(stripNamespace(own))) return null;

        // Every field is optional, but a present field that fails to parse throws, so the whole
        // recipe is skipped rather than read in part.
        List<SizedIngredient> inputs = json.has("ingredients")
                ? SizedIngredient.FLAT_CODEC.listOf().parse(ops, json.get("ingredients")).getOrThrow()
                : List.of();
        Optional<Ingredient> catalyst = json.has("catalyst")
                ? Optional.of(Ingredient.CODEC_NONEMPTY.parse(ops, json.get("catalyst")).getOrThrow())
                : Optional.empty();
        Optional<SizedFluidIngredient> fluidIn = json.has("fluid_input")
                ? Optional.of(SizedFluidIngredient.FLAT_CODEC.parse(ops, json.get("fluid_input")).getOrThrow())
                : Optional.empty();
        ItemStack result = json.has("result")
                ? ItemStack.OPTIONAL_CODEC.parse(ops, json.get("result")).getOrThrow()
                : ItemStack.EMPTY;
        FluidStack fluidOut = json.has("fluid_output")
                ? FluidStack.OPTIONAL_CODEC.parse(ops, json.get("fluid_output")).getOrThrow()
                : FluidStack.EMPTY;
        // Any positive sensitivity marks the recipe uncertain, even when the profile does not.
        double sensitivity = json.has("sensitivity") ? json.get("sensitivity").getAsDouble() : 0;

        // Unlike the vanilla reading, this can return a recipe with no inputs or no result.
        // offerable() keeps such recipes out of the menu.
        return new MachineRecipe(holder.id(), List.copyOf(inputs), catalyst, fluidIn,
                result, fluidOut, uncertain || sensitivity > 0);
    }

    /** {@code ntmassemblymachine} from {@code hbm:ntmassemblymachine}. */
    private static String stripNamespace(String id) {
        // Only the first colon splits. Text without a colon comes back unchanged.
        int colon = id.indexOf(':');
        return colon < 0 ? id : id.substring(colon + 1);
    }
}
