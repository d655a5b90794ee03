/*
 * Carries one recipe-line change from client to server: the recipe id and its new enabled state.
 * ModPayloads routes it to MachineLinkMenu.handleToggle.
 */
package com.obnerel.foundrylogistics.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Client to server: enable or disable one recipe line.
 */
public record LinkTogglePayload(
        int windowId,
        ResourceLocation recipe,
        boolean enabled
) implements CustomPacketPayload {

    public static final Type<LinkTogglePayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("foundrylogistics", "link_toggle"));

    /**
     * Encodes as a var-int window id, then the recipe id, then one boolean byte, so a toggle costs
     * a few bytes plus the length of the id.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, LinkTogglePayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, LinkTogglePayload::windowId,
                    ResourceLocation.STREAM_CODEC, LinkTogglePayload::recipe,
                    ByteBufCodecs.BOOL, LinkTogglePayload::enabled,
                    LinkTogglePayload::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
