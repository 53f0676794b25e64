// Stand-in of the host's API for this project: not the real host.
package com.mojang.blaze3d.systems;

import com.mojang.renderpearl.api.GpuDevice;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.vertex.IndexType;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Vector4f;

/** The render system's shared objects: a device that touches no GPU and the model-view stack. */
public final class RenderSystem {
    private static final GpuDevice DEVICE = new GpuDevice();
    private static final Matrix4fStack MODEL_VIEW = new Matrix4fStack(16);
    private static final SamplerCache SAMPLERS = new SamplerCache();
    private static final DynamicUniforms UNIFORMS = new DynamicUniforms();

    private RenderSystem() {
    }

    public static GpuDevice getDevice() {
        return DEVICE;
    }

    public static Matrix4fStack getModelViewStack() {
        return MODEL_VIEW;
    }

    public static SamplerCache getSamplerCache() {
        return SAMPLERS;
    }

    public static DynamicUniforms getDynamicUniforms() {
        return UNIFORMS;
    }

    /** Nothing is compiled: the pipeline is its own compiled form. */
    public static RenderPipeline getCompiledPipeline(RenderPipeline pipeline) {
        return pipeline;
    }

    public static void bindDefaultUniforms(RenderPass pass) {
    }

    public static SequentialBuffer getSequentialBuffer(PrimitiveTopology topology) {
        return new SequentialBuffer();
    }

    public static final class SamplerCache {
        public GpuSampler getRepeat(FilterMode filter) {
            return new GpuSampler(filter, true);
        }

        public GpuSampler getClampToEdge(FilterMode filter) {
            return new GpuSampler(filter, false);
        }
    }

    public static final class DynamicUniforms {
        /** A slice holding one model-view matrix and one colour (16 + 4 floats). */
        public GpuBufferSlice writeTransform(Matrix4f modelView, Vector4f colour) {
            return new GpuBuffer(80).slice();
        }
    }

    /** An index buffer that counts its indices in order. */
    public static final class SequentialBuffer {
        private int indices;

        public GpuBuffer getBuffer(int indexCount) {
            indices = Math.max(indices, indexCount);
            return new GpuBuffer((long) indexCount * (type() == IndexType.SHORT ? 2 : 4));
        }

        public IndexType type() {
            return indices > 0xFFFF ? IndexType.INT : IndexType.SHORT;
        }
    }
}
