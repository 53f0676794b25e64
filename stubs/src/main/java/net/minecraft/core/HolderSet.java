// Stand-in of the host's API for this project: not the real host.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.tags.TagKey;

/** A set of registry entries: listed directly, or the members of a tag. */
public interface HolderSet<T> {
    List<Holder<T>> contents();

    default boolean contains(Holder<T> holder) {
        for (Holder<T> h : contents()) if (h.is(holder)) return true;
        return false;
    }

    @SafeVarargs
    static <T> HolderSet<T> direct(Holder<T>... holders) {
        List<Holder<T>> list = List.of(holders);
        return () -> list;
    }

    /** The members of a tag; empty until tag data is bound into it. */
    record Named<T>(TagKey<T> key, List<Holder<T>> contents) implements HolderSet<T> {
        public Named(TagKey<T> key) {
            this(key, new ArrayList<>());
        }
    }
}
