// Stand-in of the host's API for this project: not the real host.
package net.neoforged.neoforge.client.event;

public class InputEvent {
    public static class InteractionKeyMappingTriggered {
    }
    public static class MouseButton {
        public static class Pre {
        }
    }
}
