// Stand-in for Minecraft's API: a network connection (client and server share one process here).
package net.minecraft.network;

public class Connection {
}
