// Stand-in of the host's API for this project: not the real host.
package net.minecraft.client;

/** How far the current frame is between two game ticks. */
public interface DeltaTracker {
    float getGameTimeDeltaPartialTick(boolean runsNormally);
}
