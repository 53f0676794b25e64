// Stand-in of the host's API for this project: not the real host.
package net.minecraft.server;

/** The server's tick rate, in ticks a second; it is never frozen or sprinting here. */
public class ServerTickRateManager {
    private float tickrate = 20.0F;

    public float tickrate() {
        return tickrate;
    }

    public void setTickRate(float tickrate) {
        this.tickrate = tickrate;
    }

    public boolean isFrozen() {
        return false;
    }

    public boolean isSprinting() {
        return false;
    }
}
