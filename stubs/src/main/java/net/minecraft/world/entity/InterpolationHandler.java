// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.entity;

/** Eases an entity toward the positions the server sends; nothing is eased in the stand-in. */
public class InterpolationHandler {
}
