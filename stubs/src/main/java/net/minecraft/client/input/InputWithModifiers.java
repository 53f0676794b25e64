// Stand-in of the host's API for this project: not the real host.
package net.minecraft.client.input;

/** A key or mouse-button input, with the modifier keys held. */
public interface InputWithModifiers {
    int modifiers();
}
