/*
 * Declares the mod's tunable values as one NeoForge config spec, split into sections for power,
 * core chip stages, drives, grades, ports, machine links, assembler, stock keeping, planner,
 * crafting and terminal. A single static builder is pushed into each section, filled, and popped
 * again, so the pushes and pops must stay balanced. Per-stage values live in arrays of STAGES
 * entries, where index i holds level i + 1, and each is filled in a loop from the default tables.
 * Static initializers run in textual order: BUILDER, then the static block, then SPEC. stageIndex
 * turns any core level into a valid index into those arrays.
 */
package com.obnerel.foundrylogistics;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.common.ModConfigSpec;

public final class Config {

    /** Highest core level, i.e. the number of chip stages. */
    public static final int STAGES = 5;

    /**
     * Declared above the static block, because static initializers run in source order and the
     * block needs the builder to exist already.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    // Power
    public static final ModConfigSpec.BooleanValue POWER_ENABLED;
    public static final ModConfigSpec.IntValue CORE_BUFFER_FE;
    public static final ModConfigSpec.IntValue MAX_RECEIVE_FE;
    public static final ModConfigSpec.IntValue CORE_BASE_FE;
    public static final ModConfigSpec.IntValue PER_DEVICE_FE;
    public static final ModConfigSpec.IntValue PER_DRIVE_FE;
    public static final ModConfigSpec.IntValue PER_OPERATION_FE;

    // Chip stages (indices 0..4 = level 1..5)
    public static final ModConfigSpec.IntValue[] OPERATIONS_PER_CHIP = new ModConfigSpec.IntValue[STAGES];
    /**
     * Each array starts as STAGES nulls. The loops in the static block fill every slot, so reading
     * them is only valid once the class has initialized.
     */
    public static final ModConfigSpec.IntValue[] PARALLEL_JOBS = new ModConfigSpec.IntValue[STAGES];
    public static final ModConfigSpec.IntValue[] PLAN_STEPS = new ModConfigSpec.IntValue[STAGES];
    public static final ModConfigSpec.IntValue BASE_PLAN_STEPS;
    /**
     * The upper bound of Long.MAX_VALUE / 4 means four such values can be added without
     * overflowing a long.
     */
    public static final ModConfigSpec.LongValue BASE_STORAGE;
    /**
     * The upper bound of Long.MAX_VALUE / 16 means sixteen per-chip amounts can be added without
     * overflowing a long.
     */
    public static final ModConfigSpec.LongValue[] ITEMS_PER_CHIP = new ModConfigSpec.LongValue[STAGES];
    /**
     * Declared as a plain int range. With the default of 0, no room is added per type.
     */
    public static final ModConfigSpec.IntValue TYPE_OVERHEAD;

    // Grades
    public static final ModConfigSpec.ConfigValue<String> GRADE_COMPONENT;
    public static final ModConfigSpec.IntValue LOGIC_BONUS_PERCENT;
    public static final ModConfigSpec.IntValue MEMORY_BONUS_PERCENT;

    // Ports
    public static final ModConfigSpec.IntValue PORT_LINK_SCAN_TICKS;
    public static final ModConfigSpec.IntValue PORT_LINK_SCAN_SLOTS;
    public static final ModConfigSpec.IntValue PORT_OPERATIONS_PER_TICK;

    // Machine links
    public static final ModConfigSpec.IntValue LINK_FLUID_PER_OPERATION;
    public static final ModConfigSpec.IntValue LINK_STUCK_TICKS;
    public static final ModConfigSpec.IntValue LINK_DRAIN_TICKS;
    public static final ModConfigSpec.IntValue LINK_CRAFTS_PER_TICK;

    // Assembler
    public static final ModConfigSpec.IntValue ASSEMBLER_CRAFTS_PER_TICK;

    // Stock keeping
    public static final ModConfigSpec.IntValue KEEP_CHECK_INTERVAL;
    public static final ModConfigSpec.IntValue KEEP_ENTRIES_PER_CHECK;
    public static final ModConfigSpec.IntValue KEEP_MAX_BATCH;

    // Planner
    public static final ModConfigSpec.IntValue PLANNER_MAX_DEPTH;
    public static final ModConfigSpec.IntValue PLANNER_MAX_NODES;

