/*
 * Defines the port block, which faces a direction and carries a mode state property, and creates a
 * PortBlockEntity for each placed block. A right-click with an empty hand opens the port's menu on
 * the server for players who pass the node access check. Other players get an action-bar message
 * naming the owner of the network's active core.
 */
package com.obnerel.foundrylogistics.io;

import com.obnerel.foundrylogistics.core.CoreBlockEntity;
import com.obnerel.foundrylogistics.net.LogisticsNet;
import com.obnerel.foundrylogistics.net.NetAccess;
import com.obnerel.foundrylogistics.net.TargetNodeBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

public class PortBlock extends TargetNodeBlock {

    public static final EnumProperty<PortMode> MODE = EnumProperty.create("mode", PortMode.class);

    public PortBlock(BlockBehaviour.Properties props) {
        super(props);
        // The default state faces north in Link mode, which is also PortBlockEntity.mode()'s
        // fallback.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(MODE, PortMode.LINK));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        // The parent registers FACING first; MODE must be added here or the constructor's
        // setValue(MODE) would be rejected.
        builder.add(MODE);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new PortBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof PortBlockEntity port && player instanceof ServerPlayer sp) {
            if (NetAccess.mayUseNode(player, port)) {
                // The port's position travels as extra open data for the menu.
                sp.openMenu(port, buf -> buf.writeBlockPos(pos));
            } else {
                LogisticsNet net = port.net();
                // A port outside any network, or one without an active core, shows an empty owner
                // name.
                CoreBlockEntity core = net == null ? null : net.activeCore();
                player.displayClientMessage(Component.translatable("message.foundrylogistics.no_access",
                        core == null ? "" : core.ownerName()), true);
            }
        }
        // Both the client and server paths, denied access included, report the use as handled.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
