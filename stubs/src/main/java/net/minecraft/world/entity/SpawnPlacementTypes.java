// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.entity;

public final class SpawnPlacementTypes {
    public static final SpawnPlacementType ON_GROUND = new SpawnPlacementType() {
    };
    public static final SpawnPlacementType NO_RESTRICTIONS = new SpawnPlacementType() {
    };

    private SpawnPlacementTypes() {
    }
}
