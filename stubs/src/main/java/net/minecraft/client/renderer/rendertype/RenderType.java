// Stand-in of the host's API for this project: not the real host.
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.api.vertex.VertexFormat;

import java.util.List;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/** A named way to draw vertices: a setup around a pipeline. */
public class RenderType {
    private final String name;
    private final RenderSetup setup;

    protected RenderType(String name, RenderSetup setup) {
        this.name = name;
        this.setup = setup;
    }

    public static RenderType create(String name, RenderSetup setup) {
        return new RenderType(name, setup);
    }

    public VertexFormat format() {
        return setup.pipeline().getVertexFormat();
    }

    public PrimitiveTopology primitiveTopology() {
        return setup.pipeline().getPrimitiveTopology();
    }

    /** Binds the current model-view matrix and a view of each texture; no texture is loaded. */
    public PreparedRenderType prepare() {
        List<PreparedRenderType.Texture> textures = setup.textures().keySet().stream()
                .map(sampler -> new PreparedRenderType.Texture(sampler, new GpuTextureView(),
                        RenderSystem.getSamplerCache().getRepeat(FilterMode.LINEAR)))
                .toList();
        return new PreparedRenderType(setup.pipeline(), RenderSystem.getDynamicUniforms()
                .writeTransform(new Matrix4f(RenderSystem.getModelViewStack()), new Vector4f(1, 1, 1, 1)), textures);
    }

    @Override
    public String toString() {
        return name;
    }
}