    // Crafting jobs
    public static final ModConfigSpec.ConfigValue<List<? extends String>> IGNORED_COMPONENTS;
    public static final ModConfigSpec.IntValue TERMINAL_SYNC_INTERVAL;
    public static final ModConfigSpec.IntValue PATTERNS_PER_PLAN_STEP;
    public static final ModConfigSpec.IntValue KEEP_START_BELOW_PERCENT;
    public static final ModConfigSpec.IntValue MAX_JOBS;
    public static final ModConfigSpec.IntValue JOBS_PER_PARALLEL;
    public static final ModConfigSpec.IntValue REPLAN_AFTER_TRIES;
    public static final ModConfigSpec.IntValue MAX_KEEP_ENTRIES;

    /**
     * Each default table is read at indices 0 to STAGES - 1 by the loops, so each must hold at
     * least STAGES entries. A shorter table throws during class initialization.
     */
    private static final int[] DEFAULT_OPERATIONS = {1, 4, 16, 64, 256};
    private static final int[] DEFAULT_PARALLEL = {1, 2, 4, 8, 16};
    private static final int[] DEFAULT_PLAN_STEPS = {8, 16, 32, 64, 128};
    private static final long[] DEFAULT_ITEMS = {1_000L, 8_000L, 64_000L, 512_000L, 4_000_000L};
    /**
     * Used only to build comment text. For example, index 2 yields the stage comment "Logic and
     * memory chips of stage 3 (180 nm)."
     */
    private static final String[] STAGE_NAMES = {"10 um", "1 um", "180 nm", "45 nm", "7 nm"};

