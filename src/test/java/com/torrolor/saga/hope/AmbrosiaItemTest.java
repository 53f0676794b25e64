/*
 * Feeds the running host's player one of two ambrosia, then checks how many are left and which
 * effects the player now has.
 */
package com.torrolor.saga.hope;

import static org.junit.jupiter.api.Assertions.*;

import host.Launcher;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

class AmbrosiaItemTest {

    @Test
    void ambrosiaEatenHealsWardsAndStrengthens() throws Exception {
        ServerPlayer p = Launcher.running().player;
        ItemStack ambrosia = new ItemStack(LastHope.AMBROSIA.get(), 2);
        // Called directly, as the end of eating would call it. A stack of 2 shows that only the
        // eaten one is taken, leaving 1.
        ambrosia.getItem().finishUsingItem(ambrosia, p.level(), p);
        try {
            assertEquals(1, ambrosia.getCount());
            assertEquals(1, p.getEffect(MobEffects.REGENERATION).getAmplifier());
            assertEquals(1, p.getEffect(MobEffects.ABSORPTION).getAmplifier());
            assertEquals(0, p.getEffect(MobEffects.STRENGTH).getAmplifier());
        } finally {
            // Runs even when an assertion fails, so later tests on the same player start with no
            // effects.
            p.removeAllEffects();
        }
    }
}
