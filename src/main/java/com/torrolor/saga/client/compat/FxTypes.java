/*
 * Builds and caches render types and pipelines for effect quads. These are blended colour or
 * textured quads that test depth without writing it, plain colour and depth-only quads that write
 * depth, and an additive glow built on the entity eyes snippets. Pipelines and OIT pipeline sets
 * are kept in static maps keyed by string or texture, or in lazily set static fields, and each
 * public factory draws on these when it creates its RenderType.
 */
package com.torrolor.saga.client.compat;

import com.torrolor.saga.Aoso;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.pipeline.BlendFactor;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.CompareOp;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.oit.OitPipelineSet;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;

/** Render types and pipelines for effect quads. */
public final class FxTypes {

    private FxTypes() {}

    /** The darkening blend: keeps what is already there, scaled by one minus the source colour. */
    public static final BlendFunction DARKEN =
            new BlendFunction(BlendFactor.ZERO, BlendFactor.ONE_MINUS_SRC_COLOR);

    /**
     * Keyed by the key alone, so the first call for a key fixes whether the pipeline is textured
     * and which blend it uses. Later calls with that key, from color or textured alike, get that
     * same pipeline.
     */
    private static final Map<String, RenderPipeline> PIPES = new HashMap<>();

    /** Cached quad pipeline per key, textured or plain colour, with the given blend and no depth write. */
    private static RenderPipeline pipe(String key, boolean tex, BlendFunction blend) {
        return PIPES.computeIfAbsent(key, name -> {
            // Depth is tested with GREATER_THAN_OR_EQUAL but not written, so these quads leave the
            // depth buffer unchanged for what is drawn after them; culling is off, so both faces
            // show.
            RenderPipeline.Builder builder = RenderPipeline.builder(RenderPipelines.GLOBALS_SNIPPET)
                    .withBindGroupLayout(BindGroupLayouts.PROJECTION)
                    .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
                    .withLocation(Aoso.id("pipeline/" + name))
                    .withPrimitiveTopology(PrimitiveTopology.QUADS)
                    .withCull(false)
                    .withColorTargetState(new ColorTargetState(blend))
                    .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false));
            // Textured pipelines add the Sampler0 bind group and the position-texture-colour
            // vertex layout; plain ones use position-colour.
            if (tex) {
                builder.withVertexShader("core/position_tex_color")
                        .withFragmentShader("core/position_tex_color")
                        .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
                        .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR);
            } else {
                builder.withVertexShader("core/position_color")
                        .withFragmentShader("core/position_color")
                        .withVertexBinding(0, DefaultVertexFormat.POSITION_COLOR);
            }
            return builder.build();
        });
    }

    /** Colour quads with {@code blend} and a matching OIT pipeline set. */
    public static RenderType color(String key, BlendFunction blend) {
        // The RenderType takes the key as its name and uses the cached pipeline and OIT set for
        // that key.
        return RenderType.create(key,
                RenderSetup.builder(pipe(key, false, blend))
                        .setOitPipelines(oit(key, false, blend))
                        .sortOnUpload()
                        .createRenderSetup());
    }

    public static RenderType textured(String key, Identifier texture, BlendFunction blend) {
        // The name adds the texture path to the key, with slashes turned into underscores and .png
        // dropped: key beam with textures/fx/beam.png gives beam_textures_fx_beam. The pipeline
        // and OIT set are still cached by key alone, so every texture under one key shares them.
        return RenderType.create(key + "_" + texture.getPath().replace('/', '_').replace(".png", ""),
                RenderSetup.builder(pipe(key, true, blend))
                        .setOitPipelines(oit(key, true, blend))
                        .withTexture("Sampler0", texture)
                        .sortOnUpload()
                        .createRenderSetup());
    }

    /** Cached OIT pipeline sets per key. */
    private static final Map<String, OitPipelineSet> OITS = new HashMap<>();

    /**
     * Cached by key alone, like pipe. The defines follow from the blend. A zero source factor
     * marks a darkening blend, as with DARKEN, where the result is destination × (1 − source
     * colour), so 0.8 under a source of 0.25 becomes 0.6. AOSO_DARKEN is added only on the
     * textured branch, while a destination factor of ONE adds OIT_ADDITIVE on either branch.
     */
    private static OitPipelineSet oit(String key, boolean textured, BlendFunction blend) {
        return OITS.computeIfAbsent(key, name -> {
            RenderPipeline.Builder builder = RenderPipeline.builder()
                    .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
                    .withPrimitiveTopology(PrimitiveTopology.QUADS)
                    .withCull(false);
            if (textured) {
                builder.withVertexShader(Aoso.id("core/fx_tex"))
                        .withFragmentShader(Aoso.id("core/fx_tex"))
                        .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
                        .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR);
                // Darkening blends get their own shader define.
                if (blend.color().sourceFactor() == BlendFactor.ZERO)
                    builder.withShaderDefine("AOSO_DARKEN");
            } else {
                builder.withVertexShader("core/position_color")
                        .withFragmentShader("core/position_color")
                        .withVertexBinding(0, DefaultVertexFormat.POSITION_COLOR);
            }
            // Additive blends use the additive OIT path.
            if (blend.color().destFactor() == BlendFactor.ONE)
                builder.withShaderDefine("OIT_ADDITIVE");
            // The set is identified as fx_ plus the key.
            return OitPipelineSet.builder(Aoso.id("fx_" + name), builder).build();
        });
    }

    /** Unblended colour quads that write depth, with the given colour write mask. */
    private static RenderPipeline placed(String name, int colourMask) {
        // Not cached: each call builds a new pipeline, so solidColor and depthOnly call it only
        // once each, on first use. Blending is off and depth is written, unlike the effect
        // pipelines above.
        return RenderPipeline.builder(RenderPipelines.GLOBALS_SNIPPET)
                .withBindGroupLayout(BindGroupLayouts.PROJECTION)
                .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
                .withLocation(Aoso.id("pipeline/" + name))
                .withVertexShader("core/position_color")
                .withFragmentShader("core/position_color")
                .withVertexBinding(0, DefaultVertexFormat.POSITION_COLOR)
                .withPrimitiveTopology(PrimitiveTopology.QUADS)
                .withCull(false)
                .withColorTargetState(new ColorTargetState(Optional.empty(), GpuFormat.RGBA8_UNORM, colourMask))
                .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, true))
                .build();
    }

    private static RenderType solidColor;
    private static RenderType depthOnly;

    /** Plain colour on all channels, no blending, with depth write. */
    public static RenderType solidColor() {
        // Mask 0xF enables all four colour channels.
        if (solidColor == null)
            solidColor = RenderType.create("aoso_solid_color",
                    RenderSetup.builder(placed("solid_color", 0xF)).createRenderSetup());
        return solidColor;
    }

    /** Writes only the depth buffer, no colour. */
    public static RenderType depthOnly() {
        // Mask 0 disables every colour channel, so only depth is written.
        if (depthOnly == null)
            depthOnly = RenderType.create("aoso_depth_only",
                    RenderSetup.builder(placed("depth_only", 0)).createRenderSetup());
        return depthOnly;
    }

    /**
     * One glow RenderType per texture; all of them share glowPipe, glowOit and the name aoso_glow.
     */
    private static final Map<Identifier, RenderType> GLOW = new HashMap<>();
    private static RenderPipeline glowPipe;
    private static OitPipelineSet glowOit;

    /**
 * An additive, eyes-style glow for the given texture, with an additive OIT variant.
 */
