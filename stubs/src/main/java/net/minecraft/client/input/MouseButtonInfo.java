// Stand-in of the host's API for this project: not the real host.
package net.minecraft.client.input;

/** A mouse button and the modifiers held. */
public record MouseButtonInfo(int button, int modifiers) {
}
