// Stand-in for Minecraft's API: a recipe slot matching some items and/or item tags.
package net.minecraft.world.item.crafting;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class Ingredient implements Predicate<ItemStack> {
    public static final Ingredient EMPTY = new Ingredient(List.of());

    /** One entry: {"item": id} or {"tag": id}. */
    public record Value(Optional<ResourceLocation> item, Optional<ResourceLocation> tag) {
        public static final Codec<Value> CODEC = RecordCodecBuilder.create(i -> i.group(
                ResourceLocation.CODEC.optionalFieldOf("item").forGetter(Value::item),
                ResourceLocation.CODEC.optionalFieldOf("tag").forGetter(Value::tag)
        ).apply(i, Value::new));
    }

    /** One entry object or a list of them. */
    public static final Codec<Ingredient> CODEC = Codec.withAlternative(Value.CODEC.listOf(), Value.CODEC.<List<Value>>xmap(List::of, List::getFirst))
            .xmap(Ingredient::new, ingredient -> ingredient.values);
    /**
     * Unlike Minecraft, where this codec rejects an empty ingredient list, this stub accepts empty
     * lists just as CODEC does.
     */
    public static final Codec<Ingredient> CODEC_NONEMPTY = CODEC;

    private final List<Value> values;

    private Ingredient(List<Value> values) {
        this.values = List.copyOf(values);
    }

    /** Host-internal: an ingredient of these entries. */
    public static Ingredient fromValues(List<Value> values) {
        return new Ingredient(values);
    }

    /** Host-internal: the entries of this ingredient. */
    public List<Value> values() {
        return values;
    }

    @Override public boolean test(ItemStack stack) {
        // A null stack matches here when the ingredient has no entries, whereas Minecraft's test
        // returns false for null.
        if (stack == null || stack.isEmpty()) return values.isEmpty();
        for (Value value : values) {
            if (value.item().isPresent() && BuiltInRegistries.ITEM.get(value.item().get()) == stack.getItem()) return true;
            if (value.tag().isPresent() && stack.is(TagKey.create(Registries.ITEM, value.tag().get()))) return true;
        }
        return false;
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    /** Every item this ingredient accepts, one of each. */
    public ItemStack[] getItems() {
        Set<Item> items = new LinkedHashSet<>();
        for (Value value : values) {
            value.item().map(BuiltInRegistries.ITEM::get).ifPresent(items::add);
            value.tag().ifPresent(tag -> {
                for (Holder<Item> holder : BuiltInRegistries.ITEM.getTagOrEmpty(TagKey.create(Registries.ITEM, tag))) items.add(holder.value());
            });
        }
        return items.stream().map(ItemStack::new).toArray(ItemStack[]::new);
    }

    @Override public boolean equals(Object o) {
        return this == o || o instanceof Ingredient other && values.equals(other.values);
    }

    @Override public int hashCode() {
        return values.hashCode();
    }

    @Override public String toString() {
        return "Ingredient" + values;
    }
}
