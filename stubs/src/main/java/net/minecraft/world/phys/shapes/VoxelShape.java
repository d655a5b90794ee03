// Stand-in for Minecraft's API: a block's outline (its box is taken, not kept; nothing here tests shapes).
package net.minecraft.world.phys.shapes;

public final class VoxelShape {
    public static final VoxelShape FULL = new VoxelShape(0, 0, 0, 1, 1, 1);

    public VoxelShape(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
    }
}
