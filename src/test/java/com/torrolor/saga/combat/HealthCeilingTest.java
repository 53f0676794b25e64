/*
 * Drives the health-ceiling handlers through the NeoForge event bus on a player built directly. It
 * loads MAX_HEALTH with modifiers: a login event must remove the runaway and NaN ones but keep a
 * moderate multiplier, a moderate flat bonus and a large negative one. A later runaway modifier
 * survives a tick event at tickCount 8 and is removed by one at tickCount 27. Current health then
 * follows the ceiling down to the base of 20. Each modifier sits under its own test id, so
 * hasModifier can check them one by one.
 */
package com.torrolor.saga.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.torrolor.saga.Aoso;

import host.Launcher;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.junit.jupiter.api.Test;

class HealthCeilingTest {

    /**
     * Permanent modifiers under "test/<id>" let the assertions look each one up by the same id.
     */
    private static void add(AttributeInstance health, String id, double amount, AttributeModifier.Operation op) {
        health.addPermanentModifier(new AttributeModifier(Aoso.id("test/" + id), amount, op));
    }

    @Test
    void runawayAndNaNHealthModifiersGoOnLoginAndOnTheSecondsTickAndHealthFollows() throws Exception {
        ServerPlayer player = new ServerPlayer(Launcher.running().server.overworld(), new GameProfile(UUID.randomUUID(), "CeilingTest"));
        player.snapTo(37000.5, 100, 37000.5, 0f, 0f);
        AttributeInstance health = player.getAttribute(Attributes.MAX_HEALTH);
        // 2000 flat and 60 times base are the runaway pair; the NaN below goes with them.
        add(health, "runaway_value", 2000, AttributeModifier.Operation.ADD_VALUE);
        add(health, "runaway_base", 60, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        add(health, "nan", Double.NaN, AttributeModifier.Operation.ADD_VALUE);
        // 51.2 times total, 1024 flat and -5000 are all kept.
        add(health, "fair_total", 51.2, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        add(health, "fair_value", 1024, AttributeModifier.Operation.ADD_VALUE);
        add(health, "curse", -5000, AttributeModifier.Operation.ADD_VALUE);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        for (String gone : new String[] {"runaway_value", "runaway_base", "nan"}) assertFalse(health.hasModifier(Aoso.id("test/" + gone)), gone);
        for (String kept : new String[] {"fair_total", "fair_value", "curse"}) assertTrue(health.hasModifier(Aoso.id("test/" + kept)), kept);

        // Only "later" is then left, so the tick checks cannot be swayed by the kept modifiers.
        for (String kept : new String[] {"fair_total", "fair_value", "curse"}) health.removeModifier(Aoso.id("test/" + kept));
        add(health, "later", 3000, AttributeModifier.Operation.ADD_VALUE);
        // Health far above the base ceiling shows that health is pulled down once the modifier
        // goes.
        player.setHealth(1000);
        // The modifier is still there after a tick at tickCount 8, so the check does not run on
        // every tick; at 27 it does.
        player.tickCount = 8;
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(player));
        assertTrue(health.hasModifier(Aoso.id("test/later")));
        player.tickCount = 27;
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(player));
        assertFalse(health.hasModifier(Aoso.id("test/later")));
        // With no modifiers left, max health is the base 20 and current health is held to it.
        assertEquals(20f, player.getHealth());
    }
}
