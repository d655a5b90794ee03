/*
 * Places a machine link node: the block starts facing north, creates a MachineLinkBlockEntity
 * wherever it stands, and on use opens that entity's menu on the server. The block position is
 * sent along so the client can build its side of the menu. A player the net denies instead gets a
 * status-bar message naming the active core's owner, with an empty name when the link has no net
 * or core.
 */
package com.obnerel.foundrylogistics.link;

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
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** The machine link node block; using it opens the link's menu. */
public class MachineLinkBlock extends TargetNodeBlock {

    public MachineLinkBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new MachineLinkBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(
            BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The client only reports success; access checks and opening the menu happen on the
        // server.
        if (level.isClientSide) return InteractionResult.SUCCESS;
        if (level.getBlockEntity(pos) instanceof MachineLinkBlockEntity link
                && player instanceof ServerPlayer serverPlayer) {
            // The client-side menu constructor reads back the position written here.
            if (NetAccess.mayUseNode(player, link)) serverPlayer.openMenu(link, buffer -> buffer.writeBlockPos(pos));
            else {
                LogisticsNet net = link.net();
                CoreBlockEntity core = net == null ? null : net.activeCore();
                player.displayClientMessage(Component.translatable(
                        "message.foundrylogistics.no_access",
                        core == null ? "" : core.ownerName()), true);
            }
        }
        // Every server-side use ends as consumed, whether the menu opened or access was refused.
        return InteractionResult.CONSUME;
    }
}
