// Stand-in of the host's API for this project: not the real host.
package net.minecraft.core;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import org.jspecify.annotations.Nullable;

/** Entries by id; see {@link PlainRegistry}. Host constants register themselves through {@link #register}. */
public interface Registry<T> extends HolderLookup<T> {
    @Nullable Identifier getKey(T value);

    @Nullable T getValue(Identifier id);

    default @Nullable T getValue(ResourceKey<T> key) {
        return get(key).map(Holder::value).orElse(null);
    }

    /** The entry's reference when the value is registered, otherwise a direct holder. */
    Holder<T> wrapAsHolder(T value);

    default HolderGetter<T> asLookup() {
        return this;
    }

    default java.util.Optional<ResourceKey<T>> getResourceKey(T value) {
        return wrapAsHolder(value).unwrapKey();
    }

    /** The ids of every entry, in registration order. */
    java.util.Set<Identifier> keySet();

    /** Adds an entry; an id may be taken once. */
    Holder.Reference<T> add(Identifier id, T value);

    static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        registry.add(id, value);
        return value;
    }

    /** Registers under {@code ns:path}, or {@code minecraft:path} when no namespace is given. */
    static <V, T extends V> T register(Registry<V> registry, String id, T value) {
        return register(registry, Identifier.parse(id), value);
    }

    static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, Identifier id, T value) {
        return registry.add(id, value);
    }
}
