// Stand-in for Minecraft's API: a quarter-turn rotation about the vertical axis.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Rotation {
    NONE,
    CLOCKWISE_90,
    CLOCKWISE_180,
    COUNTERCLOCKWISE_90;

    /** Turns a horizontal direction; up and down stay as they are. */
    public Direction rotate(Direction direction) {
        if (direction == Direction.UP || direction == Direction.DOWN) {
            return direction;
        }
        int turns = ordinal() == 3 ? 3 : ordinal();
        Direction out = direction;
        for (int i = 0; i < turns; i++) {
            out = out.getClockWise();
        }
        return out;
    }
}
