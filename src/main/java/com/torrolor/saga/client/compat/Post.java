package com.torrolor.saga.client.compat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/** Holds the currently requested client post effect (fullscreen shader). */
public final class Post {
    private Post() {}

    /**
     * Holds one effect at most; a later load() replaces the earlier request.
     */
    private static @Nullable Identifier current;

    /** Request the fullscreen post effect. */
    public static void load(Identifier postId) {
        current = postId;
    }

    /** Clear the requested post effect. */
    public static void shutdown() {
        current = null;
    }

    /** The active post id, or null when nothing is requested. */
    public static @Nullable Identifier current() {
        return current;
    }

    /** The requested post ids: the current one, if any. */
    public static List<Identifier> requested() {
        // A new list on every call, so callers may change it without touching current; empty when
        // nothing is requested.
        List<Identifier> ids = new ArrayList<>(1);
        if (current != null) ids.add(current);
        return ids;
    }
}
