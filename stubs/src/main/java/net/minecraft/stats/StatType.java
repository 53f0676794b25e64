// Stand-in of the host's API for this project: not the real host.
package net.minecraft.stats;

/** A family of statistics, one for each thing counted. */
public final class StatType<T> {
    public Stat<T> get(T value) {
        return new Stat<>(this, value);
    }
}
