// Stand-in of the host's API for this project: not the real host.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/** A card shown in the corner until it asks to hide. */
public interface Toast {
    void update(ToastManager manager, long visibleTime);

    Visibility getWantedVisibility();

    void extractRenderState(GuiGraphicsExtractor graphics, Font font, long visibleTime);

    default int width() {
        return 160;
    }

    default int height() {
        return 32;
    }

    enum Visibility {
        SHOW, HIDE
    }
}
