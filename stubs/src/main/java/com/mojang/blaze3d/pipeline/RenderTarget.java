// Stand-in of the host's API for this project: not the real host.
package com.mojang.blaze3d.pipeline;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

/** A colour and a depth texture of one size. */
public class RenderTarget {
    private final GpuTexture colour;
    private final GpuTexture depth;
    private final GpuTextureView colourView = new GpuTextureView();
    private final GpuTextureView depthView = new GpuTextureView();

    public RenderTarget(String label, int width, int height) {
        this.colour = new GpuTexture(label + " colour", GpuFormat.RGBA8_UNORM, width, height);
        this.depth = new GpuTexture(label + " depth", GpuFormat.RGBA8_UNORM, width, height);
    }

    public GpuTexture getColorTexture() {
        return colour;
    }

    public GpuTextureView getColorTextureView() {
        return colourView;
    }

    public GpuTexture getDepthTexture() {
        return depth;
    }

    public GpuTextureView getDepthTextureView() {
        return depthView;
    }
}
