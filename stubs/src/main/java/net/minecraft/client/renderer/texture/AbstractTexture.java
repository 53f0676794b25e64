// Stand-in of the host's API for this project: not the real host.
package net.minecraft.client.renderer.texture;

import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;

/** A loaded texture: a view to sample and the sampler to read it with; no pixels are loaded. */
public class AbstractTexture {
    private final GpuTextureView view = new GpuTextureView();
    private final GpuSampler sampler = new GpuSampler(FilterMode.LINEAR, true);

    public GpuTextureView getTextureView() {
        return view;
    }

    public GpuSampler getSampler() {
        return sampler;
    }
}
