/*
 * Emulates an immediate-mode GL-style renderer on top of the pipeline API by keeping GL-like state
 * (blend, depth, cull, color mask, shader kind, texture, color, model-view) in static fields that
 * callers set before drawing. Callers fill a BufferBuilder from begin() or builder(), build it,
 * and pass the MeshData to draw(). draw() chooses a shader, and drawMesh() packs the current state
 * into a key to fetch or build a cached RenderPipeline. submit() then uploads the vertices and
 * issues one indexed draw into the main render target. drawType() follows the same upload and draw
 * path but takes its pipeline and textures from a vanilla RenderType. Between lateBegin() and
 * lateEnd(), draws are scaled up and depth-tested, and clearDepth() does nothing.
 */
package com.torrolor.saga.client.compat;

import com.torrolor.saga.Aoso;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.BlendFactor;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.CompareOp;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.api.vertex.VertexFormat;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

import org.joml.Vector4f;

/**
 * Stand-in for the old immediate-mode GL facade (Tessellator +
 * RenderSystem.setShader/setShaderTexture/setShaderColor). Drives vanilla's
 * core shaders (position_color / position_tex / position_tex_color) using
 * pipelines built from the current GL-style state.
 */
public final class Gl {
    private Gl() {}

    private static boolean blend;
    /**
     * Default factors are standard alpha blending for color, with the destination alpha blended by
     * one minus source alpha.
     */
    private static BlendFactor src = BlendFactor.SRC_ALPHA, dst = BlendFactor.ONE_MINUS_SRC_ALPHA;
    private static BlendFactor srcA = BlendFactor.ONE, dstA = BlendFactor.ONE_MINUS_SRC_ALPHA;
    /**
     * late is set only by lateBegin() and cleared by lateEnd(); reset() leaves it unchanged.
     */
    private static boolean depthTest = true, depthWrite = true, cull = true, late;
    // lateNear = renderReach*1.3/focal (at least 1); lateFar = 2*lateNear.
    private static float lateNear = 1f, lateFar = 2f;
    private static boolean colorWrite = true;

    // GL-style blend state → BlendFactor mapping
    public static void enableBlend() { blend = true; }
    public static void disableBlend() { blend = false; }
    public static void defaultBlendFunc() { src = BlendFactor.SRC_ALPHA; dst = BlendFactor.ONE_MINUS_SRC_ALPHA; srcA = BlendFactor.ONE; dstA = BlendFactor.ONE_MINUS_SRC_ALPHA; }
    /**
     * The same two factors are used for both color and alpha; blendFuncSeparate() sets them
     * independently.
     */
    public static void blendFunc(BlendFactor s, BlendFactor d) { src = s; dst = d; srcA = s; dstA = d; }
    public static void blendFuncSeparate(BlendFactor s, BlendFactor d, BlendFactor sa, BlendFactor da) { src = s; dst = d; srcA = sa; dstA = da; }
    public static void depthMask(boolean write) { depthWrite = write; }
    // True when blending is on with an additive destination factor.
    public static boolean additive() { return blend && dst == BlendFactor.ONE; }
    public static void enableDepthTest() { depthTest = true; }
    public static void disableDepthTest() { depthTest = false; }
    public static void enableCull() { cull = true; }
    public static void disableCull() { cull = false; }
    /**
     * There is one write flag for all channels: any channel set to true enables writes to all
     * four, and only all false disables them.
     */
    public static void colorMask(boolean r, boolean g, boolean b, boolean a) { colorWrite = r || g || b || a; }

    /**
     * The ordinal of each shader kind goes into the pipeline key, so reordering these constants
     * changes every key. PC samples no texture; PT and PTC bind Sampler0.
     */
    public enum Sh { PC, PTC, PT }
    private static Sh shader = Sh.PC;
    /**
     * Texture per unit; only unit 0 is read when drawing, and a unit outside 0–3 throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final Identifier[] TEX = new Identifier[4];
    private static final Vector4f COLOR = new Vector4f(1, 1, 1, 1);
    // Model-view used by draw(); set by setModelView() or reset().
    private static final org.joml.Matrix4f MV = new org.joml.Matrix4f();

    public static void setShader(Sh s) { shader = s; }
    public static void setShaderTexture(int unit, Identifier id) { TEX[unit] = id; }
    public static void setShaderColor(float r, float g, float b, float a) { COLOR.set(r, g, b, a); }
    public static float[] getShaderColor() {
        // Returns a fresh array, so changing it does not alter the shader color.
        return new float[]{COLOR.x, COLOR.y, COLOR.z, COLOR.w};
    }
    public static void setModelView(org.joml.Matrix4fc mv) { MV.set(mv); }
    /**
     * Returns a copy; to change the matrix used for drawing, call setModelView().
     */
    public static org.joml.Matrix4f modelView() { return new org.joml.Matrix4f(MV); }

