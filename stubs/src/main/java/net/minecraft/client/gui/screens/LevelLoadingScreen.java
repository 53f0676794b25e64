// Stand-in of the host's API for this project: not the real host.
package net.minecraft.client.gui.screens;

import net.minecraft.client.multiplayer.LevelLoadTracker;
import net.minecraft.network.chat.Component;

/** Shown while a level loads, following its load tracker. */
public class LevelLoadingScreen extends Screen {
    private final LevelLoadTracker loadTracker;

    public LevelLoadingScreen(LevelLoadTracker loadTracker) {
        super(Component.literal("Loading"));
        this.loadTracker = loadTracker;
    }
}
