// Stand-in of the host's API for this project: not the real host.
package net.minecraft.client.input;

/** A typed character. */
public record CharacterEvent(int codepoint) {
}