    // Restores the default state, copies the given model-view and resets the
    // shader color to full white.
    public static void reset(org.joml.Matrix4fc mv) {
        // Texture bindings and late mode are not part of this reset and keep their values.
        blend = false; defaultBlendFunc();
        depthTest = true; depthWrite = true; cull = true; colorWrite = true;
        shader = Sh.PC;
        COLOR.set(1, 1, 1, 1);
        MV.set(mv);
    }

    /**
     * One 262144-byte arena (1 << 18) is shared by every begin() builder, so only one such builder
     * can be filled at a time.
     */
    private static final ByteBufferBuilder BYTES = new ByteBufferBuilder(1 << 18);
    /**
     * Pipelines built for each distinct state key are kept for the life of the class and never
     * removed.
     */
    private static final Map<Long, RenderPipeline> PIPES = new HashMap<>();
    private static final Identifier MISSING = Identifier.withDefaultNamespace("missingno");

    // Builder over the shared buffer; an unfinished one is discarded when
    // begin() is called again.
    private static BufferBuilder open;

    public static BufferBuilder begin(PrimitiveTopology topo, VertexFormat fmt) {
        // The previous builder is built and its mesh closed so the shared arena is released. A
        // builder whose build() throws IllegalStateException is simply dropped.
        if (open != null) {
            try { MeshData md = open.build(); if (md != null) md.close(); }
            catch (IllegalStateException ignore) {}
        }
        open = new BufferBuilder(BYTES, topo, fmt);
        return open;
    }

    // Builder over a caller-supplied buffer.
    public static BufferBuilder builder(ByteBufferBuilder arena, PrimitiveTopology topo, VertexFormat fmt) {
        return new BufferBuilder(arena, topo, fmt);
    }

    // Submits a built mesh immediately, picking the shader from its vertex format.
    public static void draw(MeshData md) {
        if (md == null) return;
        // Drops the reference without closing it, so the next begin() does not build a mesh the
        // caller already took.
        if (open != null) open = null; // built by the caller; not ours to close
        try {
            var fmt = md.drawState().format();
            // Vanilla formats are matched by identity and override setShader(); any other format
            // falls back to the shader set with setShader().
            Sh s = fmt == DefaultVertexFormat.POSITION_COLOR ? Sh.PC
                 : fmt == DefaultVertexFormat.POSITION_TEX ? Sh.PT
                 : fmt == DefaultVertexFormat.POSITION_TEX_COLOR ? Sh.PTC
                 : shader;
            drawMesh(s, md, MV, COLOR);
        } finally {
            md.close();
        }
    }

    /**
     * Packs the draw state into distinct bit ranges: shader in bits 0–2, topology in 3–7, blend on
     * 8, the four blend factors 5 bits each from 9, 14, 19 and 24, then depth test 29, depth write
     * 30, cull 31 and color write 32. For example, PC (0) with blending off and the four flags on
     * gives factor bits plus 0x1E0000000. Enum ordinals must stay below these widths (factors
     * below 32) for keys to stay distinct.
     */
    private static long key(Sh s, PrimitiveTopology topo) {
        long k = s.ordinal();
        k |= (long) topo.ordinal() << 3;
        k |= (blend ? 1L : 0L) << 8;
        k |= ((long) src.ordinal() << 9) | ((long) dst.ordinal() << 14)
           | ((long) srcA.ordinal() << 19) | ((long) dstA.ordinal() << 24);
        k |= (depthTest ? 1L : 0L) << 29;
        k |= (depthWrite ? 1L : 0L) << 30;
        k |= (cull ? 1L : 0L) << 31;
        k |= (colorWrite ? 1L : 0L) << 32;
        return k;
    }

