// Stand-in of the host's API for this project: not the real host.
package net.minecraft.client.renderer;

import com.mojang.renderpearl.api.pipeline.BindGroupLayout;

/** The host's shader binding groups. */
public final class BindGroupLayouts {
    public static final BindGroupLayout PROJECTION = new BindGroupLayout("Projection");
    public static final BindGroupLayout DYNAMIC_TRANSFORMS = new BindGroupLayout("DynamicTransforms");
    public static final BindGroupLayout SAMPLER0 = new BindGroupLayout("Sampler0");

    private BindGroupLayouts() {
    }
}
