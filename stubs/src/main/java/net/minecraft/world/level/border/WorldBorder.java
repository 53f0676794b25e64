// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.level.border;

/** A square border: its centre and side length. */
public class WorldBorder {
    private double centerX;
    private double centerZ;
    private double size = 5.9999968E7;

    public void setCenter(double x, double z) {
        centerX = x;
        centerZ = z;
    }

    public void setSize(double size) {
        this.size = size;
    }
}
