package com.obnerel.foundrylogistics.crafting;

/**
 * A place where a job step's craft can run, such as an assembler or a link. The step's
 * materials are taken from the job's buffer when the work is accepted, and the results are
 * collected later.
 */
public interface CraftingSite {
    /** Chunk loaded and safe to touch. */
    boolean available();

    /** Whether the step can run on this site. */
    boolean accepts(JobStep step);

    /** Crafts the site may start this tick. */
    int capacity();

    /**
     * Consume up to {@code crafts} crafts' worth of materials from the job's buffer and start work.
     *
     * @return crafts actually started
     */
    int accept(CraftingContext context, Job job, JobStep step, int crafts);

    /** Pull finished work back into the jobs. */
    default void collect(CraftingContext context) {
    }

    /** Called once per tick after work has been handed out. */
    default void endTick(boolean changed) {
    }

    /** Crafts already started but not collected yet. */
    default long inFlight(Job job, JobStep step) {
        // Sites that hold no work in flight report 0, and all remaining crafts count as open.
        return 0;
    }

    /** Whether the site still physically holds {@code job}'s work. */
    default boolean holds(Job job) {
        // By default a site never blocks replanning.
        return false;
    }
}
