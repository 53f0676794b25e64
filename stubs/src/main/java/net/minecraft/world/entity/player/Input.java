// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.entity.player;

/** The movement keys a player holds. */
public record Input(boolean forward, boolean backward, boolean left, boolean right, boolean jump, boolean shift,
                    boolean sprint) {
}
