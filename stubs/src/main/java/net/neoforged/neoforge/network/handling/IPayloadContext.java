// Stand-in for NeoForge's API: what a payload handler gets besides the payload.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** The sender on the server, the client player on the client. */
    Player player();

    /** Runs the work on the main thread; in this host that is at once. */
    CompletableFuture<Void> enqueueWork(Runnable work);
}
