// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.flag;

import java.util.Set;

public final class FeatureFlagRegistry {
    private final FeatureFlagSet all;

    FeatureFlagRegistry(Set<String> flags) {
        this.all = new FeatureFlagSet(Set.copyOf(flags));
    }

    public FeatureFlagSet allFlags() {
        return all;
    }
}
