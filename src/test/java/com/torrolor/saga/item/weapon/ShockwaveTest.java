/*
 * Tests a shockwave started by a mob. After 8 ticks, the player standing on the ring loses health
 * scaled by distance and is condemned. The mob that started it, another mob near it, and a
 * creative player all stay at full health.
 */
package com.torrolor.saga.item.weapon;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.authlib.GameProfile;
import com.torrolor.saga.entity.CampDweller;
import com.torrolor.saga.registry.AosoEffects;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

import org.junit.jupiter.api.Test;

class ShockwaveTest {

    @Test
    void aMobsWaveStrikesThePlayerOnItsRingByDistanceButSparesTheMobItsAlliesAndCreativePlayers() throws Exception {
        try (Arena a = new Arena(-5800, -5000)) {
            CampDweller lord = a.mob(0, 0, 4), ally = a.mob(3, 0, 4);
            // A second player, in creative mode, stands three blocks from the lord to show that
            // creative players are spared.
            ServerPlayer creative = new ServerPlayer(a.level, new GameProfile(UUID.randomUUID(), "Builder"));
            creative.setGameMode(GameType.CREATIVE);
            creative.snapTo(lord.getX() - 3, Arena.Y, lord.getZ(), 0f, 0f);
            a.level.addFreshEntity(creative);
            try {
                Shockwave.startMob(a.level, lord.position(), lord, 6, 1, 10f, 4f, 0.5, 0.5, true);
                a.launcher.tick(8);
                // the player stands 4 blocks out: 4 + (10 - 4) * (1 - 4/6)
                assertEquals(a.player.getMaxHealth() - 6f, a.player.getHealth(), 1e-3);
                assertTrue(a.player.hasEffect(AosoEffects.CONDEMNED));
                // Each spared entity's name becomes the failure message of its own check.
                for (var spared : new net.minecraft.world.entity.LivingEntity[] {lord, ally, creative})
                    assertEquals(spared.getMaxHealth(), spared.getHealth(), spared.getName().getString());
            } finally {
                // The extra player is removed from the level even when a check fails.
                creative.discard();
            }
        }
    }
}
