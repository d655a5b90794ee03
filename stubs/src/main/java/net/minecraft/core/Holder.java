// Stand-in for Minecraft's API: a handle on a registry entry, with its tags and data map values.
package net.minecraft.core;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.neoforged.neoforge.registries.datamaps.DataMapType;
import org.jetbrains.annotations.Nullable;

public interface Holder<T> {
    T value();

    boolean is(TagKey<T> tag);

    String getRegisteredName();

    Stream<TagKey<T>> tags();


    /** The data map value for this entry, or null when the data packs gave none. */
    <A> @Nullable A getData(DataMapType<T, A> type);

    static <T> Holder<T> direct(T value) {
        return new Reference<>(null, value);
    }

    /** A registered entry (or, with a null key, a bare value). Tags and data are filled by data-pack loading. */
    final class Reference<T> implements Holder<T> {
        private final @Nullable ResourceKey<T> key;
        private final T value;
        final Set<TagKey<T>> tags = new HashSet<>();
        final Map<DataMapType<T, ?>, Object> data = new HashMap<>();

        Reference(@Nullable ResourceKey<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        public ResourceKey<T> key() {
            return key;
        }

        @Override public T value() {
            return value;
        }

        @Override public boolean is(TagKey<T> tag) {
            return tags.contains(tag);
        }

        @Override public String getRegisteredName() {
            return key == null ? "[unregistered]" : key.location().toString();
        }

        @Override public Stream<TagKey<T>> tags() {
            return tags.stream();
        }

        @SuppressWarnings("unchecked")
        @Override public <A> @Nullable A getData(DataMapType<T, A> type) {
            return (A) data.get(type);
        }

        @Override public String toString() {
            return "Reference{" + getRegisteredName() + "}";
        }
    }
}
