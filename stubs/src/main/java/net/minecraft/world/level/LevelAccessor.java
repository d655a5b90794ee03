// Stand-in for Minecraft's API: what level events hand out (a level).
package net.minecraft.world.level;

public interface LevelAccessor extends BlockGetter {
}
