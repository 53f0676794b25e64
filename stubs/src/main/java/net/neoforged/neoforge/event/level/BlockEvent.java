// Stand-in of the host's API for this project: not the real host.
package net.neoforged.neoforge.event.level;

public class BlockEvent {
    public static class BreakEvent {
    }
    public static class EntityPlaceEvent {
    }
    public static class PortalSpawnEvent {
    }
}
