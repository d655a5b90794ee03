/*
 * Runs a network's crafting: it stores grid recipes as patterns, keeps per-item stock targets, and
 * moves jobs through a state machine on each server tick. A request is planned against storage
 * amounts not reserved by other gathering jobs and enters as a queued job. tick promotes queued
 * jobs up to the parallel limit, plans them, gathers materials from storage into the job's buffer
 * and hands steps to assembler and link sites. When every step finishes, the results go back into
 * storage; cancelled or failed jobs return their buffer the same way. Patterns, targets and
 * leftovers are saved apart from jobs, and each change runs the supplied callback.
 */
package com.obnerel.foundrylogistics.crafting;

import com.obnerel.foundrylogistics.Config;
import com.obnerel.foundrylogistics.chip.CoreChips;
import com.obnerel.foundrylogistics.net.LogisticsNet;
import com.obnerel.foundrylogistics.net.NetworkNode;
import com.obnerel.foundrylogistics.storage.ItemKey;
import com.obnerel.foundrylogistics.storage.NetStorage;
import com.obnerel.foundrylogistics.storage.StackKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Crafting for one network: remembers recipes (patterns), keeps stocks topped up (keep-stocked
 * targets) and runs crafts (jobs), gathering their materials from storage and delivering the
 * results. Planning only counts amounts not already reserved by other jobs, plus the planning
 * job's own buffer.
 */
public final class CraftingManager {
    /** Ticks a finished/cancelled job stays visible before it disappears. */
    public static final int VISIBLE_TICKS = 200;
    /** Ticks between automatic retries of a job waiting on materials. */
    public static final int RETRY_TICKS = 40;
    /** Ticks between capacity re-checks of jobs finishing into a full network. */
    public static final int ROOM_RETRY_TICKS = 20;

    /** A link node that contributes crafting sources. */
    public interface LinkSources {
        /** The recipes this link contributes. */
        List<RecipeSource> linkSources();
    }

    /** Outcome of remembering a pattern. */
    public enum Remember { OK, NO_RECIPE, DUPLICATE, FULL }

    /**
     * Run after every change to patterns, targets or jobs. dirty() also bumps version, but job
     * progress usually calls this directly without bumping it.
     */
    private final Runnable changed;
    private final List<Pattern> patterns = new ArrayList<>();
    /**
     * Starts at 1 and only grows, so an id is never reused after forget.
     */
    private int nextPatternId = 1;
    /**
     * Insertion-ordered, so the round-robin position in keepCursor walks the targets in a stable
     * order between checks.
     */
    private final Map<StackKey, Long> keep = new LinkedHashMap<>();
    /**
     * Index of the first target the next checkKeep looks at; it wraps around the target count.
     */
    private int keepCursor;
    private final List<Job> jobs = new ArrayList<>();
    private long nextJobId = 1;
    /**
     * Moved forward once per work() pass so a different job gets first pick of site capacity each
     * tick.
     */
    private int jobCursor;
    /** Returned amounts with no job; turned into a returning job on the next tick. */
    private final Map<StackKey, Long> leftover = new LinkedHashMap<>();
    /**
     * Bumped only by dirty(), by turning leftovers into a job in tick, and by readMemory; job
     * state changes alone leave it unchanged.
     */
    private int version;

    public CraftingManager(Runnable changed) {
        this.changed = changed;
    }

    private void dirty() {
        version++;
        changed.run();
    }

    /**
     * Notifies listeners without bumping version, for changes that are not to patterns, targets or
     * leftovers.
     */
    void touch() {
        changed.run();
    }

    public int version() {
        return version;
    }

    public static int maxPatterns(CoreChips chips) {
        // Example: 4 plan steps and 8 patterns per step allow 32 patterns; with no plan steps the
        // limit is still 1.
        return Math.max(1, chips.planSteps() * Config.PATTERNS_PER_PLAN_STEP.get());
    }

    public List<Pattern> patterns() {
        return Collections.unmodifiableList(patterns);
    }

    @Nullable
    public Pattern pattern(int id) {
        for (Pattern pattern : patterns) {
            if (pattern.id() == id) return pattern;
        }
        return null;
    }

