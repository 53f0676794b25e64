// Stand-in of the host's API for this project: not the real host.
package net.minecraft.client.gui.screens;

/** Something drawn over the whole window, such as the resource loading bar. */
public abstract class Overlay {
}
