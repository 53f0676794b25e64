// Stand-in of the host's API for this project: not the real host.
package net.neoforged.neoforge.client.event;

public class RenderLevelStageEvent {
    public static class AfterLevel {
    }
    public static class AfterSky {
    }
    public static class AfterTranslucentBlocks {
    }
    public static class Stage {
    }
}
