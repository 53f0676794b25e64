// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.level.block;

public enum RenderShape {
    INVISIBLE, MODEL
}
