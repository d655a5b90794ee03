/*
 * Sends the job list of an open menu from server to client, up to 256 rows. Each row carries a
 * target, an amount, state and reason texts, up to eight argument keys, a permille value and a
 * keep flag. ModPayloads passes it to ClientPayloads.jobs.
 */
package com.obnerel.foundrylogistics.network;

import com.obnerel.foundrylogistics.storage.StackKey;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Server to client: the crafting jobs shown in the open menu.
 */
public record JobsPayload(int windowId, List<View> jobs) implements CustomPacketPayload {

    public static final int MAX_JOBS = 256;

    /**
     * Shared by the encoder and the decoder, so both apply the same cap of 8 keys. A job with nine
     * args throws on encode.
     */
    private static final StreamCodec<RegistryFriendlyByteBuf, List<StackKey>> ARGS =
            StackKey.STREAM_CODEC.apply(ByteBufCodecs.list(8));

    /** One row of the job list. */
    public record View(
            long id,
            StackKey target,
            long amount,
            String state,
            String reason,
            List<StackKey> args,
            int permille,
            boolean keep) {

        // state and reason are limited to 64 characters on the wire.
        public static final StreamCodec<RegistryFriendlyByteBuf, View> STREAM_CODEC = StreamCodec.of(
                (buf, v) -> {
                    // These writes and the decoder's constructor arguments must stay in the same
                    // order, because the hand-written codec has no field tags. Swapping any two
                    // fields makes every later field misread.
                    buf.writeVarLong(v.id());
                    StackKey.STREAM_CODEC.encode(buf, v.target());
                    buf.writeVarLong(v.amount());
                    // With a limit, writeUtf throws on longer text instead of cutting it, so one
                    // 65-character state or reason fails the whole payload.
                    buf.writeUtf(v.state(), 64);
                    buf.writeUtf(v.reason(), 64);
                    ARGS.encode(buf, v.args());
                    // Written as a var-int, so 1000 takes two bytes: it needs ten bits, and each
                    // byte holds seven.
                    buf.writeVarInt(v.permille());
                    buf.writeBoolean(v.keep());
                },
                buf -> new View(
                        buf.readVarLong(),
                        StackKey.STREAM_CODEC.decode(buf),
                        buf.readVarLong(),
                        buf.readUtf(64),
                        buf.readUtf(64),
                        ARGS.decode(buf),
                        buf.readVarInt(),
                        buf.readBoolean()
                )
        );
    }

    public static final Type<JobsPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("foundrylogistics", "jobs"));

    public static final StreamCodec<RegistryFriendlyByteBuf, JobsPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, JobsPayload::windowId,
                    View.STREAM_CODEC.apply(ByteBufCodecs.list(MAX_JOBS)), JobsPayload::jobs,
                    JobsPayload::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
