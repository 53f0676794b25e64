/*
 * Tests the lords' gear worn or held by the shared survival player on a floor at (9000, 9000) in
 * the overworld: the forge gauntlet throws a molten glob and goes on cooldown, the Eye of Hades
 * hurts and slows what it looks at once warmed up, the Helm of Darkness hides a crouching wearer,
 * the horned mask puts out fire, and the lords take only part of ordinary damage but all of the
 * void. The player is placed before each test, and afterwards entities in the test box are
 * discarded and gear, crouch and effects are cleared.
 */
package com.torrolor.saga.underworld.lords;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrolor.saga.underworld.life.Legionnaire;
import com.torrolor.saga.underworld.life.UnderworldLife;
import com.torrolor.saga.underworld.Ground;

import host.Launcher;


import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class LordsGearTest {
    private static Launcher launcher;
    private static ServerPlayer player;
    private static ServerLevel level;

    @BeforeAll
    static void start() throws Exception {
        launcher = Launcher.running();
        player = launcher.player;
        level = launcher.server.overworld();
    }

    /** The survival player on a floor of this test's own, looking south. */
    @BeforeEach
    void stand() {
        Ground.stand(player, level, 9000.5, 64, 9000.5);
    }

    @AfterEach
    void leave() {
        // The box covers the floor and the stretch south where the target stands and globs fly;
        // the player is excluded.
        level.getEntities(player, new AABB(8990, 50, 8990, 9010, 80, 9030)).forEach(e -> e.discard());
        player.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
        player.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
        player.setShiftKeyDown(false);
        player.removeAllEffects();
        Ground.spawn(player);
    }

    @Test
    void theGauntletHurlsAGlobAndRests() {
        ItemStack gauntlet = new ItemStack(UnderworldLords.FORGE_GAUNTLET.get());
        player.setItemSlot(EquipmentSlot.MAINHAND, gauntlet);
        // The item's use is called directly, with no click from a client.
        gauntlet.getItem().use(level, player, InteractionHand.MAIN_HAND);
        assertEquals(1, level.getEntitiesOfClass(MoltenGlob.class, player.getBoundingBox().inflate(3)).size());
        // The cooldown is looked up through the gauntlet stack itself.
        assertTrue(player.getCooldowns().isOnCooldown(gauntlet));
    }

    @Test
    void theEyeBurnsWhatItLooksAtOnceWarmedUp() {
        Legionnaire target = UnderworldLife.LEGIONNAIRE.get().create(level, EntitySpawnReason.EVENT);
        // Three blocks south, in front of the player, who faces south.
        target.snapTo(9000.5, 64, 9003.5, 0f, 0f);
        level.addFreshEntity(target);
        ItemStack eye = new ItemStack(UnderworldLords.EYE_OF_HADES.get());
        player.setItemSlot(EquipmentSlot.MAINHAND, eye);
        eye.getItem().use(level, player, InteractionHand.MAIN_HAND);
        assertTrue(player.isUsingItem());
        float full = target.getHealth();
        // onUseTick gets the ticks left in the use: at MAX_USE - 4 nothing burns, and at MAX_USE -
        // 8 one burn takes 7 health and adds slowness.
        eye.getItem().onUseTick(level, player, eye, EyeOfHadesItem.MAX_USE - 4); // still warming up
        assertEquals(full, target.getHealth());
        eye.getItem().onUseTick(level, player, eye, EyeOfHadesItem.MAX_USE - 8);
        assertEquals(full - 7f, target.getHealth());
        assertTrue(target.hasEffect(MobEffects.SLOWNESS));
    }

    @Test
    void theHelmHidesACrouchingWearerAndTheMaskQuenchesFire() {
        player.setItemSlot(EquipmentSlot.HEAD, new ItemStack(UnderworldLords.HELM_OF_DARKNESS.get()));
        player.setShiftKeyDown(true);
        // 20 ticks let the worn helm apply its effects while crouching.
        launcher.tick(20);
        assertTrue(player.hasEffect(MobEffects.NIGHT_VISION));
        assertTrue(player.hasEffect(MobEffects.INVISIBILITY));

        player.removeAllEffects();
        player.setItemSlot(EquipmentSlot.HEAD, new ItemStack(UnderworldLords.HORNED_MASK.get()));
        player.igniteForSeconds(5);
        launcher.tick(20);
        // The mask puts out the 5-second fire within 20 ticks and gives fire resistance, but no
        // invisibility like the helm.
        assertFalse(player.isOnFire());
        assertTrue(player.hasEffect(MobEffects.FIRE_RESISTANCE));
        assertFalse(player.hasEffect(MobEffects.INVISIBILITY));
    }

    @Test
    void theLordsTakeTheirShareOfDamageButAllOfTheVoid() {
        LivingEntity hefastos = UnderworldLords.HEFASTOS.get().create(level, EntitySpawnReason.EVENT);
        hefastos.hurtServer(level, hefastos.damageSources().generic(), 24f);
        // 24 damage leaves Hefastos 4.8 down, so he takes a fifth of a blow.
        assertEquals(hefastos.getMaxHealth() - 4.8f, hefastos.getHealth(), 1e-3);
        // the void is never scaled down: Hades, whose share of a blow is a twelfth, takes all of it
        LivingEntity hades = UnderworldLords.HADES.get().create(level, EntitySpawnReason.EVENT);
        // genericKill is the kind of damage the comment above calls the void.
        hades.hurtServer(level, hades.damageSources().genericKill(), 24f);
        assertEquals(hades.getMaxHealth() - 24f, hades.getHealth(), 1e-3);
    }
}
