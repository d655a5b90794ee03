// Stand-in for Minecraft's API: a position or vector in the world.
package net.minecraft.world.phys;

public class Vec3 {
    public Vec3(double x, double y, double z) {
    }
}
