package com.torrolor.saga.client.compat;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;

import org.joml.Matrix4f;
import org.jspecify.annotations.Nullable;

/**
 * A source of {@link VertexConsumer}s, one per {@link RenderType}.
 *
 * <p>Two implementations back it:
 * <ul>
 *   <li>{@link #immediate()} - draws per-{@link RenderType} batches itself.</li>
 *   <li>{@link Submitting} - records vertices per RenderType and submits them as
 *       {@link net.minecraft.client.renderer.SubmitNodeCollector} custom geometry nodes.</li>
 * </ul>
 */
public interface MultiBufferSource {

    VertexConsumer getBuffer(RenderType renderType);

    /** The collector behind this source, or null (used to submit custom geometry nodes). */
    default @Nullable SubmitNodeCollector collector() {
        return null;
    }

    /**
     * Records each {@link RenderType}'s vertices and submits them as custom geometry nodes onto
     * a {@link SubmitNodeCollector}.
     */
    final class Submitting implements MultiBufferSource {
        /** Cross-frame recorder pool. The submit callback replays a recorder later, so recorders handed
         *  out in a frame are only reused after {@link #newFrame}. */
        private static final List<VertexRecorder> POOL = new ArrayList<>();
        /**
         * Count of POOL entries handed out since the last newFrame(); those entries may still be
         * waiting for the collector to replay them.
         */
        private static int used;

        private final Map<RenderType, VertexRecorder> byType = new LinkedHashMap<>();
        private final SubmitNodeCollector collector;

        public Submitting(SubmitNodeCollector collector) {
            this.collector = collector;
        }

        /** Reset the recorder pool for a fresh frame. */
        public static void newFrame() {
            // Call only after the previous frame's submitted callbacks have replayed, or take()
            // will clear recorders that queued callbacks still read.
            used = 0;
        }

        private static VertexRecorder take() {
            // Grows the pool by one when every recorder is in use; it never shrinks, so it keeps
            // the peak per-frame count.
            if (used == POOL.size()) POOL.add(new VertexRecorder());
            VertexRecorder r = POOL.get(used++);
            // A reused recorder still holds vertices from the frame it last served.
            r.clear();
            return r;
        }

        @Override
        public VertexConsumer getBuffer(RenderType renderType) {
            // One recorder per RenderType per submit() cycle; later calls for the same type append
            // to it.
            return byType.computeIfAbsent(renderType, t -> take());
        }

        @Override
        public SubmitNodeCollector collector() {
            return collector;
        }

        /** Submit each RenderType's recorded geometry as a custom node, then clear. */
        public void submit() {
            if (byType.isEmpty()) return;
            // Recorded vertices are replayed as they are, so the node gets an identity pose.
            PoseStack ps = new PoseStack(); // identity pose
            for (Map.Entry<RenderType, VertexRecorder> e : byType.entrySet()) {
                VertexRecorder rec = e.getValue();
                // Types that were requested but got no vertices are not submitted as empty nodes.
                if (rec.isEmpty()) continue;
                // The callback captures rec and runs later, which is why recorders stay reserved
                // until newFrame().
                collector.submitCustomGeometry(ps, e.getKey(),
                        (pose, buffer) -> rec.replay(buffer));
            }
            // This does not return recorders to the pool; they stay counted in used until
            // newFrame().
            byType.clear();
        }
    }
    /**
     * An immediate-mode {@link MultiBufferSource}: records each {@link RenderType}'s vertices into a
     * {@link VertexRecorder} and draws per-type batches via {@link Gl#drawType}.
     */
    class BufferSource implements MultiBufferSource {
        private final Map<RenderType, VertexRecorder> byType = new LinkedHashMap<>();

        /**
         * One builder with an initial 262,144 bytes (256 * 1024) is shared by every BufferSource,
         * so draws must not overlap.
         */
        private static final ByteBufferBuilder BYTES = new ByteBufferBuilder(256 * 1024);

        @Override
        public VertexConsumer getBuffer(RenderType renderType) {
            return byType.computeIfAbsent(renderType, t -> new VertexRecorder());
        }

        /** Draw a single RenderType's recorded vertices immediately, with the current model view. */
        public void endBatch(RenderType renderType) {
            // Removed, so requesting this type again starts a fresh recorder.
            VertexRecorder rec = byType.remove(renderType);
            if (rec != null) draw(renderType, rec, Gl.modelView());
        }

        /** Draw and clear the remaining recorded vertices, with the current model view. */
        public void endBatch() {
            Matrix4f mv = Gl.modelView();
            // Copied and cleared before drawing, so new batches can be recorded while these draw;
            // draws follow insertion order.
            List<Map.Entry<RenderType, VertexRecorder>> entries = new ArrayList<>(byType.entrySet());
            byType.clear();
            for (Map.Entry<RenderType, VertexRecorder> e : entries) draw(e.getKey(), e.getValue(), mv);
        }

        /** Draws all remaining batches. */
        public void endLastBatch() {
            endBatch();
        }

        /** Replay a recorder through a fresh {@link BufferBuilder} and GL-draw it with {@code mv}. */
        static void draw(RenderType renderType, VertexRecorder rec, Matrix4f mv) {
            if (rec.isEmpty()) return;
            BufferBuilder builder = new BufferBuilder(BYTES, renderType.primitiveTopology(), renderType.format());
            rec.replay(builder);
            MeshData md = builder.build();
            // A null build result means nothing was written, and that batch is skipped.
            if (md != null) Gl.drawType(renderType, md, mv);
        }
    }

    /** Shared immediate buffer source. */
    BufferSource IMMEDIATE = new BufferSource();

    /**
     * All callers share IMMEDIATE, so endBatch() from one caller also draws batches pending from
     * another.
     */
    static BufferSource immediate() {
        return IMMEDIATE;
    }
}
