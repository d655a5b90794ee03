// Stand-in for Jade's API: the block being looked at, with the data its server side sent.
package snownee.jade.api;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public interface BlockAccessor {
    BlockEntity getBlockEntity();

    Level getLevel();

    CompoundTag getServerData();
}
