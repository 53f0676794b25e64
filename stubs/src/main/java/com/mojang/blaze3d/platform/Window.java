// Stand-in of the host's API for this project: not the real host.
package com.mojang.blaze3d.platform;

/** The game window's size in pixels and its GUI scale. */
public class Window {
    private final int screenWidth;
    private final int screenHeight;
    private final int guiScale;

    public Window(int screenWidth, int screenHeight, int guiScale) {
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.guiScale = guiScale;
    }

    public int getScreenWidth() { return screenWidth; }

    public int getScreenHeight() { return screenHeight; }

    public int getGuiScaledWidth() { return (int) Math.ceil(screenWidth / (double) guiScale); }

    public int getGuiScaledHeight() { return (int) Math.ceil(screenHeight / (double) guiScale); }
}
