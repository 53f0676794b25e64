// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.entity.projectile.arrow;

public class AbstractArrow {
    public static class Pickup {
    }
}
