// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.entity;

/** A part of a teleport's target that is an offset from where the entity is, not a value of its own. */
public enum Relative {
    X, Y, Z, Y_ROT, X_ROT
}
