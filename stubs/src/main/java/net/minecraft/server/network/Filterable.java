// Stand-in of the host's API for this project: not the real host.
package net.minecraft.server.network;

import java.util.Optional;

/** A text as written, with the filtered form when one differs. */
public record Filterable<T>(T raw, Optional<T> filtered) {
    public static <T> Filterable<T> passThrough(T value) {
        return new Filterable<>(value, Optional.empty());
    }
}
