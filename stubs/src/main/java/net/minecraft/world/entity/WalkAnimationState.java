// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.entity;

import net.minecraft.util.Mth;

/** How far and how fast a living entity's limbs have swung with its walk. */
public class WalkAnimationState {
    private float speedOld;
    private float speed;
    private float position;

    public float speed() {
        return speed;
    }

    public float position() {
        return position;
    }

    public float speed(float partialTick) {
        return Mth.lerp(partialTick, speedOld, speed);
    }

    public float position(float partialTick) {
        return position - speed * (1.0F - partialTick);
    }
}
