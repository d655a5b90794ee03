// Stand-in for Minecraft's API: the block view that block callbacks take (callers here use Level directly).
package net.minecraft.world.level;

public interface BlockGetter {
}
