// Stand-in for the game's client connection: joins the in-process client to the server as a player.
package net.neoforged.fml.loading;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/** Host-internal. */
public final class HostClient {
    /**
     * Makes the client side play as the server player: the client level is the mirror of the
     * player's server level and the client player has the same name and UUID.
     */
    public static Player join(ServerPlayer serverPlayer) {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.level = ((ServerLevel) serverPlayer.level()).clientLevel();
        minecraft.player = new Player(minecraft.level, new GameProfile(serverPlayer.getUUID(),
                serverPlayer.getGameProfile().getName()));
        return minecraft.player;
    }
}
