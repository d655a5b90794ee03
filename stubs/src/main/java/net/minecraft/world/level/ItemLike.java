// Stand-in for Minecraft's API: anything that names an item (items, deferred items).
package net.minecraft.world.level;

import net.minecraft.world.item.Item;

public interface ItemLike {
    Item asItem();
}
