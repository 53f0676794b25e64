// Stand-in of the host's API for this project: not the real host.
package net.neoforged.neoforge.event.tick;

public class LevelTickEvent {
    public static class Post {
    }
}
