/*
 * Specializes the shared terminal block for crafting: each placed block gets a
 * CraftingTerminalBlockEntity, and type() reports the crafting terminal's registered block entity
 * type.
 */
package com.obnerel.foundrylogistics.terminal;

import com.obnerel.foundrylogistics.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/** The crafting terminal: the shared terminal block with a crafting terminal block entity. */
public class CraftingTerminalBlock extends TerminalBlock {

    public CraftingTerminalBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new CraftingTerminalBlockEntity(pos, state);
    }

    @Override
    protected BlockEntityType<?> type() {
        // Keep this in step with newBlockEntity: the type returned here and the entity class
        // created there must both be the crafting terminal's.
        return ModBlockEntities.CRAFTING_TERMINAL.get();
    }
}
