// Stand-in of the host's API for this project: not the real host.
package net.minecraft.client.renderer.state;

/** What a frame draws of the GUI. */
public class GuiRenderState {
    public boolean isHudHidden;
}
