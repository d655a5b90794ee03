/*
 * Carries a window id and a player name, which STREAM_CODEC encodes as a VarInt followed by a
 * length-limited UTF-8 string.
 */
package com.obnerel.foundrylogistics.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** A player name for a grid's trust list, sent from an open menu. */
public record TrustPayload(int windowId, String name) implements CustomPacketPayload {
    /**
     * Passed to stringUtf8, so a name longer than 16 characters fails to encode or decode instead
     * of being cut short.
     */
    public static final int MAX_NAME = 16;

    public static final CustomPacketPayload.Type<TrustPayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("foundrylogistics", "trust"));

    public static final StreamCodec<RegistryFriendlyByteBuf, TrustPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, TrustPayload::windowId,
            ByteBufCodecs.stringUtf8(MAX_NAME), TrustPayload::name,
            TrustPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
