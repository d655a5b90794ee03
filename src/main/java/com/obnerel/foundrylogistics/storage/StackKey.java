package com.obnerel.foundrylogistics.storage;

import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidStack;

import org.jetbrains.annotations.Nullable;

/**
 * A pooled stock key: an {@link ItemKey} or a {@link FluidKey}.
 */
public sealed interface StackKey permits ItemKey, FluidKey {

    /** Converts an amount to mirror units. */
    long units(long amount);

    /** Converts mirror units back to an amount. */
    long amountForUnits(long units);

    boolean isFluid();

    CompoundTag save(HolderLookup.Provider provider);

    /** Rebuilds whichever key type the tag names, or null when it names none. */
    static @Nullable StackKey load(CompoundTag tag, HolderLookup.Provider provider) {
        // Item is checked first, so a tag carrying both Item and Fluid loads as an item.
        if (tag.contains("Item")) {
            Optional<ItemStack> stack = ItemStack.parse(provider, tag.get("Item"));
            // An unparsable tag or an empty stack loads as null, not as a key.
            return stack.filter(s -> !s.isEmpty()).map(ItemKey::of).orElse(null);
        }
        if (tag.contains("Fluid")) {
            Optional<FluidStack> stack = FluidStack.parse(provider, tag.get("Fluid"));
            return stack.filter(s -> !s.isEmpty()).map(FluidKey::of).orElse(null);
        }
        return null;
    }

    static StackKey of(ItemStack stack) { return ItemKey.of(stack); }

    static StackKey of(FluidStack stack) { return FluidKey.of(stack); }

    /**
     * Network codec: a type byte (0 for an item, 1 for a fluid) followed by the key's stack with an
     * amount of 1.
     */
    StreamCodec<RegistryFriendlyByteBuf, StackKey> STREAM_CODEC = StreamCodec.of(
            (buf, key) -> {
                if (key instanceof ItemKey ik) {
                    buf.writeByte(0);
                    // The key carries no amount, so a count of 1 is written only to form a valid
                    // stack.
                    ItemStack.STREAM_CODEC.encode(buf, ik.toStack(1));
                } else {
                    // The decoder reads any byte other than 0 as a fluid.
                    buf.writeByte(1);
                    // The cast holds because StackKey is sealed to ItemKey and FluidKey.
                    FluidStack.STREAM_CODEC.encode(buf, ((FluidKey) key).toStack(1));
                }
            },
            buf -> buf.readByte() == 0
                    ? ItemKey.of(ItemStack.STREAM_CODEC.decode(buf))
                    : FluidKey.of(FluidStack.STREAM_CODEC.decode(buf)));

}
