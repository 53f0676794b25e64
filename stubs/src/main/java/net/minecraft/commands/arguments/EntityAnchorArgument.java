// Stand-in of the host's API for this project: not the real host.
package net.minecraft.commands.arguments;

public class EntityAnchorArgument {
    /** The point of an entity that looks: its feet or its eyes. */
    public enum Anchor {
        FEET, EYES
    }
}
