// Stand-in of the host's API for this project: not the real host.
package net.minecraft.client;

/** The cursor position in window pixels, as last set. */
public class MouseHandler {
    private double xpos;
    private double ypos;

    public double xpos() { return xpos; }

    public double ypos() { return ypos; }

    public void setPosition(double x, double y) {
        this.xpos = x;
        this.ypos = y;
    }
}
