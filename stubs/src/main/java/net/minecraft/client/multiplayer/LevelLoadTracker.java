// Stand-in of the host's API for this project: not the real host.
package net.minecraft.client.multiplayer;

/** How far the server has got preparing the level, from 0 to 1. */
public class LevelLoadTracker {
    private float serverProgress;

    public float serverProgress() { return serverProgress; }

    public void setServerProgress(float serverProgress) { this.serverProgress = serverProgress; }
}