    /**
     * Remember the recipe set up in a crafting grid as a pattern. A pattern the same as an
     * existing one is reported as a duplicate.
     */
    public Remember remember(Level level, List<ItemStack> grid, CoreChips chips) {
        // Pattern.of yields null when the grid forms no recipe.
        Pattern made = Pattern.of(level, grid);
        if (made == null) return Remember.NO_RECIPE;
        // The duplicate check runs before the capacity check, so a repeated pattern reports
        // DUPLICATE even when the list is full.
        for (Pattern pattern : patterns) {
            if (pattern.sameAs(made)) return Remember.DUPLICATE;
        }
        if (patterns.size() >= maxPatterns(chips)) return Remember.FULL;
        patterns.add(made.withId(nextPatternId++));
        dirty();
        return Remember.OK;
    }

    public boolean forget(int id) {
        if (patterns.removeIf(pattern -> pattern.id() == id)) {
            dirty();
            return true;
        }
        return false;
    }

    /** All crafting sources of this network: patterns plus the links' live recipes. */
    public List<RecipeSource> sources(@Nullable LogisticsNet net) {
        // Patterns are added first and never filtered; seen holds only link recipe ids, so a
        // recipe offered by several links is kept once (from the first link in node order), while
        // a link recipe matching a pattern is still added.
        List<RecipeSource> out = new ArrayList<>(patterns);
        if (net == null) return out;
        Set<ResourceLocation> seen = new HashSet<>();
        for (NetworkNode node : net.nodes(NetworkNode.NodeKind.LINK)) {
            if (node instanceof LinkSources supplier) {
                for (RecipeSource source : supplier.linkSources()) {
                    if (seen.add(source.recipeId())) out.add(source);
                }
            }
        }
        return out;
    }

    /** Whether any source on this network can make the item. */
    public boolean craftable(@Nullable LogisticsNet net, StackKey key) {
        return Planner.craftable(sources(net), key);
    }

    // ------------------------------------------------------------------ keep stocked

    public Map<StackKey, Long> keep() {
        return Collections.unmodifiableMap(keep);
    }

    public long keepTarget(StackKey key) {
        return keep.getOrDefault(key, 0L);
    }

    /** Set (or zero/remove) a keep-stocked target — the listed stock is maintained. */
    public void setKeep(StackKey key, long target) {
        // Clamps to 0..Integer.MAX_VALUE; a zero or negative target removes the entry.
        long clamped = Math.max(0, Math.min(target, Integer.MAX_VALUE));
        // Once MAX_KEEP_ENTRIES is reached, a new key is silently ignored, but existing keys can
        // still be changed or removed.
        if (clamped > 0 && !keep.containsKey(key) && keep.size() >= Config.MAX_KEEP_ENTRIES.get()) return;
        // put and remove return the old target, so dirty() runs only on a real change; setting 64
        // over 64, or removing an absent key, does nothing.
        Long before = clamped <= 0 ? keep.remove(key) : keep.put(key, clamped);
        if (before == null ? clamped > 0 : before != clamped) dirty();
    }

    // ------------------------------------------------------------------ jobs

    /** Visible jobs: unfinished plus just-ended (see {@link #VISIBLE_TICKS}). */
    public List<Job> jobs() {
        return Collections.unmodifiableList(jobs);
    }

    @Nullable
    public Job job(long id) {
        for (Job job : jobs) {
            if (job.id() == id) return job;
        }
        return null;
    }

    public boolean hasOpenJob(StackKey key) {
        for (Job job : jobs) {
            if (job.state().open() && job.target().equals(key)) return true;
        }
        return false;
    }

    /** Everything already promised out of storage by open jobs' gathering phases (read-only peek). */
    public long reserved(StackKey key) {
        // Sums only what GATHERING and WAITING_MATERIALS jobs still have to pull; material already
        // in a buffer is no longer in storage and is not counted.
        long sum = 0;
        for (Job job : jobs) {
            if (job.state() == JobState.GATHERING || job.state() == JobState.WAITING_MATERIALS) {
                sum += job.toGather(key);
            }
        }
        return sum;
    }

    /**
     * except leaves out the job being replanned, so its own outstanding gather is not subtracted
     * from the stock it will draw on.
     */
    private Map<StackKey, Long> reservedAll(@Nullable Job except) {
        Map<StackKey, Long> out = new HashMap<>();
        for (Job job : jobs) {
            if (job == except) continue;
            if (job.state() == JobState.GATHERING || job.state() == JobState.WAITING_MATERIALS) {
                job.gather.forEach((key, count) -> out.merge(key, count, Long::sum));
            }
        }
        return out;
    }

