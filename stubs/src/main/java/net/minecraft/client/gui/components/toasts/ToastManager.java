// Stand-in of the host's API for this project: not the real host.
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.List;

/** The toasts added, kept in order. */
public class ToastManager {
    private final List<Toast> toasts = new ArrayList<>();

    public void addToast(Toast toast) {
        toasts.add(toast);
    }

    public List<Toast> toasts() {
        return toasts;
    }
}
