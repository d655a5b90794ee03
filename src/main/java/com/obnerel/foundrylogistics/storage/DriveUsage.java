package com.obnerel.foundrylogistics.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * A snapshot of a drive's usage: used and total units and the number of types, kept in the
 * {@code drive_usage} item component.
 */
public record DriveUsage(long used, long capacity, int types) {
    /**
     * These field names are what gets saved; renaming them breaks existing data.
     */
    public static final Codec<DriveUsage> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.LONG.fieldOf("used").forGetter(DriveUsage::used),
            Codec.LONG.fieldOf("capacity").forGetter(DriveUsage::capacity),
            Codec.INT.fieldOf("types").forGetter(DriveUsage::types)
    ).apply(instance, DriveUsage::new));

    /**
     * Variable-length encoding. Field order must match on both ends.
     */
    public static final StreamCodec<ByteBuf, DriveUsage> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_LONG, DriveUsage::used,
            ByteBufCodecs.VAR_LONG, DriveUsage::capacity,
            ByteBufCodecs.VAR_INT, DriveUsage::types,
            DriveUsage::new
    );
}
