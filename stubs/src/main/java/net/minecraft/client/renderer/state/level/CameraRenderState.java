// Stand-in of the host's API for this project: not the real host.
package net.minecraft.client.renderer.state.level;

import net.minecraft.client.renderer.culling.Frustum;

import org.joml.Quaternionf;

/** The camera as a frame sees it. */
public class CameraRenderState {
    public final Quaternionf orientation = new Quaternionf();
    public Frustum cullFrustum;
}
