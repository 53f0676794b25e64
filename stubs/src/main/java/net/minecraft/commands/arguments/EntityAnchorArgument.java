// Stand-in of the host's API for this project: not the real host.
package net.minecraft.commands.arguments;

public class EntityAnchorArgument {
    public static class Anchor {
    }
}
