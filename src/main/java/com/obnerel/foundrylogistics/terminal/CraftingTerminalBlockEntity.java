/*
 * Block entity registered under the crafting terminal type that differs from the base terminal
 * only by reporting crafting() as true.
 */
package com.obnerel.foundrylogistics.terminal;

import com.obnerel.foundrylogistics.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** Terminal block entity that offers a crafting grid. */
public class CraftingTerminalBlockEntity extends TerminalBlockEntity {

    public CraftingTerminalBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.CRAFTING_TERMINAL.get(), pos, state);
    }

    @Override
    public boolean crafting() {
        // Constant, so every entity of this class offers the grid.
        return true;
    }
}
