// Stand-in of the host's API for this project: not the real host.
package net.minecraft.client.renderer.entity.state;

public class LivingEntityRenderState extends EntityRenderState {
    public float walkAnimationPos;
    public float walkAnimationSpeed;
    /** Head turn relative to the body, in degrees. */
    public float yRot;
    /** Head pitch, in degrees. */
    public float xRot;
    public boolean isPassenger;
    public boolean isCrouching;
    public boolean isBaby;
}
