// Stand-in of the host's API for this project: not the real host.
package com.mojang.renderpearl.api.commands;

import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.util.Optional;
import java.util.OptionalDouble;
import java.util.function.Supplier;

import org.joml.Vector4fc;

/** Records GPU commands; none is run. */
public class CommandEncoder {
    public RenderPass createRenderPass(Supplier<String> label, GpuTextureView colour, Optional<Vector4fc> clearColour,
                                       GpuTextureView depth, OptionalDouble clearDepth) {
        return new RenderPass();
    }

    public void clearDepthTexture(GpuTexture depth, double value) {
    }

    public void copyTextureToTexture(GpuTexture source, GpuTexture dest, int mipLevel, int destX, int destY,
                                     int sourceX, int sourceY, int width, int height) {
    }
}
