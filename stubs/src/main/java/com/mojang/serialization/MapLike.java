// Stand-in of the host's API for this project: not the real host.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import java.util.stream.Stream;
import org.jspecify.annotations.Nullable;

/** A map read through some {@link DynamicOps}. */
public interface MapLike<T> {
    @Nullable T get(String key);

    Stream<Pair<T, T>> entries();
}
