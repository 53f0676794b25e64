// Stand-in of the host's API for this project: not the real host.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class ProgressScreen extends Screen {
    public ProgressScreen() {
        super(Component.literal("Progress"));
    }
}
