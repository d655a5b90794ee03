// Stand-in for Minecraft's API: a fluid kind.
package net.minecraft.world.level.material;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public class Fluid {
    /** The bucket item holding this fluid (air when there is none). */
    public Item getBucket() {
        for (Item item : BuiltInRegistries.ITEM) {
            if (item instanceof BucketItem bucket && bucket.content() == this) return item;
        }
        return Items.AIR;
    }

    public boolean isSame(Fluid other) {
        return this == other;
    }

    @Override public String toString() {
        return String.valueOf(BuiltInRegistries.FLUID.getKey(this));
    }
}
