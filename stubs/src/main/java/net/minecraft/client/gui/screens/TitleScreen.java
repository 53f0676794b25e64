// Stand-in of the host's API for this project: not the real host.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class TitleScreen extends Screen {
    public TitleScreen(boolean fading) {
        super(Component.literal("Title"));
    }
}
