// Stand-in of the host's API for this project: not the real host.
package net.neoforged.neoforge.client.event;

public class ScreenEvent {
    public static class Closing {
    }
    public static class Opening {
    }
    public static class Render {
        public static class Post {
        }
        public static class Pre {
        }
    }
}
