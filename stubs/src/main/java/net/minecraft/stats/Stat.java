// Stand-in of the host's API for this project: not the real host.
package net.minecraft.stats;

/** One counted statistic: a type and the thing it counts (an item, or a custom id). */
public record Stat<T>(StatType<T> type, T value) {
}
