// Stand-in for Minecraft's API: the client side's handler of game packets.
package net.minecraft.network.protocol.game;

public interface ClientGamePacketListener {
}
