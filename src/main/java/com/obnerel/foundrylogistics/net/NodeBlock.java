package com.obnerel.foundrylogistics.net;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Base of every block that joins a logistics network. The block entity ({@link NodeBlockEntity})
 * does the network work; the block decides on which sides it connects and records who placed it.
 */
public abstract class NodeBlock extends Block implements EntityBlock {

    protected NodeBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** A fresh Properties object on every call, so callers may chain onto it freely. */
    public static BlockBehaviour.Properties baseProperties() {
        return BlockBehaviour.Properties.of().strength(2.0f);
    }

    /** Whether the node joins the network through the given side. All sides by default. */
    public boolean connectsOnSide(BlockState state, Direction side) {
        return true;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // The placer decides the node's access and, for a core, its owner.
        if (placer instanceof Player player && level.getBlockEntity(pos) instanceof NodeBlockEntity node) {
            node.setPlacer(player.getUUID(), player.getGameProfile().getName());
        }
    }
}
