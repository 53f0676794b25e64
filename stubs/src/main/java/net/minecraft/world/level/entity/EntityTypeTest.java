// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.level.entity;

/** Narrows a base type to a subtype: the cast, or null when the value is not one. */
public interface EntityTypeTest<B, T extends B> {
    T tryCast(B value);

    static <B, T extends B> EntityTypeTest<B, T> forClass(Class<T> type) {
        return value -> type.isInstance(value) ? type.cast(value) : null;
    }
}
