// Stand-in of the host's API for this project: not the real host.
package com.mojang.blaze3d.platform;

import org.lwjgl.glfw.GLFW;

/** Input codes, as GLFW numbers them. */
public final class InputConstants {
    public static final int PRESS = GLFW.GLFW_PRESS;
    public static final int KEY_Y = GLFW.GLFW_KEY_Y;

    private InputConstants() {
    }

    public enum Type {
        KEYBOARD, MOUSE
    }
}
