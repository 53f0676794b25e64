/*
 * Tests the energy dagger's two throws. A plain use fans three daggers at once, and only one of
 * them strikes the mob ahead, for EnergyDagger.DAMAGE. The others fade when their flight ends, and
 * the volley keeps the dagger on cooldown past 16 ticks. A sneaking use throws one dagger that
 * bursts on impact, and its cooldown is over within 16 ticks.
 */
package com.torrolor.saga.item.weapon;

import static org.junit.jupiter.api.Assertions.*;

import com.torrolor.saga.entity.CampDweller;
import com.torrolor.saga.entity.EnergyDagger;
import com.torrolor.saga.registry.AosoItems;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

class EnergyDaggerItemTest {

    @Test
    void aThrownVolleyHitsTheMobAheadAndAFocusedThrowIsOneDaggerThatRecoversSooner() throws Exception {
        try (Arena a = new Arena(-5000, -5000)) {
            ItemStack dagger = a.hold(AosoItems.ENERGY_DAGGER.get());
            CampDweller mob = a.mob(0, 0, 6);
            float health = mob.getHealth();

            assertEquals(InteractionResult.SUCCESS, dagger.getItem().use(a.level, a.player, InteractionHand.MAIN_HAND));
            // All three daggers exist right after use, so the volley spawns at once and not spread
            // over ticks.
            assertEquals(3, a.near(EnergyDagger.class).size());
            a.launcher.tick(4);
            // The health drop equals one DAMAGE, so of the three daggers only one hits the mob.
            assertEquals(health - EnergyDagger.DAMAGE, mob.getHealth(), 1e-4, "one dagger of the fan strikes");
            a.launcher.tick(12);
            // Sixteen ticks have passed since the throw, still inside the 24-tick recovery, so the
            // cooldown holds.
            assertTrue(a.player.getCooldowns().isOnCooldown(dagger), "a volley recovers in 24 ticks");
            a.launcher.tick(50);
            // Sixty-six ticks after the throw, the daggers that missed are gone.
            assertTrue(a.near(EnergyDagger.class).isEmpty(), "the others fade at the end of their flight");

            // Sneaking switches the next throw to the focused single dagger.
            a.player.setShiftKeyDown(true);
            dagger.getItem().use(a.level, a.player, InteractionHand.MAIN_HAND);
            assertEquals(1, a.near(EnergyDagger.class).size());
            a.launcher.tick(3);
            assertTrue(a.near(EnergyDagger.class).isEmpty(), "it bursts on what it hits");
            a.launcher.tick(13);
            // Sixteen ticks (3 + 13) have passed, beyond the 14-tick recovery of a focused throw,
            // so the cooldown has ended.
            assertFalse(a.player.getCooldowns().isOnCooldown(dagger), "a focused throw recovers in 14");
        }
    }
}
