// Stand-in of the host's API for this project: not the real host.
package net.minecraft.client.renderer.state.level;

/** What a frame draws of the level. */
public class LevelRenderState {
    public final CameraRenderState cameraRenderState = new CameraRenderState();
}
