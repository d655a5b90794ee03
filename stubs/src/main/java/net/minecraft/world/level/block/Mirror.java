// Stand-in for Minecraft's API: mirroring a structure along one horizontal axis.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Mirror {
    NONE,
    /** Flips north and south. */
    LEFT_RIGHT,
    /** Flips east and west. */
    FRONT_BACK;

    /** The rotation that mirrors a facing: a half turn for facings across the mirror axis. */
    public Rotation getRotation(Direction direction) {
        boolean flips = switch (this) {
            case NONE -> false;
            case LEFT_RIGHT -> direction == Direction.NORTH || direction == Direction.SOUTH;
            case FRONT_BACK -> direction == Direction.EAST || direction == Direction.WEST;
        };
        return flips ? Rotation.CLOCKWISE_180 : Rotation.NONE;
    }
}
