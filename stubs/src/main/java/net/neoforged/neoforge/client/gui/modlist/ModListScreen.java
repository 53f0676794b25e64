// Stand-in of the host's API for this project: not the real host.
package net.neoforged.neoforge.client.gui.modlist;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** The list of loaded mods; the stand-in draws nothing. */
public class ModListScreen extends Screen {
    private ModListScreen() {
        super(Component.literal("Mods"));
    }

    public static Screen create(Screen parent) {
        return new ModListScreen();
    }
}
