/*
 * Tests the priest staff. A full-charge rite with no mob near fails and costs no cooldown. A short
 * release casts threads that bind and slow the mobs ahead but not a mob behind, and striking a
 * bound foe heals the wielder while striking an unbound one does not. Over time the threads drain
 * health. A later full-charge rite hurts the bound foes, unbinds them, spares the unbound one, and
 * gives the wielder absorption at amplifier 1.
 */
package com.torrolor.saga.item.weapon;

import static org.junit.jupiter.api.Assertions.*;

import com.torrolor.saga.entity.CampDweller;
import com.torrolor.saga.registry.AosoEffects;
import com.torrolor.saga.registry.AosoItems;

import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

class PriestStaffItemTest {

    @Test
    void threadsTieTheFoesAheadFeedTheWielderAndTheChargedRiteEclipsesTheTiedOnes() throws Exception {
        try (Arena a = new Arena(-5900, -5000)) {
            ItemStack staff = a.hold(AosoItems.PRIEST_STAFF.get());
            PriestStaffItem item = (PriestStaffItem) staff.getItem();
            int hold = item.getUseDuration(staff, a.player);
            // With no mob yet in the arena, the rite has no target, so it returns false and leaves
            // the staff ready.
            assertFalse(item.releaseUsing(staff, a.level, a.player, hold - PriestStaffItem.CHARGE), "a rite with no one near");
            assertFalse(a.player.getCooldowns().isOnCooldown(staff));

            CampDweller first = a.mob(0, 0, 4), second = a.mob(1, 0, 7), behind = a.mob(0, 0, -4);
            // Five ticks of hold give the thread cast instead of the rite.
            assertTrue(item.releaseUsing(staff, a.level, a.player, hold - 5));
            assertTrue(first.hasEffect(AosoEffects.BOUND) && second.hasEffect(MobEffects.SLOWNESS));
            assertFalse(behind.hasEffect(AosoEffects.BOUND), "threads go ahead");
            // Right after the threads the staff is on cooldown, so even a full charge returns
            // false.
            assertFalse(item.releaseUsing(staff, a.level, a.player, hold - PriestStaffItem.CHARGE), "cooling down");

            a.player.setHealth(10);
            // Striking the unbound foe leaves the wielder's health at 10.
            item.hurtEnemy(staff, behind, a.player);
            assertEquals(10f, a.player.getHealth());
            item.hurtEnemy(staff, first, a.player);
            assertTrue(a.player.getHealth() > 10f, "striking a tied foe heals");
            // Sixty-one ticks let the thread drain the second mob, and the cooldown ends before
            // the next rite.
            a.launcher.tick(61);
            assertTrue(second.getHealth() < second.getMaxHealth(), "the thread drains");

            float before = second.getHealth();
            // The full-charge rite succeeds now because bound foes stand near and the staff is
            // ready.
            assertTrue(item.releaseUsing(staff, a.level, a.player, hold - PriestStaffItem.CHARGE));
            a.launcher.tick(34);
            // two offerings: 6 + 2 each
            assertTrue(before - second.getHealth() >= 10f - 1e-3, "eclipsed for " + (before - second.getHealth()));
            assertFalse(second.hasEffect(AosoEffects.BOUND), "the rite unties");
            assertEquals(behind.getMaxHealth(), behind.getHealth(), "only the tied are offered");
            assertEquals(1, a.player.getEffect(MobEffects.ABSORPTION).getAmplifier());
        }
    }
}
