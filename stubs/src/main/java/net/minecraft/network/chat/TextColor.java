// Stand-in of the host's API for this project: not the real host.
package net.minecraft.network.chat;

/** A text colour as 0xRRGGBB. */
public record TextColor(int value) {
}
