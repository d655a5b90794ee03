/*
 * Identifies a chip by family and level, and gives a codec that reads and writes both as named
 * fields.
 */
package com.obnerel.foundrylogistics.chip;

import com.obnerel.foundrylogistics.Config;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.util.StringRepresentable;

/** Parsed chip identity — drives both capability (logic/memory) and tier (level). */
public record ChipInfo(Family family, int level) {

    /**
     * A level outside 1 to Config.STAGES fails to decode rather than being clamped.
     */
    public static final Codec<ChipInfo> CODEC = RecordCodecBuilder.create(i -> i.group(
            Family.CODEC.fieldOf("family").forGetter(ChipInfo::family),
            Codec.intRange(1, Config.STAGES).fieldOf("level").forGetter(ChipInfo::level)
    ).apply(i, ChipInfo::new));

    public enum Family implements StringRepresentable {
        LOGIC("logic"),
        MEMORY("memory");

        /**
         * Families are matched by their key ("logic" or "memory"), not by the constant name.
         */
        public static final Codec<Family> CODEC = StringRepresentable.fromEnum(Family::values);

        private final String key;

        Family(String key) {
            this.key = key;
        }

        @Override
        public String getSerializedName() {
            return key;
        }
    }
}