    static {
        // Keys from here until the matching pop land under the "power" path, for example
        // power.coreBufferFE.
        BUILDER.push("power");
        POWER_ENABLED = BUILDER
                .comment("Whether the network needs FE at all. false = everything runs for free.")
                .define("enabled", true);
        CORE_BUFFER_FE = BUILDER
                .comment("Energy buffer of the core in FE.")
                .defineInRange("coreBufferFE", 200_000, 1, Integer.MAX_VALUE);
        MAX_RECEIVE_FE = BUILDER
                .comment("FE the core takes in per tick at most.")
                .defineInRange("maxReceiveFE", 20_000, 1, Integer.MAX_VALUE);
        CORE_BASE_FE = BUILDER
                .comment("FE per tick the active core draws for itself.")
                .defineInRange("coreBaseFE", 10, 0, 1_000_000);
        PER_DEVICE_FE = BUILDER
                .comment("FE per tick for every device in the network (cables are free).")
                .defineInRange("perDeviceFE", 1, 0, 1_000_000);
        PER_DRIVE_FE = BUILDER
                .comment("FE per tick for every mounted drive.")
                .defineInRange("perDriveFE", 2, 0, 1_000_000);
        PER_OPERATION_FE = BUILDER
                .comment("FE for every operation (one stack or one portion of fluid moved).")
                .defineInRange("perOperationFE", 2, 0, 1_000_000);
        BUILDER.pop();

        BUILDER.push("core");
        // Creates the nested sections core.stage1 through core.stage5. For i = 2, the keys become
        // core.stage3.operationsPerChip with default 16, parallelJobs with default 4 and planSteps
        // with default 32.
        for (int i = 0; i < STAGES; i++) {
            // A comment placed before push belongs to the section itself, not to a value.
            BUILDER.comment("Logic and memory chips of stage " + (i + 1) + " (" + STAGE_NAMES[i] + ").")
                    .push("stage" + (i + 1));
            OPERATIONS_PER_CHIP[i] = BUILDER
                    .comment("Operations per tick for each logic chip in the core (a full set is 4).")
                    .defineInRange("operationsPerChip", DEFAULT_OPERATIONS[i], 1, 1_000_000);
            PARALLEL_JOBS[i] = BUILDER
                    .comment("Parallel crafting jobs with a full set of 4 logic chips.")
                    .defineInRange("parallelJobs", DEFAULT_PARALLEL[i], 1, 10_000);
            PLAN_STEPS[i] = BUILDER
                    .comment("Plan steps of a crafting job with a full set of 4 memory chips.")
                    .defineInRange("planSteps", DEFAULT_PLAN_STEPS[i], 1, 100_000);
            // This pop closes only the stage section. Without it, the next stage would nest inside
            // the previous one.
            BUILDER.pop();
        }
        // Defined after the loop has popped its last stage, so the key sits directly under "core"
        // as core.basePlanSteps.
        BASE_PLAN_STEPS = BUILDER
                .comment("Plan steps of a crafting job without a memory chip in the core.")
                .defineInRange("basePlanSteps", 4, 1, 100_000);
        BASE_STORAGE = BUILDER
                .comment("Items the core stores by itself, without any drive.")
                .defineInRange("baseStorage", 1_000L, 0L, Long.MAX_VALUE / 4);
        BUILDER.pop();

        BUILDER.push("drive");
        for (int i = 0; i < STAGES; i++) {
            // Drive stages get no section comment. Instead, the stage name is folded into each
            // itemsPerChip comment, for example drive.stage5.itemsPerChip with default 4,000,000.
            BUILDER.push("stage" + (i + 1));
            ITEMS_PER_CHIP[i] = BUILDER
                    .comment("Items a drive holds for each memory chip of stage " + (i + 1) + " ("
                            + STAGE_NAMES[i] + "). A fluid counts 1 per 1000 mB, started.")
                    .defineInRange("itemsPerChip", DEFAULT_ITEMS[i], 1L, Long.MAX_VALUE / 16);
            BUILDER.pop();
        }
        // Defined after the loop, so it sits at drive.typeOverhead.
        TYPE_OVERHEAD = BUILDER
                .comment("Room each stored type takes on top of its amount. 0 = no type limit at all.")
                .defineInRange("typeOverhead", 0, 0, 1_000_000);
        BUILDER.pop();

        BUILDER.push("grade");
        // The value is kept only if it is a String that ResourceLocation.tryParse accepts. Any
        // other value fails validation.
        GRADE_COMPONENT = BUILDER
                .comment("Id of the integer data component that carries the grade class of a chip (1 select, 2 prime).")
                .define("componentId", "chipfoundry:grade", Config::isResourceLocation);
        // With the default of 10, each grade class adds 10 percent. Under the stated class
        // numbers, grade 2 would mean 20 percent.
        LOGIC_BONUS_PERCENT = BUILDER
                .comment("Percent more operations per tick for each grade class of the logic chips.")
                .defineInRange("logicBonusPercentPerClass", 10, 0, 1000);
        MEMORY_BONUS_PERCENT = BUILDER
                .comment("Percent more capacity for each grade class of a memory chip.")
                .defineInRange("memoryBonusPercentPerClass", 10, 0, 1000);
        BUILDER.pop();

        BUILDER.push("port");
        PORT_LINK_SCAN_TICKS = BUILDER
                .comment("Ticks between two scans of an inventory linked by a port.")
                .defineInRange("linkScanTicks", 20, 1, 12000);
        PORT_LINK_SCAN_SLOTS = BUILDER
                .comment("Slots a linked port reads per tick at most.")
                .defineInRange("linkScanSlotsPerTick", 512, 1, 1_000_000);
        // Limited to 1..64 per port. The per-net budget applies on top of this cap.
        PORT_OPERATIONS_PER_TICK = BUILDER
                .comment("Operations one import or export port may do per tick at most (the net's budget limits them too).")
                .defineInRange("operationsPerTick", 1, 1, 64);
        BUILDER.pop();

        BUILDER.push("link");
        // One operation moves 8,000 mB by default. The lower bound of 1 keeps the value from ever
        // being zero.
        LINK_FLUID_PER_OPERATION = BUILDER
                .comment("mB of fluid one operation moves.")
                .defineInRange("fluidPerOperation", 8_000, 1, Integer.MAX_VALUE);
        LINK_STUCK_TICKS = BUILDER
                .comment("Ticks without progress after which a machine counts as stuck.")
                .defineInRange("stuckTicks", 600, 1, 1_000_000);
        // Unlike stuckTicks, the lower bound here is 0, so draining after a job can be turned off
        // entirely.
        LINK_DRAIN_TICKS = BUILDER
                .comment("Ticks a machine link keeps taking outputs after a job ended.")
                .defineInRange("drainTicks", 600, 0, 1_000_000);
        LINK_CRAFTS_PER_TICK = BUILDER
                .comment("Crafts a machine link puts into its machine per tick at most; each costs one operation.")
                .defineInRange("craftsPerTick", 4, 1, 64);
        BUILDER.pop();

        BUILDER.push("assembler");
        ASSEMBLER_CRAFTS_PER_TICK = BUILDER
                .comment("Crafts per tick of one assembler; each costs one operation.")
                .defineInRange("craftsPerTick", 4, 1, 64);
        BUILDER.pop();

        BUILDER.push("keep");
        KEEP_CHECK_INTERVAL = BUILDER
                .comment("Ticks between two checks of the stock to keep.")
                .defineInRange("checkIntervalTicks", 40, 1, 12000);
        KEEP_ENTRIES_PER_CHECK = BUILDER
                .comment("Entries of the stock to keep looked at per check.")
                .defineInRange("entriesPerCheck", 32, 1, 10_000);
        KEEP_MAX_BATCH = BUILDER
                .comment("Largest job the stock keeping starts at once.")
                .defineInRange("maxBatch", 1_024, 1, Integer.MAX_VALUE);
        // Bounded to 1..100, so a value of 0, which would never trigger, is rejected.
        KEEP_START_BELOW_PERCENT = BUILDER
                .comment("A job starts once the stock falls below this share of the target (percent; 100 = as soon as anything is missing).")
                .defineInRange("startBelowPercent", 100, 1, 100);
        BUILDER.pop();

        BUILDER.push("planner");
        PLANNER_MAX_DEPTH = BUILDER
                .comment("Deepest chain of recipes the planner follows.")
                .defineInRange("maxDepth", 16, 1, 256);
        PLANNER_MAX_NODES = BUILDER
                .comment("Most recipe nodes the planner looks at for one job.")
                .defineInRange("maxNodes", 2_048, 1, 1_000_000);
        BUILDER.pop();

        BUILDER.push("crafting");
        // defineListAllowEmpty takes the default list, a supplier for the value of a newly added
        // entry, and a per-entry validator. An empty list is valid, and each entry must parse as a
        // resource location.
        IGNORED_COMPONENTS = BUILDER
                .comment("Data components a product may carry and still count as the wanted item.")
                .defineListAllowEmpty("ignoredComponents",
                        List.of("chipfoundry:grade", "chipfoundry:pure"), () -> "chipfoundry:grade", Config::isResourceLocation);
        PATTERNS_PER_PLAN_STEP = BUILDER
                .comment("Patterns a core remembers per plan step of its memory chips.")
                .defineInRange("patternsPerPlanStep", 4, 1, 1000);
        // A hard cap that applies regardless of chips. JOBS_PER_PARALLEL multiplies parallel jobs,
        // and that product is then limited by this value according to its comment.
        MAX_JOBS = BUILDER
                .comment("Most jobs a core holds at once (queued, running or handing back), whatever its chips.")
                .defineInRange("maxJobs", 64, 1, 10_000);
        JOBS_PER_PARALLEL = BUILDER
                .comment("Jobs a core holds per parallel job of its logic chips (capped by maxJobs).")
                .defineInRange("jobsPerParallelJob", 8, 1, 1000);
        REPLAN_AFTER_TRIES = BUILDER
                .comment("Failed tries to gather the planned materials after which a job that has not started a step plans again (someone took the materials).")
                .defineInRange("replanAfterTries", 3, 1, 1000);
        MAX_KEEP_ENTRIES = BUILDER
                .comment("Most entries of the stock to keep per core.")
                .defineInRange("maxKeepEntries", 256, 1, 100_000);
        BUILDER.pop();

        // This "terminal" section belongs to SPEC here and is separate from the "terminal" section
        // of the client spec, even though both share the name.
        BUILDER.push("terminal");
        TERMINAL_SYNC_INTERVAL = BUILDER
                .comment("Ticks between two stock updates sent to an open terminal.")
                .defineInRange("syncIntervalTicks", 10, 1, 1200);
        BUILDER.pop();
    }

    /**
     * Must stay below the static block. If it were moved above, the static block would not have
     * run yet, so the spec would be built before any value was defined.
     */
    public static final ModConfigSpec SPEC = BUILDER.build();

    /**
     * Private constructor, since the class only holds static values.
     */
    private Config() {
    }

    /**
     * Shared validator for resource-location strings. It fails for null or non-String values
     * because of the instanceof check.
     */
    private static boolean isResourceLocation(Object value) {
        return value instanceof String s && ResourceLocation.tryParse(s) != null;
    }

    /** Stage of a core level: 1..STAGES => 0..STAGES-1. */
    public static int stageIndex(int level) {
        // Clamps to the range 0..STAGES-1. For example, level 3 gives 2, while level 0 or below
        // gives 0 and level 9 gives 4, so callers can index the stage arrays without a range
        // check.
        return Math.max(0, Math.min(STAGES - 1, level - 1));
    }
}
