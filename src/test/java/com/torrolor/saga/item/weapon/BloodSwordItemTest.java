/*
 * Checks the blood sword's bleeding chance by striking one mob 200 times and counting the strikes
 * that leave the bleeding effect on it.
 */
package com.torrolor.saga.item.weapon;

import static org.junit.jupiter.api.Assertions.*;

import com.torrolor.saga.registry.AosoEffects;
import com.torrolor.saga.entity.CampDweller;
import com.torrolor.saga.registry.AosoItems;

import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

class BloodSwordItemTest {

    @Test
    void aboutOneHitInThreeOpensABleedingWound() throws Exception {
        try (Arena a = new Arena(-5400, -5000)) {
            ItemStack sword = a.hold(AosoItems.BLOOD_SWORD.get());
            CampDweller mob = a.mob(0, 0, 2);
            int bled = 0;
            for (int i = 0; i < 200; i++) {
                // Clearing the effect before each strike means each hit is judged on its own, so
                // bleeding left by an earlier hit is never counted again.
                mob.removeEffect(AosoEffects.BLEEDING);
                sword.getItem().hurtEnemy(sword, mob, a.player);
                if (mob.hasEffect(AosoEffects.BLEEDING)) bled++;
            }
            // The bounds are wide around the expected 60 (30% of 200), so ordinary random spread
            // rarely fails the test.
            assertTrue(bled > 30 && bled < 90, "30% of 200 hits, got " + bled);
        }
    }
}
