// Stand-in of the host's API for this project: not the real host.
package net.minecraft.client.renderer.block;

import net.minecraft.client.resources.model.sprite.Material;
import net.neoforged.neoforge.client.fluid.FluidTintSource;

import org.jspecify.annotations.Nullable;

/** How a fluid is drawn. */
public class FluidModel {
    /** The textures of a fluid before baking, with an optional tint. */
    public record Unbaked(Material stillTexture, Material flowingTexture, @Nullable Material overlayTexture,
                          @Nullable FluidTintSource tintSource) {
    }
}
