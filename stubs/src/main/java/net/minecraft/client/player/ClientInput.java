// Stand-in of the host's API for this project: not the real host.
package net.minecraft.client.player;

import net.minecraft.world.entity.player.Input;
import net.minecraft.world.phys.Vec2;

/** The movement keys held this tick and the move vector they give. */
public class ClientInput {
    public Input keyPresses = new Input(false, false, false, false, false, false, false);
    private Vec2 moveVector = Vec2.ZERO;

    public Vec2 getMoveVector() {
        return moveVector;
    }
}
