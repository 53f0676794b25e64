package com.torrolor.saga.entity;

import com.torrolor.saga.cutscene.Cutscenes;

import java.util.ArrayList;
import java.util.function.Predicate;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.Mob;

/**
 * Shows a {@link ServerBossEvent} only to the players near the boss, rather than to its whole dimension.
 * Players watching a cutscene are left out.
 */
public final class AosoBossBar {
    private final Mob boss;
    private final ServerBossEvent event;
    private final double radius;

    public AosoBossBar(Mob boss, BossEvent.BossBarColor color, BossEvent.BossBarOverlay overlay,
                       boolean darkenScreen, boolean createFog, double radius) {
        this.boss = boss;
        this.radius = radius;
        // The name is read once here; later changes go through setName.
        this.event = new ServerBossEvent(boss.getDisplayName(), color, overlay);
        this.event.setDarkenScreen(darkenScreen);
        this.event.setCreateWorldFog(createFog);
    }

    /** Update progress + recompute who's in range. Bar only shows (and is added to players) when {@code visible}. */
    public void update(boolean visible) { update(visible, p -> true); }

    /**
     * Update progress + recompute who's in range, additionally requiring {@code allow} for each nearby player.
     */
    public void update(boolean visible, Predicate<ServerPlayer> allow) {
        // Progress is refreshed every tick and floored at 0; membership is not.
        event.setProgress(Math.max(0.0F, boss.getHealth() / boss.getMaxHealth()));
        // Players are recomputed only on every 5th boss tick.
        if (boss.tickCount % 5 != 0) return;
        if (!(boss.level() instanceof ServerLevel level)) return;
        // A dead or removed boss hides the bar from everyone.
        visible = visible && boss.isAlive() && !boss.isRemoved();

        // Remove players who've left a slightly wider range, are no longer allowed, or when the bar is hidden.
        for (ServerPlayer p : new ArrayList<>(event.getPlayers())) {
            // Leaving takes 1.25 × radius. With a radius of 64, a player joins inside 64 and drops
            // beyond 80, so the bar does not flicker at the edge.
            if (!visible || !sees(level, p, radius * 1.25) || !allow.test(p)) event.removePlayer(p);
        }
        if (!visible) return;

        // Add anyone new within range.
        for (ServerPlayer p : level.players()) {
            // The contains check keeps a player from being added twice.
            if (!event.getPlayers().contains(p) && sees(level, p, radius) && allow.test(p)) event.addPlayer(p);
        }
    }

    /** In this dimension, alive, not spectating or watching a cutscene, and within {@code range} blocks of the boss. */
    private boolean sees(ServerLevel level, ServerPlayer p, double range) {
        // Compares squared distances, so range must be non-negative.
        return !p.isRemoved() && p.level() == level && p.isAlive()
                && !p.isSpectator() && !p.hasDisconnected()
                && p.distanceToSqr(boss) < range * range
                && !Cutscenes.isWatching(p);
    }

    /** Hide the bar from a player. */
    public void remove(ServerPlayer p) { event.removePlayer(p); }

    /** Drop everyone. */
    public void clear() { event.removeAllPlayers(); }

    public void setName(Component name) { event.setName(name); }

    public void setProgress(float p) { event.setProgress(p); }
}
