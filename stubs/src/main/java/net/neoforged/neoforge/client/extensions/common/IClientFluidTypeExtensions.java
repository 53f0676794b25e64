// Stand-in of the host's API for this project: not the real host.
package net.neoforged.neoforge.client.extensions.common;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.client.renderer.fog.environment.FogEnvironment;
import org.joml.Vector4f;

/** How a fluid type looks from inside it: fog colour and fog distances. */
public interface IClientFluidTypeExtensions {
    /** Changes the fog colour in {@code color}; by default leaves it. */
    default void modifyFogColor(Camera camera, float darkenWorldAmount, ClientLevel level, int renderDistance,
            float partialTick, Vector4f color) {
    }

    /** Changes the fog distances in {@code data}; by default leaves them. */
    default void modifyFogRender(Camera camera, FogEnvironment environment, float partialTick, float renderDistance,
            FogData data) {
    }
}
