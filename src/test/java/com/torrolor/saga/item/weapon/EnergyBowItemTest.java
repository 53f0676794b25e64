/*
 * Tests the energy bow's charged draw. A release after a short hold looses no arrow. A release
 * after a hold of exactly OVERCHARGE ticks fires a lance arrow, puts the bow on cooldown, and
 * hurts a mob eight blocks ahead within four ticks.
 */
package com.torrolor.saga.item.weapon;

import static org.junit.jupiter.api.Assertions.*;

import com.torrolor.saga.entity.CampDweller;
import com.torrolor.saga.entity.EnergyArrow;
import com.torrolor.saga.registry.AosoItems;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

class EnergyBowItemTest {

    @Test
    void aDrawHeldToOverchargeLoosesALanceThatStrikesAndCoolsTheBowWhileATwitchLoosesNothing() throws Exception {
        try (Arena a = new Arena(-5100, -5000)) {
            ItemStack bow = a.hold(AosoItems.ENERGY_BOW.get());
            EnergyBowItem item = (EnergyBowItem) bow.getItem();
            // releaseUsing is given the ticks left of this use duration, so passing hold minus n
            // stands for a draw held n ticks.
            int hold = item.getUseDuration(bow, a.player);
            CampDweller mob = a.mob(0, 0, 8);
            float health = mob.getHealth();

            assertEquals(InteractionResult.CONSUME, item.use(a.level, a.player, InteractionHand.MAIN_HAND));
            assertTrue(a.player.isUsingItem());
            // A draw held only 2 ticks stays under 0.1 power, so releaseUsing returns false and no
            // arrow appears.
            assertFalse(item.releaseUsing(bow, a.level, a.player, hold - 2), "under 0.1 power");
            assertTrue(a.near(EnergyArrow.class).isEmpty());

            // Held OVERCHARGE ticks, the draw reaches the overcharged shot, which the next checks
            // show is a lance.
            assertTrue(item.releaseUsing(bow, a.level, a.player, hold - EnergyBowItem.OVERCHARGE));
            EnergyArrow arrow = a.near(EnergyArrow.class).get(0);
            assertTrue(arrow.isLance());
            assertTrue(a.player.getCooldowns().isOnCooldown(bow));
            // Four ticks give the lance time to reach the mob set eight blocks ahead.
            a.launcher.tick(4);
            assertTrue(mob.getHealth() < health, "the lance strikes the mob ahead");
            // The arrow is removed so it does not stay in the level after the test.
            arrow.discard();
        }
    }
}