public static RenderType glow(Identifier texture) {
    return GLOW.computeIfAbsent(texture, tex -> {
        // Builds the shared pipelines on first use, before they are read below.
        glowPipes();
        return RenderType.create("aoso_glow",
                RenderSetup.builder(glowPipe)
                        .setOitPipelines(glowOit)
                        .withTexture("Sampler0", tex)
                        .sortOnUpload()
                        .createRenderSetup());
    });
}

public static synchronized void glowPipes() {
        // Returns once glowPipe is set, so the pipelines are built once.
        if (glowPipe != null) return;
        // Colour adds source × alpha onto the destination (SRC_ALPHA, ONE), while alpha keeps the
        // destination (ZERO, ONE). For example, a source of 0.5 at alpha 0.5 adds 0.25 to a
        // destination of 0.4, giving 0.65.
        glowPipe = RenderPipeline.builder(
                        RenderPipelines.ENTITY_NO_LIGHTMAP_SNIPPET,
                        RenderPipelines.EYES_SNIPPET)
                .withLocation(Aoso.id("pipeline/glow"))
                .withCull(false)
                .withColorTargetState(new ColorTargetState(new BlendFunction(
                        BlendFactor.SRC_ALPHA, BlendFactor.ONE,
                        BlendFactor.ZERO, BlendFactor.ONE)))
                .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
                .build();
        // The OIT variant combines the OIT entity snippet with the eyes snippet and the additive
        // define, matching the additive blend above.
        glowOit = OitPipelineSet.builder(Aoso.id("glow"),
                        RenderPipeline.builder(RenderPipelines.OIT_ENTITY_SNIPPET, RenderPipelines.EYES_SNIPPET)
                                .withShaderDefine("OIT_ADDITIVE")
                                .withCull(false))
                .build();
        // The finished glow pipeline is passed to IrisLink.asEyes.
        IrisLink.asEyes(glowPipe);
    }
}
