/*
 * Runs pattern crafts for a logistics net's jobs. available() admits the machine only on the
 * server, with a net whose active core its placer may use, and accepts() takes pattern steps only.
 * accept() resolves the pattern's recipe again on every call, then crafts one at a time. Each
 * craft swaps the pattern's ingredients in the job buffer for the result and any remainders.
 * craftsThisTick feeds capacity() until endTick() clears it; endTick() also stamps the work time
 * and lights the block, and serverTick darkens it after 20 quiet ticks.
 */
package com.obnerel.foundrylogistics.crafting;

import com.obnerel.foundrylogistics.Config;
import com.obnerel.foundrylogistics.core.CoreBlockEntity;
import com.obnerel.foundrylogistics.net.LogisticsNet;
import com.obnerel.foundrylogistics.net.NetAccess;
import com.obnerel.foundrylogistics.net.NetworkNode;
import com.obnerel.foundrylogistics.net.NodeBlockEntity;
import com.obnerel.foundrylogistics.registry.ModBlockEntities;
import com.obnerel.foundrylogistics.storage.ItemKey;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The Assembler: a programmed-pattern crafter. Each craft counts
 * against the net's operation budget.
 */
public class AssemblerBlockEntity extends NodeBlockEntity implements CraftingSite {

    /** Game time of the last completed craft (the glow fades after
     *  20 quiet ticks). */
    private long lastWork = Long.MIN_VALUE / 2;
    /**
     * Crafts done since the last endTick; capacity() subtracts it from the configured per-tick
     * limit.
     */
    private int craftsThisTick;

    public AssemblerBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.ASSEMBLER.get(), pos, state);
    }

    @Override
    public NetworkNode.NodeKind kind() {
        return NetworkNode.NodeKind.ASSEMBLER;
    }

    @Override
    public boolean available() {
        if (isRemoved() || !(level instanceof ServerLevel)) {
            return false;
        }
        LogisticsNet current = net();
        CoreBlockEntity core = current == null ? null : current.activeCore();
        // Without a net, an active core or the placer's access to that core, the site reports
        // itself unavailable.
        return core != null && NetAccess.mayUse(placer(), core);
    }

    @Override
    public boolean accepts(JobStep step) {
        return step.isPattern();
    }

    @Override
    public int capacity() {
        // With a limit of 4 and 3 crafts done this tick, capacity is 1; if the limit is lowered
        // below the count, the clamp keeps it at 0 rather than negative.
        return Math.max(0, Config.ASSEMBLER_CRAFTS_PER_TICK.get() - craftsThisTick);
    }

    @Override
    public int accept(CraftingContext ctx, Job job, JobStep step, int max) {
        Pattern pattern = ctx.pattern(step.patternId());
        if (pattern == null) {
            ctx.fail(job, Reason.PATTERN_GONE);
            return 0;
        }
        ServerLevel level = ctx.level();
        // Look the recipe up on every call; if it is gone or no longer
        // matches the grid, the job fails.
        Optional<RecipeHolder<?>> holder = level.getRecipeManager().byKey(pattern.recipeId());
        // The same input serves matching, assembling and remainders for every craft in the loop
        // below.
        CraftingInput input = Pattern.input(pattern.grid());
        if (holder.isEmpty() || !(holder.get().value() instanceof CraftingRecipe recipe)
                || !recipe.matches(input, level)) {
            ctx.fail(job, Reason.NO_RECIPE);
            return 0;
        }

        int done = 0;
        // Inputs are checked before the budget is spent, so a craft blocked on ingredients costs
        // no operation; a refused take ends the loop too.
        while (done < max && hasInputs(job, pattern) && ctx.take(1)) {
            ItemStack result = recipe.assemble(input, level.registryAccess());
            NonNullList<ItemStack> remainders = recipe.getRemainingItems(input);
            for (RecipeSource.Input in : pattern.inputs()) {
                job.takeFromBuffer(in.key(), in.count());
            }
            if (!result.isEmpty()) {
                job.addToBuffer(ItemKey.of(result), result.getCount());
            }
            for (ItemStack remainder : remainders) {
                if (!remainder.isEmpty()) {
                    job.addToBuffer(ItemKey.of(remainder), remainder.getCount());
                }
            }
            // One craft and its output count are recorded per pass.
            step.record(1L, result.getCount());
            done++;
        }
        // Only crafts that happened count against this tick's capacity.
        craftsThisTick += done;
        return done;
    }

    /** True if the buffer holds the pattern's full per-craft ingredient
     *  set. */
    private static boolean hasInputs(Job job, Pattern pattern) {
        List<RecipeSource.Input> inputs = pattern.inputs();
        for (RecipeSource.Input in : inputs) {
            if (job.inBuffer(in.key()) < in.count()) {
                return false;
            }
        }
        // A pattern with no inputs reports false, so it never crafts.
        return !inputs.isEmpty();
    }

    @Override
    public void endTick(boolean worked) {
        // Cleared every tick, worked or not, so capacity refills each tick.
        craftsThisTick = 0;
        if (worked && level != null) {
            lastWork = level.getGameTime();
            setLit(true);
        }
    }

    /** Game time of the last completed craft. */
    public long lastWork() {
        return lastWork;
    }

    /** Goes dark on its own once the machine has been quiet a bit. */
    static void serverTick(Level level, BlockPos pos, BlockState state, AssemblerBlockEntity be) {
        // The starting lastWork of Long.MIN_VALUE / 2 keeps this subtraction from overflowing, so
        // a block that never worked reads as quiet.
        if (state.getValue(AssemblerBlock.LIT) && level.getGameTime() - be.lastWork > 20) {
            be.setLit(false);
        }
    }

    private void setLit(boolean lit) {
        if (level == null) {
            return;
        }
        BlockState state = getBlockState();
        // The state is written only when the lit value actually changes; UPDATE_CLIENTS sends it
        // to clients.
        if (state.hasProperty(AssemblerBlock.LIT) && state.getValue(AssemblerBlock.LIT) != lit) {
            level.setBlock(worldPosition, state.setValue(AssemblerBlock.LIT, lit), Block.UPDATE_CLIENTS);
        }
    }
}
