// Stand-in of the host's API for this project: not the real host.
package net.minecraft.client.renderer.rendertype;

import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.util.List;

/** A render type ready for one draw: pipeline, transforms and bound textures. */
public record PreparedRenderType(RenderPipeline pipeline, GpuBufferSlice dynamicTransforms, List<Texture> textures) {
    public record Texture(String name, GpuTextureView textureView, GpuSampler sampler) {
    }
}