    /**
     * Plan one craft from this network, only touching truly-free amounts and crediting the job's
     * own buffered materials.
     */
    public Plan plan(LogisticsNet net, StackKey key, long amount, CoreChips chips, @Nullable Job forJob) {
        NetStorage storage = net.storage();
        storage.stock();
        Map<StackKey, Long> reserved = reservedAll(forJob);
        // Free amount is storage minus others' reservations, floored at 0, plus this job's buffer.
        // Example: 100 stored, 30 reserved, 10 buffered gives 80.
        return Planner.plan(sources(net), key, amount,
                type -> Math.max(0, storage.amount(type) - reserved.getOrDefault(type, 0L))
                        + (forJob == null ? 0 : forJob.inBuffer(type)),
                chips.planSteps());
    }

    public static int maxJobs(CoreChips chips) {
        // Computed in long so the product cannot overflow int. Example: 2 parallel jobs and 4 per
        // parallel give 8, then capped by MAX_JOBS and floored at 1.
        long perChips = (long) Math.max(1, chips.parallelJobs()) * Config.JOBS_PER_PARALLEL.get();
        return (int) Math.max(1, Math.min(Config.MAX_JOBS.get(), perChips));
    }

    public int openJobs() {
        int count = 0;
        for (Job job : jobs) {
            // Counts every state that has not ended, including QUEUED and RETURNING.
            if (!job.state().ended()) count++;
        }
        return count;
    }

    /** Result of an order request. {@link #job()} is null when nothing could start yet. */
    public record Request(Plan plan, @Nullable Job job) {}

    /** Plan and enqueue a craft. The plan's missing branches are informational (the job waits). */
    public Request request(LogisticsNet net, StackKey key, long amount, CoreChips chips,
            @Nullable UUID requester, String source, long now) {
        // Returning jobs count toward the limit, so a network busy returning items refuses new
        // orders.
        if (openJobs() >= maxJobs(chips)) {
            return new Request(new Plan(List.of(), Map.of(), Map.of(), Map.of(), Reason.TOO_MANY_JOBS), null);
        }
        Plan plan = plan(net, key, amount, chips, null);
        // An unstartable plan is still returned so the caller can show why; no job or id is used
        // up.
        if (!plan.startable()) return new Request(plan, null);
        Job job = new Job(nextJobId++, key, amount, requester, source, now);
        // tick promotes queued jobs once a parallel slot is free.
        job.setReason(Reason.QUEUED);
        jobs.add(job);
        changed.run();
        return new Request(plan, job);
    }

    /** Cancel an open job; its buffer is returned to storage. */
    public boolean cancel(long id) {
        Job job = job(id);
        if (job == null || job.state().ended() || job.state() == JobState.RETURNING) return false;
        // Clearing gather drops the job's reservation at once, so plans made before it returns
        // already see those amounts as free.
        job.gather.clear();
        // failed picks CANCELLED rather than FAILED as the end state once deliver has emptied the
        // buffer.
        job.failed = false;
        job.setReason(Reason.CANCELLED);
        job.state = JobState.RETURNING;
        // Half of Long.MIN_VALUE makes now - lastCheck huge without overflowing, so every
        // tick-based retry threshold passes on the next tick.
        job.lastCheck = Long.MIN_VALUE / 2;
        changed.run();
        return true;
    }

    /** Fail a job: everything buffered is returned. */
    void fail(Job job, Reason reason) {
        if (job.state().ended() || job.state() == JobState.RETURNING) return;
        job.gather.clear();
        job.failed = true;
        job.setReason(reason);
        job.state = JobState.RETURNING;
        job.lastCheck = Long.MIN_VALUE / 2; // return on the next pass
        changed.run();
    }

