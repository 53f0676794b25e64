// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.level.block.state.properties;

public final class RotationSegment {
    private RotationSegment() {}

    /** Yaw in degrees to one of the 16 rotation steps. */
    public static int convertToSegment(float yRot) {
        return Math.round(yRot / 22.5F) & 15;
    }
}
