// Stand-in of the host's API for this project: not the real host.
package net.minecraft.network.chat;

import net.minecraft.resources.Identifier;

/** Which font a text is drawn in. */
public interface FontDescription {
    FontDescription DEFAULT = new Resource(Identifier.withDefaultNamespace("default"));

    /** A font defined by a resource of this id. */
    record Resource(Identifier id) implements FontDescription {
    }
}