    /**
     * Controller removal: the network is going away, so everything is returned at once — buffers
     * into storage, item overflow as stacks via {@code drop}, anything else kept as leftover.
     */
    public void returnAll(@Nullable NetStorage storage, Consumer<ItemStack> drop) {
        // With a null storage nothing is inserted, so all item amounts are dropped and every other
        // key goes to leftover.
        for (Job job : jobs) {
            for (Map.Entry<StackKey, Long> entry : new ArrayList<>(job.buffer.entrySet())) {
                StackKey key = entry.getKey();
                long amount = entry.getValue();
                long inserted = storage == null ? 0 : storage.insert(key, amount, false);
                long left = amount - inserted;
                if (left > 0 && key instanceof ItemKey item) {
                    // Drops in stack-sized parts. Example: 150 left with a stack size of 64 drops
                    // 64, 64 and 22.
                    int max = Math.max(1, item.maxStackSize());
                    while (left > 0) {
                        int part = (int) Math.min(left, max);
                        drop.accept(item.toStack(part));
                        left -= part;
                    }
                } else if (left > 0) {
                    // Non-item amounts are kept in leftover, which writeMemory saves and the next
                    // tick turns into a returning job.
                    leftover.merge(key, left, Long::sum);
                }
            }
            job.buffer.clear();
        }
        // Jobs are dropped without collecting from sites, so only buffered amounts are returned.
        jobs.clear();
        changed.run();
    }

    /** Server tick: retention, leftovers, completion, retries, replanning, and the work itself. */
    public void tick(ServerLevel level, LogisticsNet net, CoreChips chips, @Nullable UUID owner) {
        long now = level.getGameTime();
        boolean dirty = false;

        // 1. Visibility window for ended jobs.
        dirty |= jobs.removeIf(job -> job.state().ended() && now - job.ended >= VISIBLE_TICKS);

        // 2. Leftovers become a returning job.
        if (!leftover.isEmpty()) {
            // The first leftover entry only gives the job its target and amount; every entry, this
            // one included, goes into its buffer.
            var first = leftover.entrySet().iterator().next();
            Job back = new Job(nextJobId++, first.getKey(), first.getValue(), null, Job.PLAYER, now);
            leftover.forEach(back::addToBuffer);
            leftover.clear();
            back.setReason(Reason.CANCELLED);
            back.state = JobState.RETURNING;
            jobs.add(back);
            // leftover is saved state, so emptying it bumps version like dirty() does.
            version++;
            dirty = true;
        }

        // 3. Time-based transitions. Gather/deliver work moves items between the storage and
        // job-owned buffers immediately; handing steps to sites runs as a round-robin over jobs.
        jobs.sort(Comparator.comparingLong(Job::id));
        // One context is built per tick and shared by every site call in work.
        CraftingContext context = new CraftingContext(level, net, this);
        // Counts jobs already in an active state so promotion below respects the parallel limit.
        int active = 0;
        for (Job job : jobs) {
            if (job.state().active()) active++;
        }
        for (Job job : jobs) {
            if (job.state() != JobState.QUEUED) continue;
            // Jobs are promoted in id order. Example: a limit of 2 with one active job and three
            // queued promotes only the first; the other two keep the QUEUED reason.
            if (active < Math.max(1, chips.parallelJobs())) {
                active++;
                job.state = JobState.WAITING_MATERIALS;
                // Set far in the past so the WAITING_MATERIALS branch below plans the job in this
                // same tick.
                job.lastCheck = Long.MIN_VALUE / 2;
                dirty = true;
            } else if (job.reason() != Reason.QUEUED) {
                job.setReason(Reason.QUEUED);
            }
        }
        for (Job job : jobs) {
            switch (job.state()) {
                case WAITING_MATERIALS -> {
                    // A waiting job is retried at most once every RETRY_TICKS.
                    if (now - job.lastCheck >= RETRY_TICKS) {
                        job.lastCheck = now;
                        dirty |= retry(net, job, chips);
                    }
                }
                case GATHERING -> dirty |= gather(net, job, now);
                case FINISHING, RETURNING -> {
                    // While the network is full, delivery is retried only every ROOM_RETRY_TICKS;
                    // otherwise it runs every tick.
                    if (job.reason() != Reason.NETWORK_FULL || now - job.lastCheck >= ROOM_RETRY_TICKS) {
                        dirty |= deliver(net, job, now);
                    }
                }
                default -> { }
            }
        }
        // Runs after the transitions so jobs that became RUNNING this tick can start handing out
        // steps.
        dirty |= work(context);

        // 4. Keep-stocked top-ups.
        if (!keep.isEmpty() && now % Math.max(1, Config.KEEP_CHECK_INTERVAL.get()) == 0) {
            // Runs only on ticks that are a multiple of KEEP_CHECK_INTERVAL, which is floored at
            // 1.
            checkKeep(net, chips, owner, now);
        }

        // Listeners are told at most once per tick, however many jobs changed.
        if (dirty) changed.run();
    }

