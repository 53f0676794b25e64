// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.level.levelgen.blending;

/** Blends new terrain into old chunks; the stand-in has no old chunks. */
public class Blender {
}
