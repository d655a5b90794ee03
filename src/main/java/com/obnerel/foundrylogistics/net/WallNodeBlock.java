package com.obnerel.foundrylogistics.net;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Node mounted flat against one face of a block.
 * The clicked face decides the orientation, so wall nodes also fit floors
 * and ceilings.
 */
public abstract class WallNodeBlock extends NodeBlock {

    /** The direction the node faces, away from the block it is mounted on. */
    public static final DirectionProperty FACING = BlockStateProperties.FACING;

    /** Online state, present only when {@link #hasOnline()} is true. */
    public static final BooleanProperty ONLINE = HorizontalNodeBlock.ONLINE;

    /**
     * Keyed by the side the plate rests against, so lookups pass the opposite of FACING.
     */
    private static final Map<Direction, VoxelShape> SHAPES = TargetNodeBlock.plates(4.0);

    protected WallNodeBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Every property in the definition needs a default. ONLINE exists only when hasOnline() is
        // true, so it is set only then. hasOnline() runs here before subclass fields are
        // initialised, so it must return a constant.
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
        // Must agree with the constructor: setting ONLINE on a definition that lacks it throws.
        if (hasOnline()) {
            builder.add(ONLINE);
        }
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The clicked face points out of the supporting block, so clicking a block's top gives UP
        // and a floor-mounted node.
        return defaultBlockState().setValue(FACING, context.getClickedFace());
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // FACING points away from the support, so the plate sits on the opposite side.
        return SHAPES.get(state.getValue(FACING).getOpposite());
    }

    @Override
    public boolean connectsOnSide(BlockState state, Direction side) {
        // No connection through the exposed front of the panel.
        return !state.hasProperty(FACING) || state.getValue(FACING) != side;
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Vertical facings are left unchanged by a rotation, so floor and ceiling nodes keep their
        // orientation.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring is done as the rotation the mirror implies for the current facing.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }
}