    private static RenderPipeline pipe(Sh s, PrimitiveTopology topo) {
        long k = key(s, topo);
        return PIPES.computeIfAbsent(k, kk -> {
            // A write mask of 15 sets all four channel bits, and 0 blocks color output; the blend
            // function is present only while blending is enabled.
            ColorTargetState color = !blend
                    ? new ColorTargetState(Optional.empty(), ColorTargetState.DEFAULT.format(), colorWrite ? 15 : 0)
                    : new ColorTargetState(Optional.of(new BlendFunction(src, dst, srcA, dstA)), ColorTargetState.DEFAULT.format(), colorWrite ? 15 : 0);
            // Depth uses a greater-or-equal compare, which matches clearDepth() clearing to 0.0.
            // With depth testing off, the compare always passes and depth writes are off even if
            // depthMask(true) was called.
            var b = RenderPipeline.builder(RenderPipelines.GLOBALS_SNIPPET)
                    .withBindGroupLayout(BindGroupLayouts.PROJECTION)
                    .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
                    // The state key goes into the location so each variant is distinct.
                    .withLocation(Aoso.id("pipeline/gl_" + Long.toHexString(kk)))
                    .withPrimitiveTopology(topo)
                    .withCull(cull)
                    .withColorTargetState(color)
                    .withDepthStencilState(new DepthStencilState(
                            depthTest ? CompareOp.GREATER_THAN_OR_EQUAL : CompareOp.ALWAYS_PASS,
                            depthTest && depthWrite));
            // The texture shaders add the SAMPLER0 layout, which submit() fills from texture unit
            // 0.
            switch (s) {
                case PC -> b.withVertexShader("core/position_color")
                        .withFragmentShader("core/position_color")
                        .withVertexBinding(0, DefaultVertexFormat.POSITION_COLOR);
                case PTC -> b.withVertexShader("core/position_tex_color")
                        .withFragmentShader("core/position_tex_color")
                        .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
                        .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR);
                case PT -> b.withVertexShader("core/position_tex")
                        .withFragmentShader("core/position_tex")
                        .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
                        .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX);
            }
            return b.build();
        });
    }

    // Linear-filtered, repeat-wrapping sampler.
    public static GpuSampler linear() {
        return RenderSystem.getSamplerCache().getRepeat(FilterMode.LINEAR);
    }

    // Late effects: the view is scaled by lateFar (depth-tested draws) or
    // lateNear (others), and late draws always use a depth-tested pipeline.
    public static void lateBegin(float focal) {
        // The reach is render distance in chunks times 16 blocks times 1.3. For example, 12 chunks
        // gives 249.6; with focal 100, lateNear is 2.496 and lateFar is 4.992. With focal 500, the
        // result 0.4992 is raised to 1, giving lateFar 2.
        float nominalDist = net.minecraft.client.Minecraft.getInstance()
                .options.getEffectiveRenderDistance() * 16f * 1.3f;
        lateNear = Math.max(1f, nominalDist / focal);
        lateFar = lateNear * 2f;
        late = true;
    }

    public static void lateEnd() {
        late = false;
    }

    public static boolean late() {
        return late;
    }

    private static void drawMesh(Sh s, MeshData md, org.joml.Matrix4fc mv, org.joml.Vector4fc color) {
        MeshData.DrawState ds = md.drawState();
        // Meshes with no vertices or no indices are skipped, and draw() still closes them.
        if (ds.vertexCount() == 0 || ds.indexCount() == 0) return;
        if (late) {
            // The scale is chosen from the caller's depthTest before it is forced on below, so
            // draws with depth testing off still get the smaller lateNear scale.
            mv = new org.joml.Matrix4f().scale(depthTest ? lateFar : lateNear).mul(mv);
            // Late draws always get a depth-tested pipeline.
            boolean savedTest = depthTest;
            // Depth test is forced on only while the pipeline key is built, then restored, so the
            // caller's state is unchanged after the draw.
            depthTest = true;
            var pipeline = pipe(s, ds.primitiveTopology());
            depthTest = savedTest;
            submit(s, pipeline, md, mv, color);
            return;
        }
        submit(s, pipe(s, ds.primitiveTopology()), md, mv, color);
    }

    private static void submit(Sh s, com.mojang.renderpearl.api.pipeline.RenderPipeline pipeline,
                               MeshData md, org.joml.Matrix4fc mv, org.joml.Vector4fc color) {
        MeshData.DrawState ds = md.drawState();
        // The mesh's vertex bytes are copied into a new GPU buffer for this single draw and closed
        // in the finally block.
        GpuBuffer vbo = RenderSystem.getDevice().createBuffer(() -> "AOSO", 32, md.vertexBuffer());
        try {
            var seq = RenderSystem.getSequentialBuffer(ds.primitiveTopology());
            // Indices come from the shared sequential index buffer for the topology, sized to the
            // mesh's index count, not from the mesh.
            GpuBuffer ibo = seq.getBuffer(ds.indexCount());
            // Copies of the model-view and color are written as the per-draw transform, so later
            // changes to MV or COLOR do not affect this draw.
            GpuBufferSlice dyn = RenderSystem.getDynamicUniforms()
                    .writeTransform(new org.joml.Matrix4f(mv), new org.joml.Vector4f(color));
            GpuTextureView tv = null; GpuSampler samp = null;
            if (s != Sh.PC) {
                // If unit 0 has no texture, the missingno texture is used, so texture shaders
                // always have something to sample.
                Identifier id = TEX[0] != null ? TEX[0] : MISSING;
                var tex = Minecraft.getInstance().getTextureManager().getTexture(id);
                tv = tex.getTextureView();
                samp = tex.getSampler();
            }
            RenderTarget tgt = Minecraft.getInstance().gameRenderer.mainRenderTarget();
            // The pass draws into the main target's color and depth without clearing either,
            // because both clear values are empty.
            try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder()
                    .createRenderPass(() -> "AOSO",
                            tgt.getColorTextureView(), java.util.Optional.empty(),
                            tgt.getDepthTextureView(), java.util.OptionalDouble.empty())) {
                RenderSystem.bindDefaultUniforms(pass);
                pass.setPipeline(RenderSystem.getCompiledPipeline(pipeline));
                pass.setUniform("DynamicTransforms", dyn);
                if (tv != null) pass.setUniform("Sampler0", tv, samp);
                pass.setVertexBuffer(0, vbo.slice());
                pass.setIndexBuffer(ibo, seq.type());
                pass.drawIndexed(ds.indexCount(), 1, 0, 0, 0);
            }
        } finally {
            vbo.close();
        }
    }

    // Draws a mesh with a vanilla RenderType's pipeline and textures.
    public static void drawType(net.minecraft.client.renderer.rendertype.RenderType type,
                                MeshData md, org.joml.Matrix4fc mv) {
        // A null mesh is ignored; any other mesh is closed by the outer finally, including the
        // empty-mesh early return.
        if (md == null) return;
        // Late draws are scaled by lateFar.
        if (late) mv = new org.joml.Matrix4f().scale(lateFar).mul(mv);
        try {
            MeshData.DrawState ds = md.drawState();
            if (ds.vertexCount() == 0 || ds.indexCount() == 0) return;
            var pose = com.mojang.blaze3d.systems.RenderSystem.getModelViewStack();
            // prepare() reads the model-view stack, so the matrix is pushed, replaced with mv for
            // the call, and then popped so the stack is unchanged.
            pose.pushMatrix();
            net.minecraft.client.renderer.rendertype.PreparedRenderType prepared;
            try {
                pose.set(mv);
                prepared = type.prepare();
            } finally {
                pose.popMatrix();
            }
            GpuBuffer vbo = com.mojang.blaze3d.systems.RenderSystem.getDevice()
                    .createBuffer(() -> "AOSO " + type, 32, md.vertexBuffer());
            try {
                var seq = com.mojang.blaze3d.systems.RenderSystem.getSequentialBuffer(ds.primitiveTopology());
                GpuBuffer ibo = seq.getBuffer(ds.indexCount());
                RenderTarget tgt = Minecraft.getInstance().gameRenderer.mainRenderTarget();
                try (RenderPass pass = com.mojang.blaze3d.systems.RenderSystem.getDevice()
                        .createCommandEncoder()
                        .createRenderPass(() -> "AOSO " + type,
                                tgt.getColorTextureView(), java.util.Optional.empty(),
                                tgt.getDepthTextureView(), java.util.OptionalDouble.empty())) {
                    pass.setPipeline(com.mojang.blaze3d.systems.RenderSystem.getCompiledPipeline(prepared.pipeline()));
                    com.mojang.blaze3d.systems.RenderSystem.bindDefaultUniforms(pass);
                    pass.setUniform("DynamicTransforms", prepared.dynamicTransforms());
                    // Each texture the RenderType prepared is bound under its own uniform name;
                    // texture unit 0 is not used on this path.
                    for (var t : prepared.textures()) {
                        pass.setUniform(t.name(), t.textureView(), t.sampler());
                    }
                    pass.setVertexBuffer(0, vbo.slice());
                    pass.setIndexBuffer(ibo, seq.type());
                    pass.drawIndexed(ds.indexCount(), 1, 0, 0, 0);
                }
            } finally {
                vbo.close();
            }
        } finally {
            md.close();
        }
    }

    // Clears the main target's depth, except while late drawing is active.
    public static void clearDepth() {
        // While late drawing is active, the depth buffer is kept so late draws test against depth
        // already in the scene.
        if (late) return;
        RenderTarget tgt = Minecraft.getInstance().gameRenderer.mainRenderTarget();
        // Clears depth to 0.0, the far value for the greater-or-equal compare used by the
        // pipelines.
        RenderSystem.getDevice().createCommandEncoder()
                .clearDepthTexture(tgt.getDepthTexture(), 0.0);
    }
}
