// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world;

/** Something that opens a container screen; nothing in this stand-in opens one. */
public interface MenuProvider {
}
