/*
 * Creates the key for the network block tag; which blocks belong to it comes from data pack tag
 * files, not from this code.
 */
package com.obnerel.foundrylogistics.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

/** Block tags owned by the mod. */
public final class ModTags {
    public static final TagKey<Block> NETWORK = TagKey.create(Registries.BLOCK,
            ResourceLocation.fromNamespaceAndPath("foundrylogistics", "network"));

    private ModTags() {}
}
