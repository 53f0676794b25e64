// Stand-in of the host's API for this project: not the real host.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.ICancellableEvent;

/** A player's attack on an entity; cancelling it stops the attack. */
public class AttackEntityEvent extends PlayerEvent implements ICancellableEvent {
    public AttackEntityEvent(Player player) {
        super(player);
    }
}
