// Stand-in of the host's API for this project: not the real host.
package com.mojang.blaze3d.platform;

import org.lwjgl.glfw.GLFW;

/** Input codes, as GLFW numbers them. */
public final class InputConstants {
    public static final int PRESS = GLFW.GLFW_PRESS;
    public static final int KEY_Y = GLFW.GLFW_KEY_Y;
    public static final int KEY_O = GLFW.GLFW_KEY_O;
    public static final int KEY_EQUALS = GLFW.GLFW_KEY_EQUAL;
    public static final int KEY_RIGHT = GLFW.GLFW_KEY_RIGHT;
    public static final int KEY_LEFT = GLFW.GLFW_KEY_LEFT;
    public static final int KEY_DOWN = GLFW.GLFW_KEY_DOWN;
    public static final int KEY_UP = GLFW.GLFW_KEY_UP;
    public static final int KEY_PAGEUP = GLFW.GLFW_KEY_PAGE_UP;
    public static final int KEY_PAGEDOWN = GLFW.GLFW_KEY_PAGE_DOWN;

    private InputConstants() {
    }

    public enum Type {
        KEYBOARD, MOUSE
    }
}
