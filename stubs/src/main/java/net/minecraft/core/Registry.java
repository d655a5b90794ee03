// Stand-in for Minecraft's API: a registry of entries by id, with holders, tags and data maps.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.neoforged.neoforge.registries.datamaps.DataMapType;
import org.jetbrains.annotations.Nullable;

public class Registry<T> implements Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final @Nullable ResourceLocation defaultId;
    private final Map<ResourceLocation, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final Map<TagKey<T>, List<Holder<T>>> tags = new LinkedHashMap<>();

    /** A registry; with a default id, unknown ids and values answer the default entry (as for items and blocks). */
    public Registry(ResourceKey<? extends Registry<T>> key, @Nullable ResourceLocation defaultId) {
        this.key = key;
        this.defaultId = defaultId;
    }

    public static <T> T register(Registry<? super T> registry, ResourceLocation id, T value) {
        registry.add(id, value);
        return value;
    }

    @SuppressWarnings("unchecked")
    private void add(ResourceLocation id, Object value) {
        if (byId.containsKey(id)) throw new IllegalStateException("Duplicate id " + id + " in " + key.location());
        Holder.Reference<T> holder = new Holder.Reference<>(ResourceKey.create(key, id), (T) value);
        byId.put(id, holder);
        byValue.put((T) value, holder);
    }

    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    public @Nullable T get(@Nullable ResourceLocation id) {
        Holder.Reference<T> holder = id == null ? null : byId.get(id);
        if (holder == null && defaultId != null) holder = byId.get(defaultId);
        return holder == null ? null : holder.value();
    }

    public Optional<T> getOptional(@Nullable ResourceLocation id) {
        Holder.Reference<T> holder = id == null ? null : byId.get(id);
        return holder == null ? Optional.empty() : Optional.of(holder.value());
    }

    public @Nullable ResourceLocation getKey(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder != null ? holder.key().location() : defaultId;
    }

    public boolean containsKey(ResourceLocation id) {
        return byId.containsKey(id);
    }

    public Set<ResourceLocation> keySet() {
        return java.util.Collections.unmodifiableSet(byId.keySet());
    }

    public Optional<Holder.Reference<T>> getHolder(ResourceLocation id) {
        return Optional.ofNullable(byId.get(id));
    }

    /** The registered holder of a value, or a bare holder when it is not registered. */
    public Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder != null ? holder : Holder.direct(value);
    }

    public Iterable<Holder<T>> getTagOrEmpty(TagKey<T> tag) {
        return tags.getOrDefault(tag, List.of());
    }

    /** Encodes an entry as its id; an unknown id decodes to the default entry (or fails without one). */
    public Codec<T> byNameCodec() {
        // Minecraft's name codec looks the id up as a holder, so an unknown id fails to decode
        // even in a registry with a default; here get() falls back to the default entry instead.
        return ResourceLocation.CODEC.comapFlatMap(id -> {
            T value = get(id);
            return value != null ? DataResult.success(value) : DataResult.error(() -> "Unknown id " + id + " in " + key.location());
        }, this::getKey);
    }

    @Override public Iterator<T> iterator() {
        List<T> values = new ArrayList<>();
        for (Holder.Reference<T> holder : byId.values()) values.add(holder.value());
        return values.iterator();
    }

    // Host-internal: data-pack loading replaces tags and data map values.

    public void clearPackData() {
        tags.clear();
        for (Holder.Reference<T> holder : byId.values()) {
            holder.tags.clear();
            holder.data.clear();
        }
    }

    public void bindTag(TagKey<T> tag, List<Holder<T>> members) {
        tags.put(tag, List.copyOf(members));
        for (Holder<T> member : members) ((Holder.Reference<T>) member).tags.add(tag);
    }

    public void bindData(DataMapType<T, ?> type, Holder.Reference<T> holder, Object value) {
        holder.data.put(type, value);
    }
}
