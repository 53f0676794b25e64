// Stand-in of the host's API for this project: not the real host.
package net.neoforged.neoforge.event.level;

public class LevelEvent {
    public static class Load {
    }
}
