// Stand-in of the host's API for this project: not the real host.
package net.minecraft.core;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import org.jspecify.annotations.Nullable;

/**
 * The stand-in's registry: entries in registration order, found by id and by value. A defaulted one answers its
 * default entry for an id it does not hold.
 */
public final class PlainRegistry<T> implements Registry<T> {
    private final ResourceKey<Registry<T>> key;
    private final @Nullable Identifier defaultId;
    private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final Map<TagKey<T>, HolderSet.Named<T>> tags = new HashMap<>();

    public PlainRegistry(ResourceKey<Registry<T>> key) {
        this(key, null);
    }

    public PlainRegistry(ResourceKey<Registry<T>> key, @Nullable Identifier defaultId) {
        this.key = key;
        this.defaultId = defaultId;
    }

    @Override
    public synchronized Holder.Reference<T> add(Identifier id, T value) {
        if (byId.containsKey(id)) throw new IllegalStateException("Already registered: " + id + " in " + key);
        Holder.Reference<T> ref = new Holder.Reference<>(this, ResourceKey.create(key, id), value);
        byId.put(id, ref);
        byValue.put(value, ref);
        return ref;
    }

    @Override
    public synchronized @Nullable Identifier getKey(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref == null ? null : ref.key().identifier();
    }

    @Override
    public synchronized java.util.Set<Identifier> keySet() {
        return new java.util.LinkedHashSet<>(byId.keySet());
    }

    @Override
    public synchronized @Nullable T getValue(Identifier id) {
        Holder.Reference<T> ref = byId.get(id);
        if (ref == null && defaultId != null) ref = byId.get(defaultId);
        return ref == null ? null : ref.value();
    }

    @Override
    public synchronized Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref != null ? ref : Holder.direct(value);
    }

    @Override
    public synchronized Optional<Holder.Reference<T>> get(ResourceKey<T> entry) {
        // Only the entry key's id is matched; the registry the key names is ignored, whereas the
        // host matches the whole key.
        return Optional.ofNullable(byId.get(entry.identifier()));
    }

    @Override
    public synchronized HolderSet.Named<T> getOrThrow(TagKey<T> tag) {
        return tags.computeIfAbsent(tag, HolderSet.Named::new);
    }

    @Override
    public String toString() {
        return "Registry[" + key.identifier() + "]";
    }
}
