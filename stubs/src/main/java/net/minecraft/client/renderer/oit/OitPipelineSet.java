// Stand-in of the host's API for this project: not the real host.
package net.minecraft.client.renderer.oit;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import net.minecraft.resources.Identifier;

/** The pipeline a render type uses when translucency is drawn order-independently. */
public record OitPipelineSet(Identifier id, RenderPipeline pipeline) {
    public static Builder builder(Identifier id, RenderPipeline.Builder pipeline) {
        return new Builder(id, pipeline);
    }

    public static final class Builder {
        private final Identifier id;
        private final RenderPipeline.Builder pipeline;

        private Builder(Identifier id, RenderPipeline.Builder pipeline) {
            this.id = id;
            this.pipeline = pipeline;
        }

        public OitPipelineSet build() {
            return new OitPipelineSet(id, pipeline.withLocation(id).build());
        }
    }
}
