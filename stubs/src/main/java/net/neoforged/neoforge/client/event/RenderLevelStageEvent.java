// Stand-in of the host's API for this project: not the real host.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.renderer.LevelRenderer;
import net.neoforged.bus.api.Event;
import org.joml.Matrix4f;

/** A point in drawing the level, with the level renderer and the model-view matrix there. */
public abstract class RenderLevelStageEvent extends Event {
    private final LevelRenderer levelRenderer;
    private final Matrix4f modelViewMatrix;

    protected RenderLevelStageEvent(LevelRenderer levelRenderer, Matrix4f modelViewMatrix) {
        this.levelRenderer = levelRenderer;
        this.modelViewMatrix = modelViewMatrix;
    }

    public LevelRenderer getLevelRenderer() {
        return levelRenderer;
    }

    public Matrix4f getModelViewMatrix() {
        return modelViewMatrix;
    }

    /** After the sky. */
    public static class AfterSky extends RenderLevelStageEvent {
        public AfterSky(LevelRenderer levelRenderer, Matrix4f modelViewMatrix) {
            super(levelRenderer, modelViewMatrix);
        }
    }

    /** After the translucent blocks. */
    public static class AfterTranslucentBlocks extends RenderLevelStageEvent {
        public AfterTranslucentBlocks(LevelRenderer levelRenderer, Matrix4f modelViewMatrix) {
            super(levelRenderer, modelViewMatrix);
        }
    }

    /** After the whole level. */
    public static class AfterLevel extends RenderLevelStageEvent {
        public AfterLevel(LevelRenderer levelRenderer, Matrix4f modelViewMatrix) {
            super(levelRenderer, modelViewMatrix);
        }
    }
}
