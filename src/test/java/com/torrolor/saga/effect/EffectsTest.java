/*
 * Checks the mod's status effects on horses spawned far from the play area. The first test covers
 * damage over time from bleeding and time rot, the rot's slowdown and its removal, and that
 * condemned does no harm on its own. The second covers the armour and movement effects of exposed
 * and gripped. under() gives each horse its own spot and a 60-tick effect; the tests then tick the
 * shared launcher and discard their horses.
 */
package com.torrolor.saga.effect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrolor.saga.registry.AosoEffects;

import host.Launcher;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class EffectsTest {

    private static Launcher launcher;
    /**
     * Counts horses handed out across both tests, so each new one is placed 8 blocks further along
     * x.
     */
    private static int next;

    @BeforeAll
    static void start() throws Exception {
        launcher = Launcher.running();
    }

    /** A fresh horse of this test's own, far from the others', under the effect. */
    private static LivingEntity under(Holder<MobEffect> effect, int amplifier) {
        ServerLevel level = launcher.server.overworld();
        LivingEntity horse = EntityTypes.HORSE.create(level, EntitySpawnReason.LOAD);
        // The first horse stands at x 34000.5 and the third at 34016.5; the .5 centres each one on
        // a block.
        horse.snapTo(34000.5 + 8 * next++, 100, 34000.5, 0f, 0f);
        level.addFreshEntity(horse);
        // Every effect lasts 60 ticks, so the 70 ticks in the first test outlast it.
        horse.addEffect(new MobEffectInstance(effect, 60, amplifier));
        return horse;
    }

    @Test
    void bleedingAndTimeRotHurtMoreOftenAtHigherGradesUntilTheyWearOff() {
        LivingEntity bleeding = under(AosoEffects.BLEEDING, 0), bleedingHard = under(AosoEffects.BLEEDING, 2);
        LivingEntity rotting = under(AosoEffects.TIME_ROT, 0), rottingHard = under(AosoEffects.TIME_ROT, 3);
        LivingEntity condemned = under(AosoEffects.CONDEMNED, 0);
        float full = bleeding.getMaxHealth();
        double speed = rotting.getAttribute(Attributes.MOVEMENT_SPEED).getBaseValue();
        // Time rot at grade 0 cuts movement speed to 88 percent of base: a base of 0.2 would read
        // 0.176.
        assertEquals(speed * 0.88, rotting.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-6);
        launcher.tick(70);
        float lost = full - bleeding.getHealth(), lostHard = full - bleedingHard.getHealth();
        // Grade 0 bleeding must take at least 1 health over the effect, and grade 2 must take at
        // least 5 and more than grade 0.
        assertTrue(lost >= 1 && lostHard >= 5 && lostHard > lost, lost + " / " + lostHard);
        assertTrue(full - rottingHard.getHealth() > full - rotting.getHealth());
        // Condemned only shows; the hammer adds its damage.
        assertEquals(full, condemned.getHealth());
        // Worn off: the rot's slowness goes with it.
        assertEquals(speed, rotting.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-6);
        for (LivingEntity e : new LivingEntity[] {bleeding, bleedingHard, rotting, rottingHard, condemned}) e.discard();
        // the hurt is of the mod's own damage types, not the magic fallback
        ServerLevel level = launcher.server.overworld();
        // These are checked on the level directly, apart from the horses above.
        assertTrue(EffectDamage.of(level, BleedingEffect.DAMAGE).is(BleedingEffect.DAMAGE));
        assertTrue(EffectDamage.of(level, TimeRotEffect.DAMAGE).is(TimeRotEffect.DAMAGE));
    }

    @Test
    void exposedStripsArmourAndGrippedHoldsFast() {
        LivingEntity exposed = under(AosoEffects.EXPOSED, 0), gripped = under(AosoEffects.GRIPPED, 0);
        exposed.getAttribute(Attributes.ARMOR).setBaseValue(12);
        // The armour base is set to 12, yet the value reads 0 while the effect is on.
        assertEquals(0, exposed.getAttributeValue(Attributes.ARMOR), 1e-9);
        // Gripped leaves both movement speed and jump strength at 0.
        assertEquals(0, gripped.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-9);
        assertEquals(0, gripped.getAttributeValue(Attributes.JUMP_STRENGTH), 1e-9);
        exposed.discard();
        gripped.discard();
    }
}
