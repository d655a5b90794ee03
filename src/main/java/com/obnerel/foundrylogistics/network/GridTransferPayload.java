/*
 * Sends the terminal crafting grid from client to server as up to nine slots, each a list of
 * candidate stacks, plus a max flag, for GridTransfer.handle.
 */
package com.obnerel.foundrylogistics.network;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * Client to server: the contents of the crafting grid, a list of candidate
 * stacks per slot, plus a max flag.
 */
public record GridTransferPayload(
        int windowId,
        List<List<ItemStack>> slots,
        boolean max
) implements CustomPacketPayload {

    public static final int SLOTS = 9;

    public static final int ALTERNATIVES = 64;

    public static final Type<GridTransferPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("foundrylogistics", "grid_transfer"));

    /**
     * The inner list caps each slot at 64 alternatives and the outer list caps the grid at 9
     * slots, so at most 576 stacks. ItemStack.STREAM_CODEC rejects empty stacks, so a blank slot
     * has to be an empty list rather than a list holding an empty stack.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, GridTransferPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, GridTransferPayload::windowId,
                    ItemStack.STREAM_CODEC.apply(ByteBufCodecs.list(ALTERNATIVES)).apply(ByteBufCodecs.list(SLOTS)), GridTransferPayload::slots,
                    ByteBufCodecs.BOOL, GridTransferPayload::max,
                    GridTransferPayload::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
