// Stand-in of the host's API for this project: not the real host.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.state.GameRenderState;

/** The frame's camera, main render target and extracted state; it draws nothing. */
public class GameRenderer {
    private final Camera mainCamera = new Camera();
    private final RenderTarget mainRenderTarget;
    private final GameRenderState gameRenderState = new GameRenderState();

    public GameRenderer(RenderTarget mainRenderTarget) {
        this.mainRenderTarget = mainRenderTarget;
    }

    public Camera mainCamera() { return mainCamera; }

    public RenderTarget mainRenderTarget() { return mainRenderTarget; }

    public GameRenderState gameRenderState() { return gameRenderState; }
}
