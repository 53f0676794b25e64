// Stand-in of the host's API for this project: not the real host.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class WinScreen extends Screen {
    public WinScreen() {
        super(Component.literal("Credits"));
    }
}
