package com.obnerel.foundrylogistics.crafting;

import net.minecraft.nbt.CompoundTag;

/**
 * One entry of a job's step log. Two kinds:
 * <ul>
 *   <li><b>pattern</b> — runs a stored pattern, identified by its id.</li>
 *   <li><b>link</b> — runs a recipe at a linked position.</li>
 * </ul>
 * {@code crafts} is the planned count, {@code done} the count recorded so far and
 * {@code produced} the items this step made.
 */
public final class JobStep {
    public static final String PATTERN = "pattern";
    public static final String LINK = "link";

    private final String kind;        // PATTERN / LINK
    private final int pattern;
    private final long link;
    private final String recipe;
    private final long crafts;
    private long done;
    private long produced;

    private JobStep(String kind, int pattern, long link, String recipe, long crafts, long done, long produced) {
        this.kind = kind;
        this.pattern = pattern;
        this.link = link;
        this.recipe = recipe;
        this.crafts = crafts;
        this.done = done;
        this.produced = produced;
    }

    public static JobStep pattern(int patternId, long crafts) {
        // Pattern steps leave the link fields at 0 and "".
        return new JobStep(PATTERN, patternId, 0, "", crafts, 0, 0);
    }

    public static JobStep link(long linkPos, String recipeId, long crafts) {
        // For a link step the planned count is the number of machine operations.
        return new JobStep(LINK, 0, linkPos, recipeId, crafts, 0, 0);
    }

    public String kind() {
        return kind;
    }

    public boolean isPattern() {
        return PATTERN.equals(kind);
    }

    public int patternId() {
        return pattern;
    }

    public long linkPos() {
        return link;
    }

    public String recipe() {
        return recipe;
    }

    public long crafts() {
        return crafts;
    }

    public long done() {
        return done;
    }

    public long remaining() {
        // Never negative, even after record() overshoots the plan.
        return Math.max(0, crafts - done);
    }

    public boolean finished() {
        // A step planned with zero crafts counts as finished from the start.
        return done >= crafts;
    }

    public long produced() {
        return produced;
    }

    public void record(long doneDelta, long producedDelta) {
        // Deltas are added as given. Only load clamps the values to zero or more.
        done += doneDelta;
        produced += producedDelta;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putString("Kind", kind);
        // Only the fields of this step's kind are written. Load reads the others as 0 or "".
        if (isPattern()) {
            tag.putInt("Pattern", pattern);
        } else {
            tag.putLong("Link", link);
            tag.putString("Recipe", recipe);
        }
        tag.putLong("Crafts", crafts);
        tag.putLong("Done", done);
        tag.putLong("Produced", produced);
        return tag;
    }

    public static JobStep load(CompoundTag tag) {
        // Any kind other than LINK, including a missing one, loads as a pattern step.
        String kind = LINK.equals(tag.getString("Kind")) ? LINK : PATTERN;
        return new JobStep(
                kind,
                tag.getInt("Pattern"),
                tag.getLong("Link"),
                tag.getString("Recipe"),
                Math.max(0, tag.getLong("Crafts")),
                Math.max(0, tag.getLong("Done")),
                Math.max(0, tag.getLong("Produced"))
        );
    }
}
