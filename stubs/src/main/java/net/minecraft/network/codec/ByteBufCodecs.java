// Stand-in for Minecraft's API: stream codecs for plain values, strings, lists and optionals.
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;

import java.io.IOException;
import java.io.UncheckedIOException;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.FriendlyByteBuf;

public interface ByteBufCodecs {
    StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(ByteBuf::writeBoolean, ByteBuf::readBoolean);
    StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of(FriendlyByteBuf::writeVarInt, FriendlyByteBuf::readVarInt);
    StreamCodec<ByteBuf, Long> VAR_LONG = StreamCodec.of(FriendlyByteBuf::writeVarLong, FriendlyByteBuf::readVarLong);
    StreamCodec<ByteBuf, String> STRING_UTF8 = stringUtf8(FriendlyByteBuf.MAX_STRING_LENGTH);

    /** A compound tag in NBT binary form. */
    StreamCodec<ByteBuf, CompoundTag> COMPOUND_TAG = StreamCodec.of(
            (buf, tag) -> {
                try {
                    NbtIo.write(tag, new ByteBufOutputStream(buf));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            },
            buf -> {
                try {
                    return NbtIo.read(new ByteBufInputStream(buf));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });

    static StreamCodec<ByteBuf, String> stringUtf8(int maxLength) {
        return StreamCodec.of((buf, value) -> FriendlyByteBuf.writeUtf(buf, value, maxLength),
                buf -> FriendlyByteBuf.readUtf(buf, maxLength));
    }

    /** A present flag, then the value when present. */
    static <B extends ByteBuf, V> StreamCodec<B, Optional<V>> optional(StreamCodec<B, V> codec) {
        return StreamCodec.of((buf, value) -> {
            buf.writeBoolean(value.isPresent());
            value.ifPresent(v -> codec.encode(buf, v));
        }, buf -> buf.readBoolean() ? Optional.of(codec.decode(buf)) : Optional.empty());
    }

    /** A var-int size, then the elements; more than {@code maxSize} elements fail both ways. */
    static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list(int maxSize) {
        return codec -> StreamCodec.of((buf, list) -> {
            // This stub throws IllegalArgumentException here and IllegalStateException on decode,
            // where Minecraft's list codec throws Netty's EncoderException and DecoderException.
            if (list.size() > maxSize)
                throw new IllegalArgumentException("List too long (" + list.size() + " > " + maxSize + ")");
            FriendlyByteBuf.writeVarInt(buf, list.size());
            for (V element : list) codec.encode(buf, element);
        }, buf -> {
            int size = FriendlyByteBuf.readVarInt(buf);
            if (size < 0 || size > maxSize)
                throw new IllegalStateException("List too long (" + size + " > " + maxSize + ")");
            List<V> list = new ArrayList<>(Math.min(size, 65536));
            for (int i = 0; i < size; i++) list.add(codec.decode(buf));
            return list;
        });
    }
}
