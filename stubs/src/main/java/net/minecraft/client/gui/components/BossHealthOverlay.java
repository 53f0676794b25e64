// Stand-in of the host's API for this project: not the real host.
package net.minecraft.client.gui.components;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/** The boss bars on the HUD, by id. */
public class BossHealthOverlay {
    private final Map<UUID, LerpingBossEvent> events = new LinkedHashMap<>();

    public Map<UUID, LerpingBossEvent> events() {
        return events;
    }

    public void reset() {
        events.clear();
    }
}
