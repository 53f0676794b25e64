// Stand-in of the host's API for this project: not the real host.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * A named key: its input type and code, its category, whether it is held, and the presses not yet
 * consumed. A keyboard key's code is a scancode, matched against the event's keycode.
 */
public class KeyMapping {
    private final String name;
    private final InputConstants.Type type;
    private final int key;
    private final Category category;
    private boolean down;
    private int clicks;

    public KeyMapping(String name, InputConstants.Type type, int key, Category category) {
        this.name = name;
        this.type = type;
        this.key = key;
        this.category = category;
    }

    public String getName() { return name; }

    public Category getCategory() { return category; }

    public int getKey() { return key; }

    public boolean isDown() { return down; }

    /** Holds or releases the key; each press counts one click. */
    public void setDown(boolean down) {
        if (down && !this.down) clicks++;
        this.down = down;
    }

    /** Takes one pending click, if there is one. */
    public boolean consumeClick() {
        if (clicks == 0) return false;
        clicks--;
        return true;
    }

    public boolean matches(KeyEvent event) {
        return type == InputConstants.Type.KEYBOARD && event.keycode() == key;
    }

    public boolean matchesMouse(MouseButtonEvent event) {
        return type == InputConstants.Type.MOUSE && event.button() == key;
    }

    public Component getTranslatedKeyMessage() {
        return Component.translatable((type == InputConstants.Type.MOUSE ? "key.mouse." : "key.keyboard.") + key);
    }

    /** A group of keys in the controls screen. */
    public record Category(Identifier id) {
    }
}
