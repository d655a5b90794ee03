// Stand-in for Minecraft's API: an item component wrapping a compound tag (kept private, copied in and out).
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;
import io.netty.buffer.ByteBuf;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public final class CustomData {
    /**
     * Reads only a compound tag; Minecraft's codec also accepts an SNBT string.
     */
    public static final Codec<CustomData> CODEC = CompoundTag.CODEC.xmap(CustomData::new, data -> data.tag);
    public static final StreamCodec<ByteBuf, CustomData> STREAM_CODEC =
            ByteBufCodecs.COMPOUND_TAG.map(CustomData::new, data -> data.tag);

    private final CompoundTag tag;

    private CustomData(CompoundTag tag) {
        this.tag = tag;
    }

    public static CustomData of(CompoundTag tag) {
        return new CustomData(tag.copy());
    }

    public CompoundTag copyTag() {
        return tag.copy();
    }

    @Override public boolean equals(Object o) {
        return this == o || o instanceof CustomData d && tag.equals(d.tag);
    }

    @Override public int hashCode() {
        return tag.hashCode();
    }

    @Override public String toString() {
        return tag.toString();
    }
}
