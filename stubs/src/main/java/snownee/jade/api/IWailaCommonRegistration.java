// Stand-in for Jade's API: where a plugin registers its server data providers.
package snownee.jade.api;

import net.minecraft.world.level.block.entity.BlockEntity;

public interface IWailaCommonRegistration {
    void registerBlockDataProvider(IServerDataProvider<BlockAccessor> dataProvider,
            Class<? extends BlockEntity> blockEntityClass);
}
