/*
 * Node block whose state holds a FACING direction chosen at placement, opposite the face that was
 * clicked. Its outline comes from a map of plates built once by plates and keyed by facing, each
 * plate lying against that side of the block cell. Rotating and mirroring only turn FACING, which
 * moves the plate and the unconnected side together. LogisticsGrid still joins a neighbour only
 * when that neighbour also connects back on the shared side.
 */
package com.obnerel.foundrylogistics.net;

import java.util.EnumMap;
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
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A node block shaped as a plate lying against the block it was placed on,
 * which {@link #FACING} points to.
 *
 * <p>It connects to the network on every side except {@link #FACING}.</p>
 */
public abstract class TargetNodeBlock extends NodeBlock {
    public static final DirectionProperty FACING = BlockStateProperties.FACING;

    /** Default plates, 4 pixels deep. */
    private static final Map<Direction, VoxelShape> SHAPES = plates(4);

    /** Builds a plate map with housing thickness {@code depth} (pixels). */
    public static Map<Direction, VoxelShape> plates(double depth) {
        // EnumMap filled for all six directions, so every FACING value has a shape.
        Map<Direction, VoxelShape> shapes = new EnumMap<>(Direction.class);
        // For depth 4, far is 12: the DOWN plate spans y 0 to 4 and the UP plate y 12 to 16, in
        // pixel units of a 16-pixel block.
        double far = 16 - depth;
        shapes.put(Direction.DOWN, Block.box(0, 0, 0, 16, depth, 16));
        shapes.put(Direction.UP, Block.box(0, far, 0, 16, 16, 16));
        shapes.put(Direction.NORTH, Block.box(0, 0, 0, 16, 16, depth));
        shapes.put(Direction.SOUTH, Block.box(0, 0, far, 16, 16, 16));
        shapes.put(Direction.WEST, Block.box(0, 0, 0, depth, 16, 16));
        shapes.put(Direction.EAST, Block.box(far, 0, 0, 16, 16, 16));
        return shapes;
    }

    protected TargetNodeBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Clicking the top of the block below gives clicked face UP, so FACING is DOWN and the
        // plate sits at y 0 to 4 on that block.
        return defaultBlockState().setValue(FACING, context.getClickedFace().getOpposite());
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // All six facings are in SHAPES, so this lookup never yields null for a valid state.
        return SHAPES.get(state.getValue(FACING));
    }

    /**
     * A state without FACING falls back to connecting on all six sides.
     */
    @Override
    public boolean connectsOnSide(BlockState state, Direction side) {
        // Connects on every side except the one it faces.
        return !state.hasProperty(FACING) || state.getValue(FACING) != side;
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // The mirror becomes a rotation for the current facing and is applied through
        // state.rotate, which calls rotate above.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }
}
