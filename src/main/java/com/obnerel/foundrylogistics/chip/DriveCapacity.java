package com.obnerel.foundrylogistics.chip;

import com.obnerel.foundrylogistics.Config;

import net.minecraft.world.item.ItemStack;

/** What a drive's memory chips can index. Capacity scales with chip stack size and grade. */
public final class DriveCapacity {

    private DriveCapacity() {
    }

    /** A single chip stack's capacity; zero for anything that isn't a memory chip. */
    public static long of(ItemStack chips) {
        ChipInfo info = Chips.isMemory(chips) ? Chips.info(chips) : null;
        if (info == null) {
            return 0L;
        }
        int stage = Config.stageIndex(info.level());
        // Unlike the core, each chip counts the full configured amount, and the count is not
        // capped at FULL_SET. Example: 1000 per chip at grade 2 with 10% gives 1200 per chip.
        long perChip = Config.ITEMS_PER_CHIP[stage].get() * (100 + Chips.grade(chips) * Config.MEMORY_BONUS_PERCENT.get()) / 100;
        return perChip * chips.getCount();
    }

    /** Combined capacity of a chip set; non-memory entries contribute nothing. */
    public static long of(Iterable<ItemStack> chips) {
        long sum = 0L;
        for (ItemStack stack : chips) {
            sum += of(stack);
        }
        return sum;
    }
}
