// Stand-in of the host's API for this project: not the real host.
package net.minecraft.network.syncher;

/** Names one value of an entity's synced data; ids are unique in the process. */
public record EntityDataAccessor<T>(int id, EntityDataSerializer<T> serializer) {
}
