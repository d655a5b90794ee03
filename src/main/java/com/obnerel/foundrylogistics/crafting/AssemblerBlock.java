/*
 * Declares the assembler block, which adds one state property, LIT, starting false. For each
 * placed block it creates an AssemblerBlockEntity, and on the server only it routes each tick of
 * that entity type to AssemblerBlockEntity.serverTick.
 */
package com.obnerel.foundrylogistics.crafting;

import com.obnerel.foundrylogistics.net.NodeBlock;
import com.obnerel.foundrylogistics.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

import org.jetbrains.annotations.Nullable;

/** The assembler block; LIT shows that it crafted lately. */
public class AssemblerBlock extends NodeBlock {
    public static final BooleanProperty LIT = BlockStateProperties.LIT;

    public AssemblerBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Setting LIT here works because the Block constructor has already built the state
        // definition through createBlockStateDefinition below.
        registerDefaultState(stateDefinition.any().setValue(LIT, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Only LIT is added, so the block has two states: lit and unlit.
        builder.add(LIT);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new AssemblerBlockEntity(pos, state);
    }

    @Override
    public @Nullable <T extends BlockEntity> BlockEntityTicker<T> getTicker(
            Level level, BlockState state, BlockEntityType<T> type) {
        // Only the server ticks; the tick just lets the glow fade.
        if (level.isClientSide || type != ModBlockEntities.ASSEMBLER.get()) return null;
        // The type check above means be is always an AssemblerBlockEntity when this cast runs.
        return (lvl, pos, st, be) -> AssemblerBlockEntity.serverTick(lvl, pos, st, (AssemblerBlockEntity) be);
    }
}
