// Stand-in of the host's API for this project: not the real host.
package net.minecraft.client.renderer.state.level;

/** What a frame draws of the sky. */
public class SkyRenderState {
}
