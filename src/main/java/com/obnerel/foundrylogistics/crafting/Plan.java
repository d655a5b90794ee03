package com.obnerel.foundrylogistics.crafting;

import com.obnerel.foundrylogistics.storage.StackKey;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * The planner's answer for one target: the step list in dependency order (dependencies first),
 * the materials taken from stock, the amounts nothing could supply, the amounts crafted per item,
 * and a hard error if planning failed (no recipe, a cyclic recipe, or a size cap exceeded).
 */
public record Plan(
        List<PlannedStep> steps,
        Map<StackKey, Long> materials,
        Map<StackKey, Long> missing,
        Map<StackKey, Long> crafted,
        @Nullable Reason error
) {
    /** Startable: there is no hard error (some inputs may still be missing). */
    public boolean startable() {
        // True even while materials are missing. complete() is the stricter test.
        return error == null;
    }

    /** No hard error and nothing missing. */
    public boolean complete() {
        return error == null && missing.isEmpty();
    }

    /** The hard error, else MISSING when materials are missing, else null. */
    @Nullable public Reason reason() {
        // A hard error takes precedence over MISSING.
        return error != null ? error : (missing.isEmpty() ? null : Reason.MISSING);
    }

    @Nullable public Reason error() {
        return error;
    }

    /** One step and how many times its recipe runs. */
    public record PlannedStep(RecipeSource source, long crafts) {
    }
}
