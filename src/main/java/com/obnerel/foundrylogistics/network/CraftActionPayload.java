/*
 * Sends one terminal request from client to server. Every action shares the same five fields, so
 * the fields an action doesn't use carry zero or an empty key. ModPayloads routes the decoded
 * record to TerminalCrafting.handle.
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
 * Client to server: crafting and grid actions of the terminal, as one payload
 * with a small action enum. Fields an action doesn't use are sent empty.
 */
public record CraftActionPayload(
        int windowId,
        Action action,
        long id,
        Optional<StackKey> key,
        long amount
) implements CustomPacketPayload {

    public enum Action {
        PREVIEW,
        START,
        CANCEL,
        FORGET,
        KEEP,
        REMEMBER,
        GRID_TO_NET,
        GRID_TO_INVENTORY;

        /** Unknown names fall back to PREVIEW. */
        public static Action byName(String name) {
            // Matches by exact, case-sensitive constant name in a linear scan, so a decoded
            // "start" or an empty string yields PREVIEW instead of a decode error.
            for (Action a : values()) {
                if (a.name().equals(name)) return a;
            }
            return PREVIEW;
        }
    }

    public static final Type<CraftActionPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("foundrylogistics", "craft_action"));

    /**
     * The action travels as its name rather than its ordinal, so reordering the constants does not
     * change the wire format. The id and the amount are var-longs, which spend ten bytes on any
     * negative value.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CraftActionPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, CraftActionPayload::windowId,
                    ByteBufCodecs.STRING_UTF8.map(Action::byName, Action::name), CraftActionPayload::action,
                    ByteBufCodecs.VAR_LONG, CraftActionPayload::id,
                    ByteBufCodecs.optional(StackKey.STREAM_CODEC), CraftActionPayload::key,
                    ByteBufCodecs.VAR_LONG, CraftActionPayload::amount,
                    CraftActionPayload::new
            );

    /** For actions that need no arguments. */
    public static CraftActionPayload of(int windowId, Action action) {
        // Sends id 0, no key and amount 0, which are the same empty values used for unused fields.
        return new CraftActionPayload(windowId, action, 0L, Optional.empty(), 0L);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
