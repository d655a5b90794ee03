package com.obnerel.foundrylogistics.net;

import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

/**
 * A full-block node with a horizontal front that faces the player who placed it.
 */
public abstract class HorizontalNodeBlock extends NodeBlock {

    /** The front of the block. */
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    /** Online state, present only when {@link #hasOnline()} is true. */
    public static final BooleanProperty ONLINE = BooleanProperty.create("online");

    protected HorizontalNodeBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // As in WallNodeBlock: ONLINE gets a default only when the definition has it, and
        // hasOnline() must return a constant because it runs before subclass fields exist.
        BlockState state = stateDefinition.any().setValue(FACING, Direction.NORTH);
        if (hasOnline()) {
            state = state.setValue(ONLINE, false);
        }
        registerDefaultState(state);
    }

    /** Whether this node shows an online state. Subclasses decide. */
    protected abstract boolean hasOnline();

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
        if (hasOnline()) {
            builder.add(ONLINE);
        }
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The front turns towards the player.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }
}
