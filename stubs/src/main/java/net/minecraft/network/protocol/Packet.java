// Stand-in for Minecraft's API: a packet for a listener of one side (nothing goes over a wire here).
package net.minecraft.network.protocol;

public interface Packet<T> {
}
