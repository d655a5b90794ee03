package com.obnerel.foundrylogistics.net;

import com.obnerel.foundrylogistics.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** Infrastructure only: it joins nodes without adding any capability of its own. */
public class BusCableBlockEntity extends NodeBlockEntity {
    public BusCableBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.BUS_CABLE.get(), pos, state);
    }

    @Override
    public NodeKind kind() {
        return NodeKind.CABLE;
    }
}