    /** Periodic attempt for a waiting job: gather more, replan if untouched, or wait on items. */
    private boolean retry(LogisticsNet net, Job job, CoreChips chips) {
        // Existing steps mean the job was planned before, so it normally goes back to gathering
        // its remaining materials.
        if (!job.steps.isEmpty()) {
            // Replans only after REPLAN_AFTER_TRIES failed gathers and only while no step has
            // progressed and no site holds the job's work.
            if (job.gatherFails >= Config.REPLAN_AFTER_TRIES.get() && untouched(net, job)) {
                job.steps.clear();
                job.gather.clear(); // re-plan against current stock and the remaining demand
            } else {
                job.state = JobState.GATHERING;
                job.setReason(null);
                return true;
            }
        }
        job.gatherFails = 0;
        // Passing the job credits its buffer and leaves its own reservation out of the free
        // amounts.
        Plan plan = plan(net, job.target(), job.amount(), chips, job);
        if (!plan.startable()) {
            fail(job, plan.error());
            return true;
        }
        if (!plan.missing().isEmpty()) {
            // Up to 3 missing keys go into the reason. Returning false means this reason change
            // alone does not trigger the callback.
            job.setReason(Reason.MISSING, plan.missing().keySet().stream().limit(3).toArray(StackKey[]::new));
            return false; // transient item shortage: wait passively, never escalate
        }
        // Steps are rebuilt from the new plan, one per planned step with its craft count.
        for (Plan.PlannedStep step : plan.steps()) job.steps.add(step.source().step(step.crafts()));
        job.gather.clear();
        // Only the part not yet buffered is gathered. Example: a plan needing 32 with 10 buffered
        // gathers 22; with 40 buffered nothing is gathered.
        plan.materials().forEach((key, amount) -> {
            long missing = amount - job.inBuffer(key);
            if (missing > 0) job.gather.put(key, missing);
        });
        // A job whose buffer already covers all materials skips gathering and starts running.
        job.state = job.gather.isEmpty() ? JobState.RUNNING : JobState.GATHERING;
        job.setReason(null);
        return true;
    }

    /** True while nothing has been handed out or produced — replanning is then safe. */
    private static boolean untouched(LogisticsNet net, Job job) {
        // A step with done or produced work, or a site that still holds the job, means materials
        // are committed and replanning would lose track of them.
        for (JobStep step : job.steps) {
            if (step.done() > 0 || step.produced() > 0) return false;
        }
        for (CraftingSite site : sites(net)) {
            if (site.holds(job)) return false;
        }
        return true;
    }

    /** Pull outstanding materials from storage into the buffer, throughput-budgeted. */
    private boolean gather(LogisticsNet net, Job job, long now) {
        NetStorage storage = net.storage();
        boolean moved = false;
        // Iterates a copy because entries are updated or removed inside the loop.
        for (Map.Entry<StackKey, Long> entry : new ArrayList<>(job.gather.entrySet())) {
            StackKey key = entry.getKey();
            long need = entry.getValue();
            while (need > 0) {
                // Out of throughput budget: stop here, and gather keeps the reduced amounts for
                // the next tick.
                if (net.budget().remaining() <= 0) return moved;
                // Each operation moves at most one portion, such as one stack of an item.
                long chunk = Math.min(need, portion(key));
                // The simulated extract finds the amount available before any budget is spent.
                long possible = storage.extract(key, chunk, true);
                // Nothing available: count a failure and go back to waiting; lastCheck = now
                // delays the next retry by RETRY_TICKS.
                if (possible <= 0) {
                    job.gatherFails++;
                    job.state = JobState.WAITING_MATERIALS;
                    job.lastCheck = now;
                    job.setReason(Reason.MISSING, key);
                    return true;
                }
                // Each real extract costs one unit of budget.
                if (!net.budget().take(1)) return moved;
                long taken = storage.extract(key, possible, false);
                job.addToBuffer(key, taken);
                need -= taken;
                moved = true;
                if (need <= 0) job.gather.remove(key);
                else job.gather.put(key, need);
            }
        }
        // Everything gathered: the failure count resets and the job can be given to sites.
        if (job.gather.isEmpty()) {
            job.gatherFails = 0;
            job.state = JobState.RUNNING;
            job.setReason(null);
            return true;
        }
        return moved;
    }

