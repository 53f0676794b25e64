// Stand-in of the host's API for this project: not the real host.
package net.neoforged.neoforge.client;

import com.mojang.renderpearl.api.buffers.GpuBufferSlice;

import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.client.renderer.state.level.SkyRenderState;
import org.joml.Matrix4fc;

/** Draws a dimension's sky in place of the default one. */
public interface CustomSkyboxRenderer {
    /** Returns true when it drew the sky, so the default sky is skipped. */
    boolean renderSky(LevelRenderState state, SkyRenderState skyState, Matrix4fc modelViewMatrix, GpuBufferSlice fog);
}
