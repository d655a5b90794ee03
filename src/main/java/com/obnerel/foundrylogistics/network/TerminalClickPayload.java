/*
 * Carries one terminal click as a window id, an optional StackKey and an Action, encoded by
 * STREAM_CODEC in that order. The Action travels as its constant name, so the receiver rebuilds it
 * with byName and can branch on inserts() to tell insert clicks from take clicks.
 */
package com.obnerel.foundrylogistics.network;

import com.obnerel.foundrylogistics.storage.StackKey;

import java.util.Optional;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * A click in a terminal, sent to the server: take a stack out of the grid or insert into it.
 */
public record TerminalClickPayload(int windowId, Optional<StackKey> key, Action action)
        implements CustomPacketPayload {

    public enum Action {
        TAKE_STACK, TAKE_HALF, TAKE_ONE, TAKE_TO_INVENTORY,
        INSERT_CARRIED, INSERT_ONE;

        /** Unknown names fall back to {@link #TAKE_ONE}. */
        public static Action byName(String name) {
            for (Action action : values()) if (action.name().equals(name)) return action;
            return TAKE_ONE;
        }

        /**
         * True only for INSERT_CARRIED and INSERT_ONE; every TAKE constant returns false.
         */
        public boolean inserts() {
            return this == INSERT_CARRIED || this == INSERT_ONE;
        }
    }

    public static final Type<TerminalClickPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("foundrylogistics", "terminal_click"));

    /**
     * The key is optional, so a click with no stack still decodes. Renaming an Action constant
     * changes the string sent on the wire, and a name the receiver does not know decodes as
     * TAKE_ONE.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, TerminalClickPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, TerminalClickPayload::windowId,
            ByteBufCodecs.optional(StackKey.STREAM_CODEC), TerminalClickPayload::key,
            ByteBufCodecs.STRING_UTF8.map(Action::byName, Enum::name), TerminalClickPayload::action,
            TerminalClickPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