    /** Return the buffer (or a finished job's results) into storage, throughput-budgeted. */
    private boolean deliver(LogisticsNet net, Job job, long now) {
        NetStorage storage = net.storage();
        boolean moved = false;
        // Iterates a copy because takeFromBuffer changes the buffer inside the loop.
        for (Map.Entry<StackKey, Long> entry : new ArrayList<>(job.buffer.entrySet())) {
            StackKey key = entry.getKey();
            long amount = entry.getValue();
            while (amount > 0) {
                if (net.budget().remaining() <= 0) return moved;
                long chunk = Math.min(amount, portion(key));
                // The simulated insert finds how much storage can hold before any budget is spent.
                long possible = storage.insert(key, chunk, true);
                // No room: the first time sets NETWORK_FULL and reports a change; later attempts
                // only update lastCheck, which throttles retries in tick.
                if (possible <= 0) {
                    job.lastCheck = now;
                    if (job.reason() != Reason.NETWORK_FULL) {
                        job.setReason(Reason.NETWORK_FULL, key);
                        return true;
                    }
                    return moved;
                }
                if (!net.budget().take(1)) return moved;
                long stored = storage.insert(key, possible, false);
                job.takeFromBuffer(key, stored);
                amount -= stored;
                moved = true;
                // Stops if the real insert stored nothing, so the loop does not repeat without
                // progress.
                if (stored <= 0) return moved;
            }
        }
        // An empty buffer ends the job: FINISHING becomes DONE; RETURNING becomes FAILED or
        // CANCELLED depending on failed.
        if (job.buffer.isEmpty()) {
            if (job.state() == JobState.FINISHING) {
                job.state = JobState.DONE;
                job.setReason(null);
            } else {
                job.state = job.failed ? JobState.FAILED : JobState.CANCELLED;
                // A leftover NETWORK_FULL reason becomes null for failed jobs and CANCELLED for
                // cancelled ones.
                if (job.reason() == Reason.NETWORK_FULL) {
                    job.setReason(job.failed ? null : Reason.CANCELLED);
                }
            }
            // Stamped so the job is removed VISIBLE_TICKS later.
            job.ended = now;
            return true;
        }
        // Any progress clears NETWORK_FULL, restoring CANCELLED for a cancelled job still
        // returning.
        if (moved && job.reason() == Reason.NETWORK_FULL) {
            job.setReason(job.state() == JobState.RETURNING && !job.failed
                    ? Reason.CANCELLED : null);
        }
        return moved;
    }

    private static long portion(StackKey key) {
        // Items move one full stack per operation and other keys a configured amount; both are at
        // least 1.
        if (key instanceof ItemKey item) return Math.max(1, item.maxStackSize());
        return Math.max(1, Config.LINK_FLUID_PER_OPERATION.get());
    }

