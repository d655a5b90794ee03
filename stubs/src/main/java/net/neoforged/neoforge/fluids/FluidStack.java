// Stand-in for NeoForge's API: fluid stacks with an amount in mB and a component patch.
package net.neoforged.neoforge.fluids;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import org.jetbrains.annotations.Nullable;

public final class FluidStack {
    public static final FluidStack EMPTY = new FluidStack((Fluid) null, 0, DataComponentPatch.EMPTY);

    /** {id, amount, components}; the empty fluid or an amount of 0 reads back as an empty stack. */
    public static final Codec<FluidStack> CODEC = RecordCodecBuilder.create(i -> i.group(
            BuiltInRegistries.FLUID.byNameCodec().fieldOf("id").forGetter(FluidStack::getFluid),
            Codec.INT.fieldOf("amount").forGetter(FluidStack::getAmount),
            DataComponentPatch.CODEC.optionalFieldOf("components", DataComponentPatch.EMPTY).forGetter(FluidStack::getComponentsPatch)
    ).apply(i, (fluid, amount, patch) -> new FluidStack(fluid, amount, patch)));
    /**
     * OPTIONAL_CODEC is CODEC itself here, and neither one rejects the empty fluid or an amount of
     * 0 or less. In NeoForge, CODEC fails on those, and OPTIONAL_CODEC writes an empty stack as an
     * empty map.
     */
    public static final Codec<FluidStack> OPTIONAL_CODEC = CODEC;

    public static final StreamCodec<RegistryFriendlyByteBuf, FluidStack> OPTIONAL_STREAM_CODEC = StreamCodec.of(
            (buf, stack) -> {
                buf.writeVarInt(stack.isEmpty() ? 0 : stack.amount);
                if (stack.isEmpty()) return;
                ResourceLocation.STREAM_CODEC.encode(buf, BuiltInRegistries.FLUID.getKey(stack.fluid));
                DataComponentPatch.STREAM_CODEC.encode(buf, stack.getComponentsPatch());
            },
            buf -> {
                int amount = buf.readVarInt();
                if (amount <= 0) return EMPTY;
                Fluid fluid = BuiltInRegistries.FLUID.get(ResourceLocation.STREAM_CODEC.decode(buf));
                return new FluidStack(fluid, amount, DataComponentPatch.STREAM_CODEC.decode(buf));
            });
    /**
     * This is the same codec as OPTIONAL_STREAM_CODEC, so empty stacks pass through it; NeoForge's
     * STREAM_CODEC throws when it encodes or decodes an empty stack.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, FluidStack> STREAM_CODEC = OPTIONAL_STREAM_CODEC;

    private final @Nullable Fluid fluid;
    private int amount;
    private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();
    private @Nullable DataComponentPatch patch;

    public FluidStack(Fluid fluid, int amount) {
        this(fluid, amount, DataComponentPatch.EMPTY);
    }

    public FluidStack(Holder<Fluid> fluid, int amount, DataComponentPatch patch) {
        this(fluid.value(), amount, patch);
    }

    private FluidStack(@Nullable Fluid fluid, int amount, DataComponentPatch patch) {
        this.fluid = fluid;
        this.amount = amount;
        this.components.putAll(patch.values());
    }

    public boolean isEmpty() {
        return fluid == null || fluid == Fluids.EMPTY || amount <= 0;
    }

    public Fluid getFluid() {
        return isEmpty() ? Fluids.EMPTY : fluid;
    }

    public Holder<Fluid> getFluidHolder() {
        return BuiltInRegistries.FLUID.wrapAsHolder(getFluid());
    }

    public int getAmount() {
        return isEmpty() ? 0 : amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public void grow(int amount) {
        this.amount += amount;
    }

    public FluidStack copy() {
        return isEmpty() ? EMPTY : new FluidStack(fluid, amount, getComponentsPatch());
    }

    public FluidStack copyWithAmount(int newAmount) {
        if (isEmpty()) return EMPTY;
        FluidStack out = copy();
        out.setAmount(newAmount);
        return out;
    }

    public DataComponentPatch getComponentsPatch() {
        if (patch == null) patch = DataComponentPatch.of(components);
        return patch;
    }

    public static boolean isSameFluidSameComponents(FluidStack a, FluidStack b) {
        if (a.getFluid() != b.getFluid()) return false;
        return a.isEmpty() && b.isEmpty() || a.components.equals(b.components);
    }

    /** "block.<namespace>.<path>", the name of the fluid's block. */
    public Component getHoverName() {
        ResourceLocation id = BuiltInRegistries.FLUID.getKey(getFluid());
        return Component.translatable("block." + id.getNamespace() + "." + id.getPath());
    }

    public Tag save(HolderLookup.Provider registries) {
        if (isEmpty()) throw new IllegalStateException("Cannot save an empty fluid stack");
        return CODEC.encodeStart(registries.createSerializationContext(NbtOps.INSTANCE), this).getOrThrow();
    }

    /**
     * A failed parse comes back as an empty Optional with nothing logged, where NeoForge logs the
     * error.
     */
    public static Optional<FluidStack> parse(HolderLookup.Provider registries, Tag tag) {
        return CODEC.parse(registries.createSerializationContext(NbtOps.INSTANCE), tag).result();
    }

    public static FluidStack parseOptional(HolderLookup.Provider registries, net.minecraft.nbt.CompoundTag tag) {
        return tag.isEmpty() ? EMPTY : parse(registries, tag).orElse(EMPTY);
    }

    @Override public String toString() {
        return getAmount() + " " + getFluid() + (components.isEmpty() ? "" : " " + components);
    }
}
