/*
 * Sends to the client the recipes of the machine that an open link menu targets, up to 2048 rows.
 * Each row carries an id, an output, inputs, one fluid and an enabled flag. ModPayloads hands it
 * to ClientPayloads.linkRecipes.
 */
package com.obnerel.foundrylogistics.network;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * Server to client: the recipes of the machine the open link menu targets,
 * each with its enabled flag.
 */
public record LinkRecipesPayload(
        int windowId,
        ResourceLocation machine,
        List<View> recipes
) implements CustomPacketPayload {

    /**
     * The list codec checks this cap when encoding and when decoding, so a machine with more
     * recipes cannot be sent in one payload.
     */
    public static final int MAX_RECIPES = 2048;

    public record View(
            ResourceLocation id,
            ItemStack output,
            List<ItemStack> inputs,
            FluidStack fluid,
            boolean enabled) {

        /**
         * Output, inputs and fluid use the optional codecs, which accept empty stacks. So a recipe
         * without a fluid sends an empty FluidStack, and empty input positions can stay in the
         * list. Inputs are capped at 16.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, View> STREAM_CODEC =
                StreamCodec.composite(
                        ResourceLocation.STREAM_CODEC, View::id,
                        ItemStack.OPTIONAL_STREAM_CODEC, View::output,
                        ItemStack.OPTIONAL_STREAM_CODEC.apply(ByteBufCodecs.list(16)), View::inputs,
                        FluidStack.OPTIONAL_STREAM_CODEC, View::fluid,
                        ByteBufCodecs.BOOL, View::enabled,
                        View::new
                );
    }

    public static final Type<LinkRecipesPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("foundrylogistics", "link_recipes"));

    public static final StreamCodec<RegistryFriendlyByteBuf, LinkRecipesPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, LinkRecipesPayload::windowId,
                    ResourceLocation.STREAM_CODEC, LinkRecipesPayload::machine,
                    View.STREAM_CODEC.apply(ByteBufCodecs.list(MAX_RECIPES)), LinkRecipesPayload::recipes,
                    LinkRecipesPayload::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
