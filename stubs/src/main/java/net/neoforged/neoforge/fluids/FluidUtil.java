// Stand-in for NeoForge's API: filling and emptying bucket items against a fluid handler.
package net.neoforged.neoforge.fluids;

import java.util.Optional;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import org.jetbrains.annotations.Nullable;

public final class FluidUtil {
    private static final int BUCKET = 1000;

    /** The fluid in a filled bucket, or empty for anything else. */
    public static Optional<FluidStack> getFluidContained(ItemStack container) {
        if (!container.isEmpty() && container.getItem() instanceof BucketItem bucket && bucket.content() != Fluids.EMPTY) {
            return Optional.of(new FluidStack(bucket.content(), BUCKET));
        }
        return Optional.empty();
    }

    /** Fills one empty bucket from the source; the result is the filled bucket. */
    public static FluidActionResult tryFillContainer(ItemStack container, IFluidHandler source, int maxAmount,
                                                     @Nullable Player player, boolean doFill) {
        // Only an empty vanilla bucket qualifies, and the player is ignored, so no fill sound
        // plays; NeoForge accepts any item with a fluid handler and plays the sound.
        if (container.isEmpty() || container.getItem() != Items.BUCKET || maxAmount < BUCKET) return FluidActionResult.FAILURE;
        FluidStack available = source.drain(BUCKET, IFluidHandler.FluidAction.SIMULATE);
        if (available.getAmount() < BUCKET) return FluidActionResult.FAILURE;
        Item filled = available.getFluid().getBucket();
        if (filled == Items.AIR || !available.getComponentsPatch().isEmpty()) return FluidActionResult.FAILURE;
        if (doFill) {
            FluidStack drained = source.drain(available.copyWithAmount(BUCKET), IFluidHandler.FluidAction.EXECUTE);
            if (drained.getAmount() < BUCKET) return FluidActionResult.FAILURE;
        }
        return new FluidActionResult(new ItemStack(filled));
    }

    /** Empties one filled bucket into the target; the result is the empty bucket. */
    public static FluidActionResult tryEmptyContainer(ItemStack container, IFluidHandler target, int maxAmount,
                                                      @Nullable Player player, boolean doDrain) {
        Optional<FluidStack> contained = getFluidContained(container);
        if (contained.isEmpty() || maxAmount < BUCKET) return FluidActionResult.FAILURE;
        if (target.fill(contained.get(), IFluidHandler.FluidAction.SIMULATE) < BUCKET) return FluidActionResult.FAILURE;
        // Here too the player is ignored and no empty sound plays.
        if (doDrain && target.fill(contained.get(), IFluidHandler.FluidAction.EXECUTE) < BUCKET) return FluidActionResult.FAILURE;
        return new FluidActionResult(new ItemStack(Items.BUCKET));
    }
}
