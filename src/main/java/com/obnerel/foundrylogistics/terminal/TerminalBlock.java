/*
 * Defines the wall terminal block. It creates its TerminalBlockEntity and ticks it on the server
 * every 20 ticks to keep the ONLINE blockstate in line with the node status and to run the
 * craft-grid cleanup. When the block is replaced by a different block, it drops the craft grid's
 * items. On use it opens the terminal menu for players with access, and shows everyone else a
 * no-access message naming the active core's owner.
 */
package com.obnerel.foundrylogistics.terminal;

import com.obnerel.foundrylogistics.core.CoreBlockEntity;
import com.obnerel.foundrylogistics.net.LogisticsNet;
import com.obnerel.foundrylogistics.net.NetAccess;
import com.obnerel.foundrylogistics.net.NodeStatus;
import com.obnerel.foundrylogistics.net.WallNodeBlock;
import com.obnerel.foundrylogistics.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/** The wall-mounted terminal - opens the terminal menu. */
public class TerminalBlock extends WallNodeBlock {
    public TerminalBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected boolean hasOnline() {
        return true;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new TerminalBlockEntity(pos, state);
    }

    @Override
    public @Nullable <T extends BlockEntity> BlockEntityTicker<T> getTicker(
            Level level, BlockState state, BlockEntityType<T> type) {
        // No ticker on the client, or for a block entity type other than the one type() returns,
        // so subclasses with their own type get ticks only by overriding type().
        if (level.isClientSide || type != type()) return null;
        // The cast holds because the type was matched just above.
        return (lvl, pos, st, be) -> serverTick(lvl, pos, st, (TerminalBlockEntity) be);
    }

    /** Subclass hook: the ticker compares the entity type against it. */
    protected BlockEntityType<?> type() {
        return ModBlockEntities.TERMINAL.get();
    }

    /** Every 20 ticks: the ONLINE blockstate + the craft grid cleanup. */
    private static void serverTick(Level level, BlockPos pos, BlockState state, TerminalBlockEntity terminal) {
        // Adding the packed position spreads terminals across different ticks; each one still runs
        // once every 20 game ticks.
        if ((level.getGameTime() + pos.asLong()) % 20L != 0) return;

        boolean online = terminal.deviceStatus() == NodeStatus.ONLINE;
        if (state.getValue(ONLINE) != online) {
            // The state is written only when it differs, and UPDATE_CLIENTS sends the change to
            // clients.
            level.setBlock(pos, state.setValue(ONLINE, online), Block.UPDATE_CLIENTS);
        }
        terminal.clearOldGrid();
    }

    @Override
    protected void onRemove(
            BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // The craft grid drops its contents when the terminal goes away.
        if (!state.is(newState.getBlock())
                && level.getBlockEntity(pos) instanceof TerminalBlockEntity terminal) {
            // Only when the block becomes a different block, so an ONLINE flip on the same block
            // keeps the grid.
            Containers.dropContents(level, pos, terminal.craftGrid());
        }
        // Calling super after the drop keeps the block entity readable for it, since the base
        // removal takes the block entity away.
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    @Override
    protected InteractionResult useWithoutItem(
            BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The client only reports success; the server opens the menu or sends the message.
        if (level.isClientSide) return InteractionResult.SUCCESS;
        if (!(level.getBlockEntity(pos) instanceof TerminalBlockEntity terminal)
                || !(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResult.CONSUME;
        }
        if (NetAccess.mayUseNode(player, terminal)) {
            // The terminal's position is written into the menu-opening buffer for the client side.
            serverPlayer.openMenu(terminal, buffer -> buffer.writeBlockPos(pos));
        } else {
            LogisticsNet net = terminal.net();
            CoreBlockEntity core = net == null ? null : net.activeCore();
            player.displayClientMessage(
                    Component.translatable(
                            "message.foundrylogistics.no_access",
                            core == null ? "" : core.ownerName()),
                    true);
        }
        return InteractionResult.CONSUME;
    }
}
