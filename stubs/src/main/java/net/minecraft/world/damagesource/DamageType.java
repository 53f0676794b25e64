// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.damagesource;

public record DamageType(String msgId) {
}
