// Stand-in of the host's API for this project: not the real host.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

/** Every registry by its key. */
public interface RegistryAccess extends HolderLookup.Provider {
    /** Holds no registries: every lookup throws. */
    RegistryAccess EMPTY = new RegistryAccess() {
        @Override
        public <T> Registry<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> registry) {
            throw new IllegalStateException("No registry " + registry.identifier());
        }
    };

    @Override
    <T> Registry<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> registry);
}
