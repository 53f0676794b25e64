// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.flag;

import java.util.Set;

public final class FeatureFlags {
    public static final FeatureFlagRegistry REGISTRY = new FeatureFlagRegistry(Set.of("vanilla"));

    private FeatureFlags() {
    }
}
