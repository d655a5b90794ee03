// Stand-in for Minecraft's API: world drawing helpers; the stand-in has no lighting, so all is full bright.
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public final class LevelRenderer {
    /** Packed block and sky light at a position: always full bright here. */
    public static int getLightColor(Level level, BlockPos pos) {
        return 0xF000F0;
    }
}
