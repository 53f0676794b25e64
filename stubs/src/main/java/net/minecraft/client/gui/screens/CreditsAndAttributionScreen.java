// Stand-in of the host's API for this project: not the real host.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class CreditsAndAttributionScreen extends Screen {
    private final Screen lastScreen;

    public CreditsAndAttributionScreen(Screen lastScreen) {
        super(Component.literal("Credits"));
        this.lastScreen = lastScreen;
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(lastScreen);
    }
}
