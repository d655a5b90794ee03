package com.obnerel.foundrylogistics.chip;

import com.obnerel.foundrylogistics.Config;

import net.minecraft.world.item.ItemStack;

/**
 * The core's headline outputs as a pure function of its two chip slots. Without a memory chip, plan steps and storage fall back to the configured baseline.
 */
public record CoreChips(boolean hasLogic, int opsPerTick, int parallelJobs, int planSteps, long storage) {

    public static CoreChips of(ItemStack logic, ItemStack memory) {
        ChipInfo logicInfo = Chips.isLogic(logic) ? Chips.info(logic) : null;
        ChipInfo memoryInfo = Chips.isMemory(memory) ? Chips.info(memory) : null;

        // Logic: ops scale linearly with the stack, grade adds a percentage on top. No logic = zero throughput.
        int ops = 0;
        int parallel = 1;
        if (logicInfo != null) {
            int stage = Config.stageIndex(logicInfo.level());
            // Count is capped at FULL_SET, so chips past four in the slot add no throughput.
            int n = Math.min(logic.getCount(), Chips.FULL_SET);
            int g = Chips.grade(logic);
            // Example: 4 chips at 10 ops each, grade 2 at 5% per grade: 4 * 10 * 110 / 100 = 44.
            double raw = (double) n * Config.OPERATIONS_PER_CHIP[stage].get() * (100 + g * Config.LOGIC_BONUS_PERCENT.get()) / 100.0;
            // Clamped to 1..Integer.MAX_VALUE before the cast, so any logic chip yields at least
            // one op and large configs don't wrap.
            ops = (int) Math.max(1, Math.min(Integer.MAX_VALUE, Math.round(raw)));
            // Integer division: 8 configured jobs with 3 chips gives 8 * 3 / 4 = 6, and never less
            // than 1.
            parallel = Math.max(1, Config.PARALLEL_JOBS[stage].get() * n / Chips.FULL_SET);
        }

        // Memory: plan steps are floored at 4; storage adds to the configured base.
        int planSteps = Config.BASE_PLAN_STEPS.get();
        long storage = Config.BASE_STORAGE.get();
        if (memoryInfo != null) {
            int stage = Config.stageIndex(memoryInfo.level());
            int n = Math.min(memory.getCount(), Chips.FULL_SET);
            int g = Chips.grade(memory);
            // Example: 16 configured steps with 2 chips gives 8. A result under 4 is raised to 4.
            planSteps = (int) Math.max(4, Math.round(Config.PLAN_STEPS[stage].get() * n / (double) Chips.FULL_SET));
            // The stage value is split across a full set before the bonus, so four chips at grade
            // 0 add exactly ITEMS_PER_CHIP. Example: 1000 / 4 = 250 each, 1000 for four.
            long perChip = Config.ITEMS_PER_CHIP[stage].get() / Chips.FULL_SET * (100 + g * Config.MEMORY_BONUS_PERCENT.get()) / 100;
            storage += perChip * n;
        }

        return new CoreChips(logicInfo != null, ops, parallel, planSteps, storage);
    }
}
