// Stand-in of the host's API for this project: not the real host.
package net.minecraft.client.gui.components;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.BossEvent;

/** A boss bar as the client shows it. */
public class LerpingBossEvent extends BossEvent {
    private final UUID id;

    public LerpingBossEvent(UUID id, Component name, float progress, BossBarColor color, BossBarOverlay overlay) {
        super(name, color, overlay);
        this.id = id;
        setProgress(progress);
    }

    public UUID getId() { return id; }

    public Component getName() { return name; }

    public float getProgress() { return progress; }
}
