package com.obnerel.foundrylogistics.crafting;

import com.obnerel.foundrylogistics.net.LogisticsNet;
import com.obnerel.foundrylogistics.storage.NetStorage;
import com.obnerel.foundrylogistics.storage.StackKey;

import java.util.List;

import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;

/**
 * Per-net view handed to crafting sites: the level, the net's storage,
 * the net's operation budget, and pattern/job lookups.
 */
public final class CraftingContext {

    private final ServerLevel level;
    private final LogisticsNet net;
    private final CraftingManager manager;

    CraftingContext(ServerLevel level, LogisticsNet net, CraftingManager manager) {
        this.level = level;
        this.net = net;
        this.manager = manager;
    }

    public ServerLevel level() {
        return level;
    }

    public LogisticsNet net() {
        return net;
    }

    public NetStorage storage() {
        return net.storage();
    }

    /** Spend machine operations against the net's per-tick budget. */
    public boolean take(int operations) {
        return net.budget().take(operations);
    }

    public int remaining() {
        return net.budget().remaining();
    }

    @Nullable
    public Pattern pattern(int id) {
        return manager.pattern(id);
    }

    @Nullable
    public Job job(long id) {
        Job job = manager.job(id);
        // Ended jobs look absent here; anyJob still returns them.
        return job == null || job.state().ended() ? null : job;
    }

    /** Fails the job with the given reason. */
    public void fail(Job job, Reason reason) {
        manager.fail(job, reason);
    }

    /**
     * Report what a running job is waiting on. A {@code null} reason
     * clears a link-derived reason; a new reason only replaces none or
     * a link-derived one.
     */
    public void note(Job job, @Nullable Reason reason, StackKey... args) {
        // Notes go only to RUNNING jobs; every other state ignores them.
        if (job.state() != JobState.RUNNING) {
            return;
        }
        if (reason == null) {
            if (job.reason() != null && job.reason().fromLink()) {
                job.setReason(null);
                manager.touch();
            }
            return;
        }
        // A repeat of the same reason and args changes nothing and skips touch().
        if (job.reason() == reason && job.reasonArgs().equals(List.of(args))) {
            return;
        }
        // A reason that did not come from a link stays in place; neither a new reason nor null
        // replaces it.
        if (job.reason() == null || job.reason().fromLink()) {
            job.setReason(reason, args);
            manager.touch();
        }
    }

    /**
     * Report that the job needs {@code count} more of this item. A
     * running job moves to GATHERING. Non-positive counts, ended jobs
     * and returning jobs are ignored.
     */
    public void needMore(Job job, StackKey key, long count) {
        if (count <= 0 || job.state().ended() || job.state() == JobState.RETURNING) {
            return;
        }
        // Needs add up across calls: asking for 3 and then 2 of one key leaves 5.
        job.gather.merge(key, count, Long::sum);
        // A job already GATHERING just collects the extra count and keeps its state.
        if (job.state() == JobState.RUNNING) {
            job.state = JobState.GATHERING;
            job.setReason(null);   // waiting on stock now, not on the machine
        }
        manager.touch();
    }

    /**
     * Marks the job as having items left inside machines, unless it
     * already carries a reason other than CANCELLED or LEFT_IN_MACHINE.
     */
    public void leftInMachine(long jobId, StackKey... keys) {
        // Uses manager.job directly, so jobs that have already ended can still be marked.
        Job job = manager.job(jobId);
        if (job == null) {
            return;
        }
        if (job.reason() == null || job.reason() == Reason.CANCELLED
                || job.reason() == Reason.LEFT_IN_MACHINE) {
            job.setReason(Reason.LEFT_IN_MACHINE, keys);
            manager.touch();
        }
    }

    /** Looks up a job, ended ones included. */
    @Nullable
    public Job anyJob(long id) {
        return manager.job(id);
    }

    public List<Job> jobs() {
        return manager.jobs();
    }
}
