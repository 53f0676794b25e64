// Stand-in of the host's API for this project: not the real host.
package net.minecraft.client.gui.narration;

/** Where a widget's narration text goes; the stand-in narrates nothing. */
public interface NarrationElementOutput {
}
