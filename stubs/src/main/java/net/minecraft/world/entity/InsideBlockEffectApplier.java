// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.entity;

/** Collects what the blocks an entity is inside do to it this tick. */
public interface InsideBlockEffectApplier {
}
