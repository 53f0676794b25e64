/*
 * All three event handlers end in mend. mend first resets a base above the ceiling, then removes
 * modifiers that are too large or NaN, and last lowers current health so it is not above the new
 * maximum.
 */
package com.torrolor.saga.combat;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.slf4j.Logger;

/**
 * Keeps a player's max health under a ceiling: an oversized base is reset to its default,
 * and runaway or NaN modifiers are removed. Checked on login, on respawn and once a second.
 */
public final class HealthCeiling {
    private HealthCeiling() {
    }

    private static final Logger LOG = LogUtils.getLogger();

    /** Ceiling on a player's max-health base. */
    public static final float PLAYER_MAX = 1024.0F;

    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            mend(player);
        }
    }

    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            mend(player);
        }
    }

    public static void onTick(PlayerTickEvent.Post event) {
        // Runs on ticks 7, 27, 47 and so on, which is once every 20 ticks for each player.
        if (event.getEntity() instanceof ServerPlayer player && player.tickCount % 20 == 7) {
            mend(player);
        }
    }

    /** Strips runaway modifiers and clamps live health to max. */
    public static void mend(ServerPlayer player) {
        var health = player.getAttribute(Attributes.MAX_HEALTH);
        if (health == null) {
            return;
        }
        boolean dirty = false;
        // Written as a negated <= so that a NaN base, for which every comparison is false, is also
        // reset.
        if (!(health.getBaseValue() <= PLAYER_MAX)) {
            LOG.warn("AOSO: {}'s max health base was {}; put back to {}", player.getGameProfile().name(),
                    health.getBaseValue(), health.getAttribute().value().getDefaultValue());
            health.setBaseValue(health.getAttribute().value().getDefaultValue());
            dirty = true;
        }
        // Offending modifiers are gathered first and removed afterwards, so the modifier
        // collection is not changed while the loop reads it.
        var offenders = new ArrayList<AttributeModifier>();
        for (var modifier : health.getModifiers()) {
            boolean bad = switch (modifier.operation()) {
                // 51.2 is the ceiling over the default base of 20.
                case ADD_MULTIPLIED_BASE, ADD_MULTIPLIED_TOTAL -> modifier.amount() > 51.2;
                case ADD_VALUE -> modifier.amount() > PLAYER_MAX;
            };
            // A NaN amount fails every > test in the switch, so it needs its own check.
            if (bad || Double.isNaN(modifier.amount())) {
                offenders.add(modifier);
            }
        }
        for (var modifier : offenders) {
            LOG.warn("AOSO: took {} ({} {}) from {}'s max health", modifier.id(),
                    modifier.operation(), modifier.amount(), player.getGameProfile().name());
            health.removeModifier(modifier.id());
            dirty = true;
        }
        if (dirty || player.getHealth() > player.getMaxHealth()) {
            // Health is only ever lowered here: a player at 40 health whose maximum drops to 20 is
            // set to 20.
            player.setHealth(Math.min(player.getHealth(), player.getMaxHealth()));
        }
    }
}
