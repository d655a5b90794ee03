/*
 * Holds one craft job's mutable record: its state, buffered material, gather amounts, step log and
 * waiting reason. It also writes that record to an NBT compound tag and reads it back.
 * Package-private fields are written directly by code in the same package, while the public
 * accessors hand out unmodifiable views. load rebuilds the job through the constructor, then
 * overwrites its state, maps, steps, reason, end time and failed flag from the tag.
 */
package com.obnerel.foundrylogistics.crafting;

import com.obnerel.foundrylogistics.storage.StackKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

import org.jetbrains.annotations.Nullable;

/**
 * One craft job: target + amount, its state, the output buffer, the gather list and the step log.
 *
 * <p>{@link #buffer} and {@link #gather} speak {@link StackKey}s, not items, so stacks that differ
 * only in their components never pool into each other's amounts.
 */
public final class Job {
    /**
     * The two values source can hold; the constructor maps every other string to PLAYER.
     */
    public static final String PLAYER = "player";
    public static final String KEEP = "keep";

    private final long id;
    private final StackKey target;
    private final long amount;
    @Nullable private final UUID requester;
    private final String source;
    private final long created;

    JobState state = JobState.QUEUED;
    /** Material the job already holds. */
    final Map<StackKey, Long> buffer = new LinkedHashMap<>();
    /** What to gather for this job. */
    final Map<StackKey, Long> gather = new LinkedHashMap<>();
    /** Per-step progress: processed crafts and produced items. */
    final List<JobStep> steps = new ArrayList<>();
    /** Why the job is waiting (null while it progresses normally). */
    @Nullable Reason reason;
    final List<StackKey> reasonArgs = new ArrayList<>();
    /** When the job ended; a large negative value while it has not. */
    long ended = Long.MIN_VALUE / 2;
    boolean failed;
    /**
     * Uses the same far-past sentinel as ended. Neither this nor gatherFails is written by save,
     * so both start fresh after load.
     */
    long lastCheck = Long.MIN_VALUE / 2;
    int gatherFails;

    public Job(long id, StackKey target, long amount, @Nullable UUID requester, String source, long created) {
        this.id = id;
        this.target = target;
        this.amount = amount;
        this.requester = requester;
        // Normalises source, so a null, empty or unknown string becomes PLAYER, and a tag saved
        // with "keep" loads back as KEEP.
        this.source = KEEP.equals(source) ? KEEP : PLAYER;
        this.created = created;
    }

    public long id() {
        return id;
    }

    public StackKey target() {
        return target;
    }

    public long amount() {
        return amount;
    }

    public JobState state() {
        return state;
    }

    @Nullable public Reason reason() {
        return reason;
    }

    public List<StackKey> reasonArgs() {
        return Collections.unmodifiableList(reasonArgs);
    }

    @Nullable public UUID requester() {
        return requester;
    }

    public String source() {
        return source;
    }

    public long created() {
        return created;
    }

    public List<JobStep> steps() {
        return Collections.unmodifiableList(steps);
    }

    public Map<StackKey, Long> buffer() {
        return Collections.unmodifiableMap(buffer);
    }

    public long inBuffer(StackKey key) {
        return buffer.getOrDefault(key, 0L);
    }

    /** Adds material to the buffer; non-positive amounts are ignored. */
    public void addToBuffer(StackKey key, long n) {
        if (n > 0) {
            buffer.merge(key, n, Long::sum);
        }
    }

    /** Removes up to {@code n} of a key from the buffer and returns how much was taken. */
    public long takeFromBuffer(StackKey key, long n) {
        long have = buffer.getOrDefault(key, 0L);
        // Negative requests are clamped to zero. For example, with have 5 and n 8, taken is 5 and
        // the key is removed; with have 5 and n 2, 3 remain.
        long taken = Math.min(have, Math.max(0, n));

        // Also true when the key is absent (have 0), where remove has no effect, so a key with a
        // zero amount is never left in the map.
        if (taken >= have) {
            buffer.remove(key);
        } else if (taken > 0) {
            buffer.put(key, have - taken);
        }
        return taken;
    }

    public long toGather(StackKey key) {
        return gather.getOrDefault(key, 0L);
    }

    public Map<StackKey, Long> gatherList() {
        return Collections.unmodifiableMap(gather);
    }

    /** Replaces the waiting reason ({@code next == null} while progressing normally). */
    void setReason(@Nullable Reason next, StackKey... args) {
        reason = next;
        // Clearing before adding means args from the previous reason never carry over to the next
        // one.
        reasonArgs.clear();
        Collections.addAll(reasonArgs, args);
    }

