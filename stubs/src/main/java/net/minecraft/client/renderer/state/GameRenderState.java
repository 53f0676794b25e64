// Stand-in of the host's API for this project: not the real host.
package net.minecraft.client.renderer.state;

import net.minecraft.client.renderer.state.level.LevelRenderState;

/** What a frame draws: the level and the GUI. */
public class GameRenderState {
    public final LevelRenderState levelRenderState = new LevelRenderState();
    public final GuiRenderState guiRenderState = new GuiRenderState();
}
