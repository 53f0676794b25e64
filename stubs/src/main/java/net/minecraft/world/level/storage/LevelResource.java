// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.level.storage;

/** A place in a world's save folder, as a path relative to its root. */
public record LevelResource(String id) {
    public static final LevelResource ROOT = new LevelResource(".");
}
