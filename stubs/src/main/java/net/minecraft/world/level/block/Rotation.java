// Stand-in for Minecraft's API: a quarter-turn rotation about the vertical axis.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Rotation {
    NONE,
    CLOCKWISE_180;

    /** Turns a horizontal direction; up and down stay as they are. */
    public Direction rotate(Direction direction) {
        if (direction == Direction.UP || direction == Direction.DOWN) {
            return direction;
        }
        int turns = this == CLOCKWISE_180 ? 2 : 0;
        Direction out = direction;
        for (int i = 0; i < turns; i++) {
            out = out.getClockWise();
        }
        return out;
    }
}
