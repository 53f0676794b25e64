// Stand-in of the host's API for this project: not the real host.
package com.mojang.renderpearl.api.pipeline;

import com.mojang.renderpearl.api.vertex.VertexFormat;

import java.util.function.Consumer;

import net.minecraft.resources.Identifier;

/**
 * A named description of how geometry is drawn. Nothing is compiled: it keeps its location, vertex
 * format and topology; the other settings are accepted and dropped.
 */
public final class RenderPipeline {
    private final Identifier location;
    private final VertexFormat vertexFormat;
    private final PrimitiveTopology primitiveTopology;

    private RenderPipeline(Builder b) {
        this.location = b.location;
        this.vertexFormat = b.vertexFormat;
        this.primitiveTopology = b.primitiveTopology;
    }

    /** A builder that starts from the settings of the given snippets, applied in order. */
    public static Builder builder(Snippet... snippets) {
        Builder b = new Builder();
        for (Snippet snippet : snippets) snippet.settings().accept(b);
        return b;
    }

    public Identifier getLocation() {
        return location;
    }

    public VertexFormat getVertexFormat() {
        return vertexFormat;
    }

    public PrimitiveTopology getPrimitiveTopology() {
        return primitiveTopology;
    }

    @Override
    public String toString() {
        return String.valueOf(location);
    }

    /** A reusable set of builder settings. */
    public record Snippet(Consumer<Builder> settings) {
    }

    public static final class Builder {
        private Identifier location;
        private VertexFormat vertexFormat;
        private PrimitiveTopology primitiveTopology = PrimitiveTopology.QUADS;

        private Builder() {
        }

        public Builder withLocation(Identifier location) {
            this.location = location;
            return this;
        }

        public Builder withVertexBinding(int slot, VertexFormat format) {
            this.vertexFormat = format;
            return this;
        }

        public Builder withPrimitiveTopology(PrimitiveTopology topology) {
            this.primitiveTopology = topology;
            return this;
        }

        public Builder withVertexShader(String name) {
            return this;
        }

        public Builder withVertexShader(Identifier name) {
            return this;
        }

        public Builder withFragmentShader(String name) {
            return this;
        }

        public Builder withFragmentShader(Identifier name) {
            return this;
        }

        public Builder withCull(boolean cull) {
            return this;
        }

        public Builder withColorTargetState(ColorTargetState state) {
            return this;
        }

        public Builder withDepthStencilState(DepthStencilState state) {
            return this;
        }

        public Builder withBindGroupLayout(BindGroupLayout layout) {
            return this;
        }

        public Builder withShaderDefine(String define) {
            return this;
        }

        public RenderPipeline build() {
            return new RenderPipeline(this);
        }
    }
}
