// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.entity.ai.control;

public class JumpControl {
    private boolean jump;

    public void jump() {
        jump = true;
    }

    public void tick() {
        jump = false;
    }
}
