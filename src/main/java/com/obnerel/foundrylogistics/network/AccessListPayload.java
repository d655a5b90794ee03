/*
 * Carries the ownership data of one open core window from server to client: the owner name and the
 * trusted names travel as strings after a var-int window id. ModPayloads hands the decoded record
 * to ClientPayloads.access on the main thread.
 */
package com.obnerel.foundrylogistics.network;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Server to client: the core's current trusted list plus who owns it.
 */
public record AccessListPayload(
        int windowId,
        String owner,
        List<String> trusted
) implements CustomPacketPayload {

    public static final Type<AccessListPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("foundrylogistics", "access_list"));

    /**
     * Fields are written and read in the order listed. The trusted list is capped at 256 names, so
     * a 257-name list throws while encoding, and a larger incoming count fails to decode.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, AccessListPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, AccessListPayload::windowId,
                    ByteBufCodecs.STRING_UTF8, AccessListPayload::owner,
                    ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list(256)), AccessListPayload::trusted,
                    AccessListPayload::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
