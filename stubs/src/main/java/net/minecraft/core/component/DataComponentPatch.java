// Stand-in for Minecraft's API: the components a stack sets on top of its item (an immutable snapshot).
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;

public final class DataComponentPatch {
    public static final DataComponentPatch EMPTY = new DataComponentPatch(Map.of());

    /** Saved as a map from component id to the value in that component's codec; unsaved components are left out. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static final Codec<DataComponentPatch> CODEC = Codec.<DataComponentType<?>, Object>dispatchedMap(
                    BuiltInRegistries.DATA_COMPONENT_TYPE.byNameCodec(), type -> (Codec) type.codec())
            .xmap(DataComponentPatch::of, DataComponentPatch::persistent);

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static final StreamCodec<RegistryFriendlyByteBuf, DataComponentPatch> STREAM_CODEC = StreamCodec.of(
            (buf, patch) -> {
                Map<DataComponentType<?>, Object> sent = new LinkedHashMap<>();
                patch.values.forEach((type, value) -> {
                    // Components without a network codec are left out of the packet here; in
                    // Minecraft every component type has one, derived from its save codec when
                    // none is given.
                    if (type.streamCodec() != null) sent.put(type, value);
                });
                // Minecraft writes components by numeric registry id, with separate counts for set
                // and removed entries; this writes one count and each id as a resource location.
                buf.writeVarInt(sent.size());
                sent.forEach((type, value) -> {
                    ResourceLocation.STREAM_CODEC.encode(buf, BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type));
                    ((StreamCodec) type.streamCodec()).encode(buf, value);
                });
            },
            buf -> {
                int size = buf.readVarInt();
                Map<DataComponentType<?>, Object> read = new LinkedHashMap<>();
                for (int i = 0; i < size; i++) {
                    ResourceLocation id = ResourceLocation.STREAM_CODEC.decode(buf);
                    DataComponentType<?> type = BuiltInRegistries.DATA_COMPONENT_TYPE.get(id);
                    if (type == null) throw new IllegalStateException("Unknown component " + id);
                    read.put(type, ((StreamCodec) type.streamCodec()).decode(buf));
                }
                return of(read);
            });

    private final Map<DataComponentType<?>, Object> values;

    private DataComponentPatch(Map<DataComponentType<?>, Object> values) {
        this.values = values;
    }

    /** Host-internal: a patch holding a copy of these set values. */
    public static DataComponentPatch of(Map<DataComponentType<?>, Object> values) {
        return values.isEmpty() ? EMPTY : new DataComponentPatch(Collections.unmodifiableMap(new LinkedHashMap<>(values)));
    }

    /** Host-internal: the set values. */
    public Map<DataComponentType<?>, Object> values() {
        return values;
    }

    private Map<DataComponentType<?>, Object> persistent() {
        Map<DataComponentType<?>, Object> saved = new LinkedHashMap<>();
        values.forEach((type, value) -> {
            if (type.codec() != null) saved.put(type, value);
        });
        return saved;
    }

    public int size() {
        return values.size();
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    /** Each component with its value (stand-in items have no default components, so nothing is ever removed). */
    public Set<Map.Entry<DataComponentType<?>, Optional<?>>> entrySet() {
        Map<DataComponentType<?>, Optional<?>> out = new LinkedHashMap<>();
        values.forEach((type, value) -> out.put(type, Optional.of(value)));
        return out.entrySet();
    }

    @Override public boolean equals(Object o) {
        return this == o || o instanceof DataComponentPatch p && values.equals(p.values);
    }

    @Override public int hashCode() {
        return values.hashCode();
    }

    @Override public String toString() {
        return values.toString();
    }
}
