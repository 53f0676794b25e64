// Stand-in of the host's API for this project: not the real host.
package net.neoforged.neoforge.event.entity.living;

public class LivingShieldBlockEvent {
}
