package com.torrolor.saga.client.fx;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.client.compat.Gl;
import com.torrolor.saga.client.compat.IrisLink;
import com.torrolor.saga.client.compat.VertexRecorder;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.renderpearl.api.pipeline.BlendFactor;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;

/**
 * Records position-colour quads during the frame and draws them once after the level:
 * first the solid ones with depth writes, then the additive ones on top.
 *
 * Recorders come from a pool that grows to the frame's peak and is reused every frame.
 */
public final class LateGlow {

    private LateGlow() {}

    /**
     * POOL owns every recorder. SOLID and ADDED only point at the ones taken this frame.
     */
    private static final List<VertexRecorder> POOL = new ArrayList<>();
    private static final List<VertexRecorder> SOLID = new ArrayList<>();
    private static final List<VertexRecorder> ADDED = new ArrayList<>();
    /** Recorders handed out so far this frame. They are reused, never freed. */
    private static int used;
    /**
     * Listeners are registered lazily on the first take, so nothing is hooked until someone
     * records.
     */
    private static boolean hooked;

    /**
     * A bucket for opaque geometry, drawn after the level with depth test and depth writes on
     * and blending off.
     */
    public static VertexConsumer solid() {
        return take(SOLID);
    }

    /**
     * A bucket for additive geometry, drawn after the solids with additive blending, depth test
     * on and depth writes off.
     */
    public static VertexConsumer added() {
        return take(ADDED);
    }

    /**
     * During a shader shadow pass everything goes into this recorder, which is cleared on each
     * use and never drawn.
     */
    private static final VertexRecorder SHADOW = new VertexRecorder();

    private static VertexRecorder take(List<VertexRecorder> kind) {
        hook();
        // Shadow-pass geometry is never drawn. Clearing the shared recorder on every take keeps it
        // from growing.
        if (IrisLink.shadowPass()) {
            SHADOW.clear();
            return SHADOW;
        }
        // Grow to the frame's peak and never shrink.
        if (used == POOL.size()) POOL.add(new VertexRecorder());
        VertexRecorder r = POOL.get(used++);
        // A reused recorder still holds an earlier frame's vertices.
        r.clear();
        kind.add(r);
        return r;
    }

    private static void hook() {
        if (hooked) return;
        hooked = true;
        // Last of all, after the level is drawn.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, LateGlow::draw);
        // Anything recorded but not drawn is dropped at the start of the next frame.
        NeoForge.EVENT_BUS.addListener((RenderFrameEvent.Pre pre) -> forget());
    }

    /** Drops this frame's recorders and hands the pool out from the start again. */
    private static void forget() {
        SOLID.clear();
        ADDED.clear();
        used = 0;
    }

    private static void draw(RenderLevelStageEvent.AfterLevel ev) {
        if (SOLID.isEmpty() && ADDED.isEmpty()) return;
        try {
            Gl.reset(ev.getModelViewMatrix());
            Gl.disableCull();

            // The solids: depth on, exactly as a wall would be.
            Gl.enableDepthTest();
            Gl.disableBlend();
            Gl.depthMask(true);
            pass(SOLID);

            // The glow on top: colours added, without writing depth.
            Gl.enableBlend();
            // Colour is source × alpha added to what is there. Alpha is summed.
            Gl.blendFuncSeparate(BlendFactor.SRC_ALPHA, BlendFactor.ONE, BlendFactor.ONE,
                    BlendFactor.ONE);
            Gl.depthMask(false);
            pass(ADDED);
        } catch (RuntimeException err) {
            // The pass is an ornament: a failure costs the glow, not the frame.
            Aoso.LOG.error("AOSO: the late glow could not be drawn", err);
        } finally {
            // Runs after a failure too, so recorders never carry into the next frame and the
            // matrix is left as identity.
            Gl.reset(new Matrix4f());
            forget();
        }
    }

    private static void pass(List<VertexRecorder> kind) {
        int vertices = 0;
        for (VertexRecorder r : kind) vertices += r.vertexCount();
        // Fewer than four vertices cannot form a quad.
        if (vertices < 4) return;

        BufferBuilder b = Gl.begin(PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_COLOR);
        // All recorders of one kind go into a single draw.
        for (VertexRecorder r : kind) r.replay(b);
        Gl.draw(b.build());
    }

}
