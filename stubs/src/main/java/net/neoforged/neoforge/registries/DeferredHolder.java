// Stand-in for NeoForge's API: a holder for an entry that a DeferredRegister registers later; get() throws until then.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;
import java.util.stream.Stream;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.neoforged.neoforge.registries.datamaps.DataMapType;
import org.jetbrains.annotations.Nullable;

public class DeferredHolder<R, T extends R> implements Holder<R>, Supplier<T> {
    private final ResourceKey<R> key;
    private @Nullable Holder<R> bound;

    protected DeferredHolder(ResourceKey<R> key) {
        this.key = key;
    }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<R> key) {
        return new DeferredHolder<>(key);
    }

    /** Host-internal: looks the entry up in its registry once it is registered. */
    void bind() {
        Registry<R> registry = BuiltInRegistries.byKey(ResourceKey.createRegistryKey(key.registry()));
        bound = registry.getHolder(key.location()).orElseThrow();
    }

    /**
     * In this stub the value exists only after DeferredRegister has called bind, whereas
     * NeoForge's holder looks its key up in the registry on first access.
     */
    private Holder<R> holder() {
        if (bound == null) throw new IllegalStateException("Registry object not present: " + key.location());
        return bound;
    }

    @SuppressWarnings("unchecked")
    @Override public T get() {
        return (T) holder().value();
    }

    @Override public R value() {
        return holder().value();
    }

    public ResourceLocation getId() {
        return key.location();
    }

    @Override public boolean is(TagKey<R> tag) {
        return holder().is(tag);
    }

    @Override public String getRegisteredName() {
        return key.location().toString();
    }

    @Override public Stream<TagKey<R>> tags() {
        return holder().tags();
    }

    @Override public <A> @Nullable A getData(DataMapType<R, A> type) {
        return holder().getData(type);
    }

    @Override public String toString() {
        return "DeferredHolder{" + key.location() + "}";
    }
}
