package com.obnerel.foundrylogistics.link;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/**
 * What recipe type a machine runs and how its recipes are read.
 *
 * <p>This is data, from the machines data map, so a pack can link machines without code.
 */
public record MachineProfile(
        ResourceLocation recipeType,
        String reader,
        Optional<String> machine,
        boolean uncertain,
        boolean structure) {

    /** The vanilla reading: bare input ingredients and a fixed result. */
    public static final String VANILLA = "vanilla";

    /**
     * The ChipFoundry reading: the recipe is read from its JSON encoding, with sized
     * ingredients, a catalyst, fluids and a machine name of its own.
     */
    public static final String CHIPFOUNDRY = "chipfoundry";

    // Every field but recipe_type is optional.
    public static final Codec<MachineProfile> CODEC = RecordCodecBuilder.create(i -> i.group(
            ResourceLocation.CODEC.fieldOf("recipe_type").forGetter(MachineProfile::recipeType),
            Codec.STRING.optionalFieldOf("reader", VANILLA).forGetter(MachineProfile::reader),
            Codec.STRING.optionalFieldOf("machine").forGetter(MachineProfile::machine),
            Codec.BOOL.optionalFieldOf("uncertain", false).forGetter(MachineProfile::uncertain),
            // Whether the machine is a structure around the block.
            Codec.BOOL.optionalFieldOf("structure", false).forGetter(MachineProfile::structure)
    ).apply(i, MachineProfile::new));

    /** A plainly readable vanilla machine. */
    public static MachineProfile vanilla(ResourceLocation recipeType, boolean uncertain) {
        // With no machine name, chipfoundry filtering falls back to the block id path, and
        // structure is off.
        return new MachineProfile(recipeType, VANILLA, Optional.empty(), uncertain, false);
    }

    /**
     * Returns a copy with only structure replaced. The record itself never changes.
     */
    public MachineProfile withStructure(boolean value) {
        return new MachineProfile(recipeType, reader, machine, uncertain, value);
    }
}
