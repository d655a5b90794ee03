// Stand-in for NeoForge's API: an ingredient with a count.
package net.neoforged.neoforge.common.crafting;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.Ingredient;

public record SizedIngredient(Ingredient ingredient, int count) {
    /** {"item": id | "tag": id, "count": n (default 1)}: one ingredient entry with the count beside it. */
    public static final Codec<SizedIngredient> FLAT_CODEC = RecordCodecBuilder.create(i -> i.group(
            ResourceLocation.CODEC.optionalFieldOf("item").forGetter(s -> first(s).item()),
            ResourceLocation.CODEC.optionalFieldOf("tag").forGetter(s -> first(s).tag()),
            Codec.INT.optionalFieldOf("count", 1).forGetter(SizedIngredient::count)
    ).apply(i, (item, tag, count) -> new SizedIngredient(Ingredient.fromValues(List.of(new Ingredient.Value(item, tag))), count)));

    private static Ingredient.Value first(SizedIngredient sized) {
        List<Ingredient.Value> values = sized.ingredient.values();
        return values.isEmpty() ? new Ingredient.Value(Optional.empty(), Optional.empty()) : values.getFirst();
    }
}
