/*
 * Carries the server's answer to a crafting preview. It holds the target and amount, a step count
 * and per-item lines, or a non-empty error string when no usable result exists. ModPayloads
 * delivers it to ClientPayloads.preview.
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
 * Server to client: a crafting preview. Either a line list, or an error
 * explaining why none could be produced.
 */
public record CraftPreviewPayload(
        int windowId,
        StackKey target,
        long amount,
        String error,        // empty means no error
        int steps,
        List<Line> lines
) implements CustomPacketPayload {

    /**
     * The list codec checks this cap on both ends. A 65-line preview throws while encoding instead
     * of being cut short, so the sender has to trim the lines before building the record.
     */
    public static final int MAX_LINES = 64;

    /** One item's share of the preview. */
    public record Line(
            StackKey key,
            long fromStock,
            long missing,
            long crafted) {

        /**
         * Each line is the item key followed by its three counts as var-longs, in declaration
         * order.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Line> STREAM_CODEC =
                StreamCodec.composite(
                        StackKey.STREAM_CODEC, Line::key,
                        ByteBufCodecs.VAR_LONG, Line::fromStock,
                        ByteBufCodecs.VAR_LONG, Line::missing,
                        ByteBufCodecs.VAR_LONG, Line::crafted,
                        Line::new
                );
    }

    public static final Type<CraftPreviewPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("foundrylogistics", "craft_preview"));

    /**
     * The field order here fixes the wire layout. The error uses the plain UTF-8 string codec, so
     * a null error cannot be encoded, and an empty string decodes back to empty.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CraftPreviewPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, CraftPreviewPayload::windowId,
                    StackKey.STREAM_CODEC, CraftPreviewPayload::target,
                    ByteBufCodecs.VAR_LONG, CraftPreviewPayload::amount,
                    ByteBufCodecs.STRING_UTF8, CraftPreviewPayload::error,
                    ByteBufCodecs.VAR_INT, CraftPreviewPayload::steps,
                    Line.STREAM_CODEC.apply(ByteBufCodecs.list(MAX_LINES)), CraftPreviewPayload::lines,
                    CraftPreviewPayload::new
            );

    /** Whether the preview carries no error. */
    public boolean startable() {
        // A preview whose error is "" is startable. Any other text, even a single space, makes it
        // not startable.
        return error.isEmpty();
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
