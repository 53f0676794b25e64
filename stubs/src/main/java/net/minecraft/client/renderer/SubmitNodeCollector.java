// Stand-in of the host's API for this project: not the real host.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.rendertype.RenderType;

/** Collects what a frame draws, to be drawn later. */
public interface SubmitNodeCollector {
    /** Geometry written later by {@code geometry} with the pose current now. */
    void submitCustomGeometry(PoseStack pose, RenderType type, CustomGeometryRenderer geometry);

    @FunctionalInterface
    interface CustomGeometryRenderer {
        void render(PoseStack.Pose pose, VertexConsumer buffer);
    }
}
