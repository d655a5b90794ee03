/*
 * A directional block whose state defaults to facing north and whose block entity is an
 * InterfaceBlockEntity, which serves network stock to neighbours through item and fluid handlers.
 */
package com.obnerel.foundrylogistics.io;

import com.obnerel.foundrylogistics.net.TargetNodeBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class InterfaceBlock extends TargetNodeBlock {
    public InterfaceBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new InterfaceBlockEntity(pos, state);
    }
}
