// Stand-in of the host's API for this project: not the real host.
package net.minecraft.server;

/** A job for the server to run once its tick count reaches {@code tick}. */
public class TickTask implements Runnable {
    private final int tick;
    private final Runnable runnable;

    public TickTask(int tick, Runnable runnable) {
        this.tick = tick;
        this.runnable = runnable;
    }

    public int getTick() {
        return tick;
    }

    @Override
    public void run() {
        runnable.run();
    }
}
