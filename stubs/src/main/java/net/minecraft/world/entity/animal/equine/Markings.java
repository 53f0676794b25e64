// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.entity.animal.equine;

public enum Markings {
    NONE, WHITE, WHITE_FIELD, WHITE_DOTS, BLACK_DOTS
}
