// Stand-in of the host's API for this project: not the real host.
package net.minecraft.client.gui;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.BossHealthOverlay;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

/** The HUD and the open screen. */
public class Gui {
    private final Minecraft minecraft;
    private final ToastManager toastManager = new ToastManager();
    private final BossHealthOverlay bossOverlay = new BossHealthOverlay();
    private Screen screen;
    private Overlay overlay;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Screen screen() { return screen; }

    /**
     * Opens a screen (null closes it): listeners may replace or cancel it; the old screen is closed
     * and removed, and the new one is sized to the window and built.
     */
    public void setScreen(Screen next) {
        if (next != null) {
            ScreenEvent.Opening opening = NeoForge.EVENT_BUS.post(new ScreenEvent.Opening(screen, next));
            if (opening.isCanceled()) return;
            next = opening.getNewScreen();
        }
        Screen old = screen;
        if (old != null && old != next) {
            NeoForge.EVENT_BUS.post(new ScreenEvent.Closing(old));
            old.removed();
        }
        screen = next;
        if (next != null) {
            Window window = minecraft.getWindow();
            next.init(window == null ? next.width : window.getGuiScaledWidth(),
                    window == null ? next.height : window.getGuiScaledHeight());
        }
    }

    public Overlay overlay() { return overlay; }

    public void setOverlay(Overlay overlay) { this.overlay = overlay; }

    public ToastManager toastManager() { return toastManager; }

    public BossHealthOverlay getBossOverlay() { return bossOverlay; }
}
