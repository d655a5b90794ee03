/*
 * Describes one packet of a chunked stock stream: a window id, two flags and a list of entries.
 * Each entry pairs a StackKey with a count, a craftable flag and a keep amount. STREAM_CODEC
 * writes the record fields in declaration order and hands each entry to Entry.STREAM_CODEC, so
 * sender and receiver must share this exact layout.
 */
package com.obnerel.foundrylogistics.network;

import com.obnerel.foundrylogistics.storage.StackKey;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Streamed stock sync. Each packet carries up to {@value #CHUNK} entries. */
public record StockSyncPayload(int windowId, boolean full, boolean last, List<Entry> entries)
        implements CustomPacketPayload {
    /**
     * Also the size limit given to ByteBufCodecs.list, so the codec refuses a longer list; more
     * stock than this must be split across several packets.
     */
    public static final int CHUNK = 1000;
    public static final Type<StockSyncPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("foundrylogistics", "stock_sync"));

    public record Entry(StackKey key, long count, boolean craftable, long keep) {
        /**
         * VAR_LONG keeps small counts short on the wire, but a negative count or keep takes the
         * full width.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Entry> STREAM_CODEC = StreamCodec.composite(
                StackKey.STREAM_CODEC, Entry::key,
                ByteBufCodecs.VAR_LONG, Entry::count,
                ByteBufCodecs.BOOL, Entry::craftable,
                ByteBufCodecs.VAR_LONG, Entry::keep,
                Entry::new);
    }

    public static final StreamCodec<RegistryFriendlyByteBuf, StockSyncPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, StockSyncPayload::windowId,
            ByteBufCodecs.BOOL, StockSyncPayload::full,
            ByteBufCodecs.BOOL, StockSyncPayload::last,
            Entry.STREAM_CODEC.apply(ByteBufCodecs.list(CHUNK)), StockSyncPayload::entries,
            StockSyncPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
