package com.obnerel.foundrylogistics.crafting;

import com.obnerel.foundrylogistics.Config;
import com.obnerel.foundrylogistics.storage.ItemKey;
import com.obnerel.foundrylogistics.storage.StackKey;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.ToLongFunction;

import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Builds a {@link Plan} for a goal, and answers the quick craftability check. Each need is
 * covered first from surplus of earlier crafts, then from available stock, and only the rest is
 * crafted (or reported missing). The search is capped in depth, visited nodes and steps.
 */
public final class Planner {
    /**
     * Sources are indexed by output item. Several may share an item, and source() tries them in
     * list order.
     */
    private final Map<Item, List<RecipeSource>> byItem = new HashMap<>();
    private final ToLongFunction<StackKey> available;
    private final int maxSteps;
    private final int maxDepth;
    private final int maxNodes;
    /** Data-component types ignored when matching recipe outputs to keys, read once from the config. */
    private final Set<ResourceLocation> ignored;
    /**
     * Per-plan working state: a Planner is built fresh for each plan() call and not reused.
     */
    private final List<Plan.PlannedStep> steps = new ArrayList<>();
    private final Map<StackKey, Long> used = new HashMap<>();
    private final Map<StackKey, Long> surplus = new HashMap<>();
    private final Map<StackKey, Long> materials = new LinkedHashMap<>();
    private final Map<StackKey, Long> missing = new LinkedHashMap<>();
    private final Map<StackKey, Long> crafted = new LinkedHashMap<>();

    private int nodes;
    private boolean cycle;
    private boolean tooBig;

    private Planner(List<? extends RecipeSource> sources, ToLongFunction<StackKey> available, int maxSteps) {
        for (RecipeSource source : sources) {
            byItem.computeIfAbsent(source.output().getItem(), k -> new ArrayList<>()).add(source);
        }
        this.available = available;
        this.maxSteps = Math.max(1, maxSteps);
        // The caps are read once per planner.
        this.maxDepth = Config.PLANNER_MAX_DEPTH.get();
        this.maxNodes = Config.PLANNER_MAX_NODES.get();
        this.ignored = ignoredComponents();
    }

    /**
     * Plans {@code amount} of {@code target} against the recipe list {@code sources}. Past
     * {@code maxSteps} or the search caps the answer is {@link Reason#TOO_MANY_STEPS}; a cyclic
     * recipe gives {@link Reason#CYCLE}; a target without a recipe gives {@link Reason#NO_RECIPE}.
     */
    public static Plan plan(List<? extends RecipeSource> sources, StackKey target, long amount, ToLongFunction<StackKey> available, int maxSteps) {
        Planner p = new Planner(sources, available, maxSteps);
        // A non-item target, a non-positive amount or no matching recipe gives NO_RECIPE, with the
        // whole amount (at least 0) reported missing.
        if (!(target instanceof ItemKey key) || amount <= 0 || p.source(key) == null) {
            return new Plan(List.of(), Map.of(), Map.of(target, Math.max(0, amount)), Map.of(), Reason.NO_RECIPE);
        }
        p.craft(key, amount, new ArrayDeque<>(), 0);

        Reason error = null;
        // TOO_MANY_STEPS wins when a cycle was also seen. Either way the partial steps and maps
        // are still returned.
        if (p.tooBig || p.steps.size() > p.maxSteps) {
            error = Reason.TOO_MANY_STEPS;
        } else if (p.cycle) {
            error = Reason.CYCLE;
        }
        return new Plan(
                List.copyOf(p.steps),
                Map.copyOf(p.materials),
                Map.copyOf(p.missing),
                Map.copyOf(p.crafted),
                error
        );
    }

    /**
     * Can any source in the list produce this item, matching under the configured ignore set?
     */
    public static boolean craftable(List<? extends RecipeSource> sources, StackKey key) {
        if (!(key instanceof ItemKey item)) {
            return false;
        }
        // Read from the config on every call.
        Set<ResourceLocation> ign = ignoredComponents();
        for (RecipeSource source : sources) {
            if (produces(source.output(), item, ign)) {
                return true;
            }
        }
        return false;
    }

    @Nullable private RecipeSource source(ItemKey key) {
        for (RecipeSource source : byItem.getOrDefault(key.item().value(), List.of())) {
            if (produces(source.output(), key, ignored)) {
                return source;
            }
        }
        return null;
    }

