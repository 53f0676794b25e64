/*
 * Tests the Falkreth hammer's two charged releases. A release after five ticks of charge quakes
 * the ground: grounded mobs lose health that falls off with distance and are slowed, while a
 * floating mob and the wielder are spared. The hammer's eye then reads fully open and later half
 * open. A release after CHARGE ticks leaps the wielder, cancels fall damage, and condemns the foe
 * beside the landing. The condemned foe takes more from later blows, and the helper taken measures
 * each blow with the foe's invulnerability frames cleared first.
 */
package com.torrolor.saga.item.weapon;

import static org.junit.jupiter.api.Assertions.*;

import com.torrolor.saga.entity.CampDweller;
import com.torrolor.saga.registry.AosoEffects;
import com.torrolor.saga.registry.AosoItems;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;

import org.junit.jupiter.api.Test;

class FalkrethHammerItemTest {

    @Test
    void aTapOnTheGroundQuakesGroundedFoesByDistanceAndFlashesTheEye() throws Exception {
        try (Arena a = new Arena(-5600, -5000)) {
            ItemStack hammer = a.hold(AosoItems.FALKRETH_HAMMER.get());
            FalkrethHammerItem item = (FalkrethHammerItem) hammer.getItem();
            CampDweller near = a.mob(2, 0, 0), far = a.mob(-6, 0, 0), floating = a.mob(0, 3, 4);

            assertEquals(InteractionResult.CONSUME, item.use(a.level, a.player, InteractionHand.MAIN_HAND));
            // Five ticks of charge give the ground tap, not the leap, and the release reports
            // success.
            assertTrue(item.releaseUsing(hammer, a.level, a.player, item.getUseDuration(hammer, a.player) - 5));
            assertTrue(a.player.getCooldowns().isOnCooldown(hammer));
            // The eye value is 1 right after the tap, while its flash is on.
            assertEquals(1f, FalkrethHammerItem.eyeOpen(hammer, a.level, null));
            a.launcher.tick(12);
            // 12 at the centre falling to 6 at 8 blocks
            assertEquals(near.getMaxHealth() - 10.5f, near.getHealth(), 1e-3);
            // The falloff is linear: the near mob 2 blocks out loses 12 − 6 × 2/8 = 10.5, and the
            // far mob 6 blocks out loses 12 − 6 × 6/8 = 7.5.
            assertEquals(far.getMaxHealth() - 7.5f, far.getHealth(), 1e-3);
            assertTrue(near.hasEffect(MobEffects.SLOWNESS));
            // The mob placed three blocks up is off the ground, so the wave does not reach it.
            assertEquals(floating.getMaxHealth(), floating.getHealth(), "the wave runs along the ground");
            assertEquals(a.player.getMaxHealth(), a.player.getHealth(), "never the wielder");
            a.launcher.tick(17); // 7 ticks past the 22-tick flash
            // Twenty-nine ticks after the tap, 7 past the flash's end, the eye reads half open.
            assertEquals(0.5f, FalkrethHammerItem.eyeOpen(hammer, a.level, null), 1e-3);
        }
    }

    @Test
    void theVerdictLeapsLandsWithoutFallDamageAndCondemnsTheFoeBesideWhichThenTakesMore() throws Exception {
        try (Arena a = new Arena(-5700, -5000)) {
            ItemStack hammer = a.hold(AosoItems.FALKRETH_HAMMER.get());
            FalkrethHammerItem item = (FalkrethHammerItem) hammer.getItem();
            CampDweller foe = a.mob(1.5, 0, 0);
            // Raising the foe to 100 health keeps the leap and the later test blows from killing
            // it before the effect and the damage are checked.
            foe.getAttribute(Attributes.MAX_HEALTH).setBaseValue(100);
            foe.setHealth(100);
            a.player.setXRot(-90f); // straight up: the leap comes down where it rose

            item.use(a.level, a.player, InteractionHand.MAIN_HAND);
            // A release after exactly CHARGE ticks starts the leap.
            assertTrue(item.releaseUsing(hammer, a.level, a.player, item.getUseDuration(hammer, a.player) - FalkrethHammerItem.CHARGE));
            a.launcher.tick(3);
            // Three ticks later the player is more than two blocks above Arena.Y.
            assertTrue(a.player.getY() > Arena.Y + 2, "leaping");
            // While the player is airborne, a new use fails, so only one leap runs at a time.
            assertEquals(InteractionResult.FAIL, item.use(a.level, a.player, InteractionHand.MAIN_HAND), "one leap at a time");
            // A 7-block fall posted during the leap comes back with its distance zeroed, so
            // landing costs nothing.
            LivingFallEvent fall = NeoForge.EVENT_BUS.post(new LivingFallEvent(a.player, 7, 1f));
            assertEquals(0, fall.getDistance());
            // The loop ticks one at a time, up to 40 ticks, until the landing condemns the foe, so
            // the test does not rely on an exact landing tick.
            for (int i = 0; i < 40 && !foe.hasEffect(AosoEffects.CONDEMNED); i++) a.launcher.tick(1);

            assertTrue(foe.hasEffect(AosoEffects.CONDEMNED));
            // 16 and 1.5 a block fallen from about seven blocks up
            assertTrue(foe.getHealth() <= 100 - 16 - 1.5f * 5, "struck for " + (100 - foe.getHealth()));
            // Once the player has landed, the hammer can be charged again.
            assertEquals(InteractionResult.CONSUME, item.use(a.level, a.player, InteractionHand.MAIN_HAND));
            // Just after landing, a fall still has a damage multiplier of zero.
            assertEquals(0f, NeoForge.EVENT_BUS.post(new LivingFallEvent(a.player, 7, 1f)).getDamageMultiplier(),
                    "the landing does not hurt");

            // As the landing left it, the condemned foe loses 13 to a 10-point blow.
            assertEquals(13f, taken(foe, 10f), 1e-4);
            foe.addEffect(new MobEffectInstance(AosoEffects.CONDEMNED, 40, 1));
            // At amplifier 1, the same 10-point blow takes 16.
            assertEquals(16f, taken(foe, 10f), 1e-4);
            // Twelve more ticks end the leap's fall protection, and the multiplier returns to 1.
            a.launcher.tick(12);
            assertEquals(1f, NeoForge.EVENT_BUS.post(new LivingFallEvent(a.player, 7, 1f)).getDamageMultiplier(),
                    "falls hurt again once the leap is long over");
        }
    }

    /** What a blow takes from the foe, past the frames of the one before. */
    private static float taken(CampDweller foe, float blow) {
        // The damage is the health before the blow minus the health after it.
        float health = foe.getHealth();
        // Zeroing the invulnerable time lets this blow count in full even when it lands right
        // after the previous one.
        foe.setInvulnerableTime(0);
        // The generic source carries no attacker, so only the foe's own effects change the amount.
        foe.hurtServer((ServerLevel) foe.level(), foe.damageSources().generic(), blow);
        return health - foe.getHealth();
    }
}
