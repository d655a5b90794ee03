package com.obnerel.foundrylogistics.core;

import com.obnerel.foundrylogistics.net.HorizontalNodeBlock;
import com.obnerel.foundrylogistics.net.LogisticsNet;
import com.obnerel.foundrylogistics.net.NetAccess;
import com.obnerel.foundrylogistics.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/** The core: the heart of a network. Its ticker runs the whole net; using it opens the chip menu. */
public class CoreBlock extends HorizontalNodeBlock {
    public CoreBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected boolean hasOnline() {
        return true;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new CoreBlockEntity(pos, state);
    }

    @Override
    public @Nullable <T extends BlockEntity> BlockEntityTicker<T> getTicker(
            Level level, BlockState state, BlockEntityType<T> type) {
        // Only the server ticks the network.
        if (level.isClientSide || type != ModBlockEntities.CORE.get()) return null;
        return (lvl, pos, st, be) -> CoreBlockEntity.serverTick(lvl, pos, st, (CoreBlockEntity) be);
    }

    @Override
    protected InteractionResult useWithoutItem(
            BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The client only reports success; the menu is opened on the server.
        if (level.isClientSide) return InteractionResult.SUCCESS;
        if (level.getBlockEntity(pos) instanceof CoreBlockEntity core && player instanceof ServerPlayer serverPlayer) {
            // The same check as CoreMenu.stillValid, so an opened menu is not closed at once.
            if (NetAccess.mayUse(player, core)) {
                // CoreMenu's buffer constructor reads this position back on the client.
                serverPlayer.openMenu(core, buffer -> buffer.writeBlockPos(pos));
            } else {
                player.displayClientMessage(
                        Component.translatable("message.foundrylogistics.no_access", core.ownerName()), true);
            }
        }
        return InteractionResult.CONSUME;
    }

    /**
     * Breaking the core drops its chips and hands every job buffer back: into the net's storage
     * where it fits, as item drops where it does not.
     */
    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        if (!state.is(newState.getBlock()) && !level.isClientSide
                && level.getBlockEntity(pos) instanceof CoreBlockEntity core) {
            Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(),
                    core.chips().getStackInSlot(CoreBlockEntity.LOGIC_SLOT));
            Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(),
                    core.chips().getStackInSlot(CoreBlockEntity.MEMORY_SLOT));
            LogisticsNet net = core.net();
            core.crafting().returnAll(net == null ? null : net.storage(),
                    stack -> Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), stack));
        }
        // Last, so the block entity is still there for the drops above.
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
