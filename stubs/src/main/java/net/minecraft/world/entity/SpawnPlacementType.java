// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.entity;

/** Where a natural spawn of a type may stand. */
public interface SpawnPlacementType {
}
