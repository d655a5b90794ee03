package com.obnerel.foundrylogistics;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.neoforged.fml.loading.HostClient;
import net.neoforged.fml.loading.HostLoader;

/**
 * The tests' one way into the game: loads the mod in the stand-in host (once per JVM, as the start
 * does), starts a server on a world folder with one player joined as the client's player, and then
 * acts only as a player and the game would.
 */
public final class TestGame implements AutoCloseable {
    public final MinecraftServer server;
    public final ServerLevel level;
    public final ServerPlayer player;

    private TestGame(Path world) {
        HostLoader.load();
        Minecraft.getInstance().setScreen(null);
        server = new MinecraftServer(world);
        server.start();
        level = server.overworld();
        player = join("Alice");
        HostClient.join(player);
    }

    /** A new world in a fresh folder. */
    public static TestGame start() {
        try {
            return new TestGame(Files.createTempDirectory("world"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The same world folder again, after a stop: saved data and blocks come back. */
    public static TestGame restart(TestGame before) {
        return new TestGame(before.server.getWorldPath(net.minecraft.world.level.storage.LevelResource.ROOT));
    }

    /** Another player on the server, standing at the origin like the first. */
    public ServerPlayer join(String name) {
        ServerPlayer joined = server.getPlayerList().addPlayer(name, UUID.nameUUIDFromBytes(name.getBytes()));
        joined.setPos(0.5, 1, 0.5);
        return joined;
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.tickServer();
        }
    }

    /** The player places one of the item at pos, a right click into the air there. */
    public void place(ServerPlayer who, ItemLike item, BlockPos pos) {
        who.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item));
        who.useItemOn(InteractionHand.MAIN_HAND, pos, Direction.UP);
    }

    /** The player uses the block at pos with an empty hand. */
    public void use(ServerPlayer who, BlockPos pos) {
        who.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        who.useItemOn(InteractionHand.MAIN_HAND, pos, Direction.UP);
    }

    @Override
    public void close() {
        server.stop();
    }
}
