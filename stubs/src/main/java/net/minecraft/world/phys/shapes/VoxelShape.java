// Stand-in for Minecraft's API: a block's outline, kept as one box in block units (0-1).
package net.minecraft.world.phys.shapes;

public final class VoxelShape {
    public static final VoxelShape FULL = new VoxelShape(0, 0, 0, 1, 1, 1);

    private final double minX;
    private final double minY;
    private final double minZ;
    private final double maxX;
    private final double maxY;
    private final double maxZ;

    public VoxelShape(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        this.minX = minX;
        this.minY = minY;
        this.minZ = minZ;
        this.maxX = maxX;
        this.maxY = maxY;
        this.maxZ = maxZ;
    }
}
