/*
 * Tests the chain on an Arena with a still dweller 12 blocks ahead and another 6 behind. A plain
 * use hurts the one ahead, gives it time rot II and pulls it back toward the wielder, while the
 * one behind is left alone. A sneaking use rots the one behind and gives the wielder resistance,
 * and 8 ticks later the shockwave hurts it. try-with-resources makes the Arena discard the player
 * and both dwellers afterwards.
 */
package com.torrolor.saga.item.weapon;

import static org.junit.jupiter.api.Assertions.*;

import com.torrolor.saga.registry.AosoEffects;
import com.torrolor.saga.entity.CampDweller;
import com.torrolor.saga.registry.AosoItems;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

class AigorthalChainItemTest {

    @Test
    void theLashRotsAndPullsInTheFoeAheadAndTheSneakingEclipseRotsAllAroundAndQuakes() throws Exception {
        try (Arena a = new Arena(-5500, -5000)) {
            ItemStack chain = a.hold(AosoItems.AIGORTHAL_CHAIN.get());
            CampDweller far = a.mob(0, 0, 12), behind = a.mob(0, 0, -6);

            chain.getItem().use(a.level, a.player, InteractionHand.MAIN_HAND);
            assertTrue(far.getHealth() < far.getMaxHealth());
            assertEquals(1, far.getEffect(AosoEffects.TIME_ROT).getAmplifier());
            // The dweller is at +12 z, so velocity below -1 on z means moving toward the wielder.
            assertTrue(far.getDeltaMovement().z < -1, "pulled toward the wielder");
            assertFalse(behind.hasEffect(AosoEffects.TIME_ROT), "the lash runs ahead only");

            a.player.setShiftKeyDown(true);
            chain.getItem().use(a.level, a.player, InteractionHand.MAIN_HAND);
            assertTrue(behind.hasEffect(AosoEffects.TIME_ROT));
            assertTrue(a.player.hasEffect(MobEffects.RESISTANCE));
            // The shockwave lands on a later tick, not during the use call.
            a.launcher.tick(8);
            assertTrue(behind.getHealth() < behind.getMaxHealth(), "the shockwave reaches it");
        }
    }
}
