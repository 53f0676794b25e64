// Stand-in of the host's API for this project: not the real host.
package net.minecraft.client.renderer.rendertype;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.renderer.oit.OitPipelineSet;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/** How a render type draws: its pipeline, its textures by sampler name and its order-independent variant. */
public record RenderSetup(RenderPipeline pipeline, Map<String, Identifier> textures,
                          @Nullable OitPipelineSet oitPipelines, boolean sortOnUpload) {
    public static Builder builder(RenderPipeline pipeline) {
        return new Builder(pipeline);
    }

    public static final class Builder {
        private final RenderPipeline pipeline;
        private final Map<String, Identifier> textures = new LinkedHashMap<>();
        private @Nullable OitPipelineSet oitPipelines;
        private boolean sortOnUpload;

        private Builder(RenderPipeline pipeline) {
            this.pipeline = pipeline;
        }

        public Builder withTexture(String sampler, Identifier texture) {
            textures.put(sampler, texture);
            return this;
        }

        public Builder setOitPipelines(OitPipelineSet pipelines) {
            this.oitPipelines = pipelines;
            return this;
        }

        public Builder sortOnUpload() {
            this.sortOnUpload = true;
            return this;
        }

        public RenderSetup createRenderSetup() {
            return new RenderSetup(pipeline, Map.copyOf(textures), oitPipelines, sortOnUpload);
        }
    }
}
