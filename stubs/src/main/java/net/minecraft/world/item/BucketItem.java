// Stand-in for Minecraft's API: a bucket holding one fluid (or none); FluidUtil fills and empties it.
package net.minecraft.world.item;

import net.minecraft.world.level.material.Fluid;

public class BucketItem extends Item {
    private final Fluid content;

    public BucketItem(Fluid content, Properties properties) {
        super(properties);
        this.content = content;
    }

    public Fluid content() {
        return content;
    }
}
