/*
 * Sends the crafting patterns of an open core GUI from server to client, with a max count sent
 * alongside the list. ModPayloads delivers it to ClientPayloads.patterns.
 */
package com.obnerel.foundrylogistics.network;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * Server to client: the crafting patterns of the open core GUI.
 */
public record PatternsPayload(
        int windowId,
        int max,
        List<View> patterns
) implements CustomPacketPayload {

    /**
     * Both encoding and decoding reject a list longer than 4096 patterns.
     */
    public static final int MAX_PATTERNS = 4096;

    /** One pattern: its output and up to nine inputs. */
    public record View(int id, ItemStack output, List<ItemStack> inputs) {

        /**
         * Unlike the link recipe view, output and inputs use the non-optional ItemStack codec, so
         * an empty output or input throws on encode. Empty grid positions therefore have to be
         * dropped from the list, which holds at most nine stacks.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, View> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, View::id,
                ItemStack.STREAM_CODEC, View::output,
                ItemStack.STREAM_CODEC.apply(ByteBufCodecs.list(9)), View::inputs,
                View::new
        );
    }

    public static final Type<PatternsPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("foundrylogistics", "patterns"));

    public static final StreamCodec<RegistryFriendlyByteBuf, PatternsPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, PatternsPayload::windowId,
            ByteBufCodecs.VAR_INT, PatternsPayload::max,
            View.STREAM_CODEC.apply(ByteBufCodecs.list(MAX_PATTERNS)), PatternsPayload::patterns,
            PatternsPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
