package com.obnerel.foundrylogistics.storage;

import com.obnerel.foundrylogistics.core.CoreBlockEntity;
import com.obnerel.foundrylogistics.net.HorizontalNodeBlock;
import com.obnerel.foundrylogistics.net.LogisticsNet;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The drive bay: a node block whose block entity holds a row of drives, opened with right-click.
 */
public class DriveBayBlock extends HorizontalNodeBlock {
  public DriveBayBlock(BlockBehaviour.Properties properties) {
    super(properties);
  }

  /**
   * Bays have no online state.
   */
  @Override
  protected boolean hasOnline() {
    return false;
  }

  @Override
  public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
    return new DriveBayBlockEntity(pos, state);
  }

  /**
   * Open the drive menu for players allowed on the network; others are told who owns it.
   */
  @Override
  protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
    // The client only reports success; the menu is opened on the server.
    if (level.isClientSide) return InteractionResult.SUCCESS;
    if (level.getBlockEntity(pos) instanceof DriveBayBlockEntity bay && player instanceof ServerPlayer serverPlayer) {
      if (DriveBayMenu.mayUse(player, bay)) {
        // The position written here is what the client-side menu constructor reads back.
        serverPlayer.openMenu(bay, buffer -> buffer.writeBlockPos(pos));
      } else {
        // The grid belongs to somebody else
        LogisticsNet net = bay.net();
        CoreBlockEntity core = net == null ? null : net.activeCore();
        // Without an active core the owner name is shown as an empty string.
        player.displayClientMessage(Component.translatable("message.foundrylogistics.no_access", core == null ? "" : core.ownerName()), true);
      }
    }
    return InteractionResult.CONSUME;
  }

  /**
   * Breaking the bay hands its drives out like any inventory.
   */
  @Override
  protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
    // This only runs when the block itself is replaced, not on a state change of the same block.
    if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof DriveBayBlockEntity bay) {
      for (int slot = 0; slot < DriveBayBlockEntity.SLOTS; slot++) {
        // Stamp before dropping so the dropped drive carries its usage. Stamping does nothing for
        // unmounted slots.
        bay.stampUsage(slot);
        Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), bay.drives().getStackInSlot(slot));
      }
    }
    // The parent call runs last because the bay's block entity must still be reachable for the
    // drops above.
    super.onRemove(state, level, pos, newState, movedByPiston);
  }
}
