// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.item.component;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class BlockTransformers {
    private static final ResourceKey<? extends Registry<BlockTransformer>> REGISTRY =
            ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("block_transformer"));
    public static final ResourceKey<BlockTransformer> AXE = key("axe");
    public static final ResourceKey<BlockTransformer> HOE = key("hoe");
    public static final ResourceKey<BlockTransformer> SHOVEL = key("shovel");

    private BlockTransformers() {
    }

    private static ResourceKey<BlockTransformer> key(String name) {
        return ResourceKey.create(REGISTRY, Identifier.withDefaultNamespace(name));
    }
}
