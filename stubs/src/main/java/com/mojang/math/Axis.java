// Stand-in for Mojang's math API: rotation axes for a PoseStack.
package com.mojang.math;

public enum Axis {
    YP;

    /** A turn about this axis, as PoseStack.mulPose takes it. */
    public record Rotation() {
    }

    public Rotation rotationDegrees(float degrees) {
        return new Rotation();
    }
}