    /** Hand ready steps to free sites and update running jobs; true if anything changed. */
    private boolean work(CraftingContext context) {
        // The site list is built once and reused for handing out work and for completion checks.
        List<CraftingSite> sites = sites(context.net());
        // Finished work is collected before new work is handed out, so results and freed capacity
        // count this tick.
        for (CraftingSite site : sites) {
            if (site.available()) site.collect(context);
        }
        boolean dirty = false;
        // floorMod keeps the start inside the list as jobCursor grows or the list shrinks.
        // Example: with 3 jobs, the start moves 0, 1, 2, 0 over four ticks.
        int start = jobs.isEmpty() ? 0 : Math.floorMod(jobCursor, jobs.size());
        jobCursor = start + 1;
        for (CraftingSite site : sites) {
            // Unavailable sites still get endTick, with false, every tick.
            if (!site.available()) {
                site.endTick(false);
                continue;
            }
            int capacity = site.capacity();
            boolean worked = false;
            int size = jobs.size();
            for (int n = 0; n < size; n++) {
                Job job = jobs.get((start + n) % size);
                // Stops when the site's capacity or the context's shared remaining allowance runs
                // out.
                if (capacity <= 0 || context.remaining() <= 0) break;
                if (job.state() != JobState.RUNNING) continue;
                for (JobStep step : job.steps) {
                    // Checked for each step so a job that leaves RUNNING during the loop receives
                    // no more work.
                    if (capacity <= 0 || job.state() != JobState.RUNNING) break;
                    if (step.finished() || !site.accepts(step)) continue;
                    // Crafts already in flight on any site are subtracted so a step is not handed
                    // out twice. Example: 10 remaining with 6 in flight leaves 4.
                    long open = step.remaining() - inFlight(sites, job, step);
                    if (open <= 0) continue;
                    // Bounded by the site's capacity, which also fits the count into an int.
                    int started = site.accept(context, job, step, (int) Math.min(capacity, open));
                    if (started > 0) {
                        capacity -= started;
                        worked = true;
                        dirty = true;
                    }
                }
            }
            site.endTick(worked);
        }

        // Detect completion or a missing site once per tick, reusing the site list.
        for (Job job : jobs) {
            if (job.state() != JobState.RUNNING) continue;
            boolean allDone = true;
            boolean someSite = true;
            for (JobStep step : job.steps) {
                if (step.finished()) continue;
                allDone = false;
                boolean handled = false;
                for (CraftingSite site : sites) {
                    if (site.available() && site.accepts(step)) {
                        handled = true;
                        break;
                    }
                }
                // False when any unfinished step has no available site that accepts it.
                someSite &= handled;
            }
            if (allDone) {
                job.state = JobState.FINISHING;
                job.setReason(null);
                dirty = true;
            } else if (!someSite) {
                // The reason is set only on the first tick without a site and cleared below once
                // every unfinished step has a site again.
                if (job.reason() != Reason.NO_SITE && job.reason() != Reason.LINK_GONE) {
                    job.setReason(missingSite(job, sites));
                    dirty = true;
                }
            } else if (job.reason() == Reason.NO_SITE || job.reason() == Reason.LINK_GONE) {
                job.setReason(null);
                dirty = true;
            }
        }
        return dirty;
    }

    private static Reason missingSite(Job job, List<CraftingSite> sites) {
        for (JobStep step : job.steps) {
            if (step.finished()) continue;
            boolean handled = false;
            for (CraftingSite site : sites) {
                if (site.available() && site.accepts(step)) {
                    handled = true;
                    break;
                }
            }
            // An unhandled step that is not a pattern step reports LINK_GONE; if all unhandled
            // steps are pattern steps, NO_SITE.
            if (!handled && !step.isPattern()) return Reason.LINK_GONE;
        }
        return Reason.NO_SITE;
    }

    private static long inFlight(List<CraftingSite> sites, Job job, JobStep step) {
        long sum = 0;
        for (CraftingSite site : sites) sum += site.inFlight(job, step);
        return sum;
    }

    /**
     * Assemblers are listed before links, so in work they are offered steps first.
     */
    public static List<CraftingSite> sites(LogisticsNet net) {
        List<CraftingSite> out = new ArrayList<>();
        for (NetworkNode node : net.nodes(NetworkNode.NodeKind.ASSEMBLER)) {
            if (node instanceof CraftingSite site) out.add(site);
        }
        for (NetworkNode node : net.nodes(NetworkNode.NodeKind.LINK)) {
            if (node instanceof CraftingSite site) out.add(site);
        }
        return out;
    }

    /** Round-robin keep-stocked top-up: a bounded slice of the entries per check cycle. */
    private void checkKeep(LogisticsNet net, CoreChips chips, @Nullable UUID owner, long now) {
        // A snapshot of the targets, so request calls below cannot disturb iteration.
        List<StackKey> keys = new ArrayList<>(keep.keySet());
        // At most KEEP_ENTRIES_PER_CHECK targets, at least 1, are checked per cycle.
        int count = Math.min(keys.size(), Math.max(1, Config.KEEP_ENTRIES_PER_CHECK.get()));
        NetStorage storage = net.storage();
        int percent = Config.KEEP_START_BELOW_PERCENT.get();
        for (int i = 0; i < count; i++) {
            StackKey key = keys.get((keepCursor + i) % keys.size());
            long target = keep.get(key);
            long have = storage.amount(key);
            // Starts only below the configured percent. Example: target 1000 at 50 percent: 499
            // gives 49900 < 50000 and orders; 500 is skipped.
            if (have * 100 >= target * percent) continue;
            // Also skips stock already at target, which matters when the percent is above 100.
            if (have >= target) continue;
            // At most one open job per key, and only for keys some source can craft.
            if (hasOpenJob(key) || !craftable(net, key)) continue;
            // Orders the shortfall up to KEEP_MAX_BATCH. Example: target 1000, 200 held, batch 256
            // orders 256.
            long batch = Math.min(target - have, Config.KEEP_MAX_BATCH.get());
            // The result is ignored; a refused request is tried again on a later cycle.
            request(net, key, batch, chips, owner, Job.KEEP, now);
        }
        // Moves the cursor past the checked slice, wrapping around the target count.
        keepCursor = keys.isEmpty() ? 0 : (keepCursor + count) % keys.size();
    }