    private void need(StackKey key, long n, Deque<ItemKey> path, int depth) {
        long left = n;
        // Each need is covered by surplus first, then stock, then crafting. Example: need 5 with 2
        // surplus and 1 free gives 2 + 1 covered and 2 crafted.
        long spare = surplus.getOrDefault(key, 0L);

        if (spare > 0) {  // overproduction from earlier crafts covers this need first
            long from = Math.min(spare, left);
            surplus.put(key, spare - from);
            left -= from;
        }
        if (left <= 0) {
            return;
        }
        // used counts stock already claimed elsewhere in this plan, so two branches never both
        // take the same items. It is clamped so over-claiming reads as 0 free.
        long free = Math.max(0, available.applyAsLong(key) - used.getOrDefault(key, 0L));
        long take = Math.min(free, left);

        if (take > 0) {
            used.merge(key, take, Long::sum);
            materials.merge(key, take, Long::sum);
            left -= take;
        }
        if (left <= 0) {
            return;
        }
        if (key instanceof ItemKey ik) {
            craft(ik, left, path, depth);
        } else {
            missing.merge(key, left, Long::sum);  // non-item keys cannot be crafted
        }
    }

    private void craft(ItemKey key, long n, Deque<ItemKey> path, int depth) {
        // path holds only the items being crafted above this call, so seeing the key again means
        // the recipe needs itself.
        if (path.contains(key)) {  // cyclic recipe: flag it and report this branch as missing
            cycle = true;
            missing.merge(key, n, Long::sum);
            return;
        }
        RecipeSource source = source(key);

        if (source == null) {
            missing.merge(key, n, Long::sum);
            return;
        }
        // The depth test comes first, so a node is only counted when depth allows it. steps uses
        // >, so the list can reach maxSteps + 1, which plan() then flags.
        if (depth >= maxDepth || ++nodes > maxNodes || steps.size() > maxSteps) {
            // A cap was hit: the branch is given up as missing and the whole answer is flagged.
            tooBig = true;
            missing.merge(key, n, Long::sum);
            return;
        }
        long stackSize = Math.max(1, source.output().getCount());
        // Ceiling division. Example: need 10 with 4 per craft gives 3 crafts, 12 made and 2 added
        // to surplus.
        long crafts = (n + stackSize - 1) / stackSize;

        // Inputs are planned before this step is added, so dependencies always come earlier in the
        // list.
        path.push(key);
        for (RecipeSource.Input input : source.inputs()) {
            need(input.key(), multiply(input.count(), crafts), path, depth + 1);
        }
        path.pop();

        steps.add(new Plan.PlannedStep(source, crafts));
        long made = multiply(crafts, stackSize);
        crafted.merge(key, made, Long::sum);
        if (made > n) {
            surplus.merge(key, made - n, Long::sum);
        }
    }

    /** Saturating product: on overflow returns a very large value instead of wrapping around. */
    private static long multiply(long a, long b) {
        long r = a * b;
        // r / a == b fails exactly when the product wrapped. The fallback is a quarter of
        // Long.MAX_VALUE, so a few later sums stay in range.
        return a == 0 || r / a == b ? r : Long.MAX_VALUE >> 2;
    }

    /** Does this recipe output satisfy a key (item + components), under the configured ignore set? */
    public static boolean produces(ItemStack output, ItemKey key) {
        return produces(output, key, ignoredComponents());
    }

    /** As above, under a specific ignore set: empty = strict component match. */
    public static boolean produces(ItemStack output, ItemKey key, Set<ResourceLocation> ignored) {
        // Items compare by identity. Components compare after dropping ignored types, and removal
        // entries in a patch count too.
        return !output.isEmpty()
                && output.getItem() == key.item().value()
                && filtered(output.getComponentsPatch(), ignored).equals(filtered(key.patch(), ignored));
    }

    private static Map<DataComponentType<?>, Optional<?>> filtered(DataComponentPatch patch, Set<ResourceLocation> ignored) {
        Map<DataComponentType<?>, Optional<?>> out = new HashMap<>();
        for (Map.Entry<DataComponentType<?>, Optional<?>> entry : patch.entrySet()) {
            ResourceLocation id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(entry.getKey());
            // A type with no registry id can never be ignored.
            if (id == null || !ignored.contains(id)) {
                out.put(entry.getKey(), entry.getValue());
            }
        }
        return out;
    }

    /** The configured ignore set as ids; unparsable entries are skipped. */
    public static Set<ResourceLocation> ignoredComponents() {
        Set<ResourceLocation> out = new HashSet<>();
        for (String id : Config.IGNORED_COMPONENTS.get()) {
            ResourceLocation parsed = ResourceLocation.tryParse(id);
            if (parsed != null) {
                out.add(parsed);
            }
        }
        return out;
    }
}
