// Stand-in of the host's API for this project: not the real host.
package net.minecraft.client.input;

/** A key press: the key's code, its scancode (keycode) and the modifiers. */
public record KeyEvent(int key, int keycode, int modifiers) implements InputWithModifiers {
}
