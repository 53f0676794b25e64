// Stand-in of the host's API for this project: not the real host.
package net.minecraft.nbt;

import java.util.Optional;

/** A value in a tree of named binary tags. */
public interface Tag {
    Tag copy();

    default Optional<String> asString() {
        return Optional.empty();
    }
}
