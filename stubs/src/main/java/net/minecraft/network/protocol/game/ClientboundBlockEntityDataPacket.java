// Stand-in for Minecraft's API: a block entity's update data sent to the client.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class ClientboundBlockEntityDataPacket implements Packet<ClientGamePacketListener> {
    private final BlockPos pos;
    private final CompoundTag tag;

    private ClientboundBlockEntityDataPacket(BlockPos pos, CompoundTag tag) {
        this.pos = pos;
        this.tag = tag;
    }

    /** Carries the entity's update tag. */
    public static ClientboundBlockEntityDataPacket create(BlockEntity entity) {
        // With no level this stub builds the tag with empty registries, where Minecraft's create
        // reads the registries from the level and fails.
        return new ClientboundBlockEntityDataPacket(entity.getBlockPos(), entity.getUpdateTag(
                entity.getLevel() == null ? RegistryAccess.EMPTY : entity.getLevel().registryAccess()));
    }

    public BlockPos getPos() {
        return pos;
    }

    public CompoundTag getTag() {
        return tag;
    }
}
