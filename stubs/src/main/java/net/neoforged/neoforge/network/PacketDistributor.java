// Stand-in for NeoForge's API: sends payloads between the in-process client and server.
package net.neoforged.neoforge.network;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import io.netty.buffer.Unpooled;
import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Each payload is written with its type's stream codec, read back and handed to the handler of
 * the other side, as a connection would. Payloads for players other than the client's make the
 * same round trip and go no further.
 */
public final class PacketDistributor {
    /** From the client player to the server: the handler sees the server player with its UUID. */
    public static void sendToServer(CustomPacketPayload payload) {
        PayloadRegistrar.Registration<?> registration = registration(payload, true);
        Player client = Minecraft.getInstance().player;
        ServerPlayer sender = MinecraftServer.current().getPlayerList().getPlayer(client.getUUID());
        handle(registration, transfer(registration, payload), sender);
    }

    /** From the server to a player: the client's player gets it handled, others get it recorded. */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        PayloadRegistrar.Registration<?> registration = registration(payload, false);
        CustomPacketPayload received = transfer(registration, payload);
        Player client = Minecraft.getInstance().player;
        if (client != null && client.getUUID().equals(player.getUUID())) {
            handle(registration, received, client);
        }
    }

    private static PayloadRegistrar.Registration<?> registration(CustomPacketPayload payload, boolean toServer) {
        PayloadRegistrar.Registration<?> registration = PayloadRegistrar.find(payload.type());
        if (registration == null || registration.toServer() != toServer) {
            throw new IllegalStateException("Payload " + payload.type().id() + " is not registered to be sent "
                    + (toServer ? "to the server" : "to clients"));
        }
        return registration;
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> T transfer(PayloadRegistrar.Registration<T> registration,
            CustomPacketPayload payload) {
        StreamCodec<? super RegistryFriendlyByteBuf, T> codec = registration.codec();
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(),
                MinecraftServer.current().registryAccess());
        codec.encode(buf, (T) payload);
        return codec.decode(buf);
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void handle(PayloadRegistrar.Registration<T> registration,
            CustomPacketPayload payload, Player player) {
        registration.handler().handle((T) payload, new Context(player));
    }

    private record Context(Player player) implements IPayloadContext {
        @Override
        public CompletableFuture<Void> enqueueWork(Runnable work) {
            work.run();
            return CompletableFuture.completedFuture(null);
        }
    }
}
