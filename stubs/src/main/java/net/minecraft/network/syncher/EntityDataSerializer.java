// Stand-in of the host's API for this project: not the real host.
package net.minecraft.network.syncher;

/** The kind of value an {@link EntityDataAccessor} holds. */
public interface EntityDataSerializer<T> {
}