    /** 0..1000 progress: processed crafts vs total crafts over all steps; FINISHING/DONE are complete. */
    public int progressPermille() {
        if (state == JobState.FINISHING || state == JobState.DONE) {
            return 1000;
        }
        long all = 0;
        long done = 0;
        for (JobStep s : steps) {
            all += s.crafts();
            done += Math.min(s.crafts(), s.done());  // a step may record more than planned
        }
        // A job without steps reports 0. For example, steps of 4 and 6 crafts with 3 and 6 done
        // give 9 * 1000 / 10 = 900.
        return all <= 0 ? 0 : (int) Math.min(1000, done * 1000 / all);
    }

    // === Persistence ===

    public CompoundTag save(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        tag.putLong("Id", id);
        tag.putString("State", state.name());
        tag.put("Target", target.save(registries));
        tag.putLong("Amount", amount);
        tag.put("Buffer", saveAmounts(buffer, registries));
        // Only positive amounts are written; see saveAmounts.
        tag.put("Gather", saveAmounts(gather, registries));

        ListTag stepList = new ListTag();
        for (JobStep s : steps) {
            stepList.add(s.save());
        }
        tag.put("Steps", stepList);

        // Reason is optional in the tag; load checks for its presence and falls back to null.
        if (reason != null) {
            tag.putString("Reason", reason.id());
        }
        // The args list is always written, even when empty, so load always finds a list.
        ListTag argList = new ListTag();
        for (StackKey a : reasonArgs) {
            argList.add(a.save(registries));
        }
        tag.put("ReasonArgs", argList);
        if (requester != null) {
            tag.putUUID("Requester", requester);
        }
        tag.putString("Source", source);
        tag.putLong("Created", created);
        tag.putLong("Ended", ended);
        tag.putBoolean("Failed", failed);
        return tag;
    }

    /** Null on an unreadable target: that job is dropped. */
    @Nullable public static Job load(CompoundTag tag, HolderLookup.Provider registries) {
        // An unreadable target makes the whole job unloadable; every other field degrades to a
        // default instead.
        StackKey target = StackKey.load(tag.getCompound("Target"), registries);

        if (target == null) {
            return null;
        }
        Job job = new Job(
                tag.getLong("Id"),
                target,
                Math.max(1, tag.getLong("Amount")),
                tag.hasUUID("Requester") ? tag.getUUID("Requester") : null,
                tag.getString("Source"),
                tag.getLong("Created")
        );
        // An unknown or missing state name loads as QUEUED.
        job.state = JobState.byName(tag.getString("State"));
        loadAmounts(tag.getList("Buffer", Tag.TAG_COMPOUND), job.buffer, registries);
        loadAmounts(tag.getList("Gather", Tag.TAG_COMPOUND), job.gather, registries);

        for (Tag t : tag.getList("Steps", Tag.TAG_COMPOUND)) {
            job.steps.add(JobStep.load((CompoundTag) t));
        }
        job.reason = tag.contains("Reason") ? Reason.byId(tag.getString("Reason")) : null;
        // Args whose key cannot be read are skipped, so the loaded list may be shorter than the
        // saved one.
        for (Tag t : tag.getList("ReasonArgs", Tag.TAG_COMPOUND)) {
            StackKey a = StackKey.load((CompoundTag) t, registries);
            if (a != null) {
                job.reasonArgs.add(a);
            }
        }
        // A missing Ended tag restores the not-ended sentinel rather than 0, which would read as a
        // real time.
        job.ended = tag.contains("Ended") ? tag.getLong("Ended") : Long.MIN_VALUE / 2;
        job.failed = tag.getBoolean("Failed");
        return job;
    }

    static ListTag saveAmounts(Map<StackKey, Long> map, HolderLookup.Provider registries) {
        ListTag list = new ListTag();

        // Entries with a count of zero or below are left out of the list.
        map.forEach((key, count) -> {
            if (count > 0) {
                CompoundTag entry = new CompoundTag();
                entry.put("Key", key.save(registries));
                entry.putLong("Count", count);
                list.add(entry);
            }
        });
        return list;
    }

    /**
     * Uses merge, so two entries with the same key are summed. Entries with an unreadable key or a
     * non-positive count are dropped.
     */
    static void loadAmounts(ListTag list, Map<StackKey, Long> into, HolderLookup.Provider registries) {
        for (Tag t : list) {
            CompoundTag entry = (CompoundTag) t;
            StackKey key = StackKey.load(entry.getCompound("Key"), registries);
            long count = entry.getLong("Count");
            if (key != null && count > 0) {
                into.merge(key, count, Long::sum);
            }
        }
    }

    @Override
    public String toString() {
        // The reason id is appended only while a reason is set, e.g. "Job#7[RUNNING 64x" followed
        // by the target and the reason id.
        return "Job#" + id + "[" + state + " " + amount + "x" + target
                + (reason == null ? "" : " " + reason.id()) + "]";
    }
}
