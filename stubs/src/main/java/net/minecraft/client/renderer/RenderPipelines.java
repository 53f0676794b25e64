// Stand-in of the host's API for this project: not the real host.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import net.minecraft.resources.Identifier;

/** The host's pipelines and the snippets pipelines are built from. */
public final class RenderPipelines {
    public static final RenderPipeline.Snippet GLOBALS_SNIPPET = new RenderPipeline.Snippet(
            b -> b.withBindGroupLayout(BindGroupLayouts.PROJECTION));
    public static final RenderPipeline.Snippet GUI_SNIPPET = new RenderPipeline.Snippet(
            b -> b.withVertexShader("core/gui").withFragmentShader("core/gui")
                    .withVertexBinding(0, DefaultVertexFormat.POSITION_COLOR)
                    .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT)));
    public static final RenderPipeline.Snippet GUI_TEXTURED_SNIPPET = new RenderPipeline.Snippet(
            b -> b.withVertexShader("core/position_tex_color").withFragmentShader("core/position_tex_color")
                    .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
                    .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR)
                    .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT)));
    public static final RenderPipeline.Snippet ENTITY_NO_LIGHTMAP_SNIPPET = new RenderPipeline.Snippet(
            b -> b.withBindGroupLayout(BindGroupLayouts.PROJECTION).withBindGroupLayout(BindGroupLayouts.SAMPLER0)
                    .withVertexBinding(0, DefaultVertexFormat.ENTITY));
    public static final RenderPipeline.Snippet OIT_ENTITY_SNIPPET = new RenderPipeline.Snippet(
            b -> b.withBindGroupLayout(BindGroupLayouts.SAMPLER0).withVertexBinding(0, DefaultVertexFormat.ENTITY));
    public static final RenderPipeline.Snippet EYES_SNIPPET = new RenderPipeline.Snippet(
            b -> b.withVertexShader("core/entity").withFragmentShader("core/entity").withShaderDefine("EMISSIVE"));
    public static final RenderPipeline GUI_TEXTURED = RenderPipeline.builder(GUI_TEXTURED_SNIPPET)
            .withLocation(Identifier.withDefaultNamespace("pipeline/gui_textured")).build();

    private RenderPipelines() {
    }
}