    // ------------------------------------------------------------------ persistence

    public void writeMemory(CompoundTag tag, HolderLookup.Provider registries) {
        // Saves patterns, the next pattern id, keep targets and, only when present, leftovers;
        // jobs are saved separately by writeJobs.
        ListTag list = new ListTag();
        for (Pattern pattern : patterns) list.add(pattern.save(registries));
        tag.put("Patterns", list);
        tag.putInt("NextPatternId", nextPatternId);
        ListTag keepList = new ListTag();
        keep.forEach((key, target) -> {
            CompoundTag entry = new CompoundTag();
            entry.put("Key", key.save(registries));
            entry.putLong("Target", target);
            keepList.add(entry);
        });
        tag.put("Keep", keepList);
        if (!leftover.isEmpty()) {
            ListTag rest = new ListTag();
            leftover.forEach((key, amount) -> {
                CompoundTag entry = new CompoundTag();
                entry.put("Key", key.save(registries));
                entry.putLong("Count", amount);
                rest.add(entry);
            });
            tag.put("Leftover", rest);
        }
    }

    public boolean hasMemory() {
        // True when any saved memory state is non-empty.
        return !patterns.isEmpty() || !keep.isEmpty() || !leftover.isEmpty();
    }

    public void readMemory(CompoundTag tag, HolderLookup.Provider registries) {
        // Replaces all memory state instead of merging with it.
        patterns.clear();
        int highest = 0;
        for (Tag element : tag.getList("Patterns", Tag.TAG_COMPOUND)) {
            Pattern pattern = Pattern.load((CompoundTag) element, registries);
            // Patterns that fail to load are skipped, and for a repeated id only the first is
            // kept.
            if (pattern != null && pattern(pattern.id()) == null) {
                patterns.add(pattern);
                highest = Math.max(highest, pattern.id());
            }
        }
        patterns.sort(Comparator.comparingInt(Pattern::id));
        // At least one above the highest loaded id, so a missing or low stored counter cannot
        // cause id collisions.
        nextPatternId = Math.max(highest + 1, tag.getInt("NextPatternId"));
        keep.clear();
        for (Tag element : tag.getList("Keep", Tag.TAG_COMPOUND)) {
            CompoundTag entry = (CompoundTag) element;
            StackKey key = StackKey.load(entry.getCompound("Key"), registries);
            long target = entry.getLong("Target");
            // Keys that fail to load and non-positive targets are dropped.
            if (key != null && target > 0) keep.put(key, target);
        }
        keepCursor = 0;
        leftover.clear();
        for (Tag element : tag.getList("Leftover", Tag.TAG_COMPOUND)) {
            CompoundTag entry = (CompoundTag) element;
            StackKey key = StackKey.load(entry.getCompound("Key"), registries);
            long count = entry.getLong("Count");
            // Repeated keys are summed together.
            if (key != null && count > 0) leftover.merge(key, count, Long::sum);
        }
        // Bumps version without running the callback.
        version++;
    }

    public void writeJobs(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        // Every job in the list is saved, ended ones included.
        for (Job job : jobs) list.add(job.save(registries));
        tag.put("Jobs", list);
        tag.putLong("NextJobId", nextJobId);
    }

    public void readJobs(CompoundTag tag, HolderLookup.Provider registries) {
        // Replaces the job list; jobs that fail to load are skipped.
        jobs.clear();
        long highest = 0;
        for (Tag element : tag.getList("Jobs", Tag.TAG_COMPOUND)) {
            Job job = Job.load((CompoundTag) element, registries);
            if (job != null) {
                jobs.add(job);
                highest = Math.max(highest, job.id());
            }
        }
        jobs.sort(Comparator.comparingLong(Job::id));
        // At least one above the highest loaded id, so new jobs never reuse a loaded id.
        nextJobId = Math.max(highest + 1, tag.getLong("NextJobId"));
    }
}
