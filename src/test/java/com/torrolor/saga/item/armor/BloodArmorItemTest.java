/*
 * Puts blood armour on an unspawned fake player and has a camp dweller take blows of 20 credited
 * to that player. With three pieces on there is no heal and bleeding still applies. With all four
 * pieces a direct hit heals 15% of the damage and bleeding is refused, while a thrown hit heals
 * nothing and poison still applies.
 */
package com.torrolor.saga.item.armor;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.authlib.GameProfile;
import com.torrolor.saga.entity.CampDweller;
import com.torrolor.saga.registry.AosoEffects;
import com.torrolor.saga.registry.AosoEntities;
import com.torrolor.saga.registry.AosoItems;

import host.Launcher;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

class BloodArmorItemTest {

    @Test
    void aFullSetLeechesFromDirectHitsAndRefusesBleeding() throws Exception {
        ServerLevel level = Launcher.running().server.overworld();
        ServerPlayer p = new ServerPlayer(level, new GameProfile(UUID.randomUUID(), "Blooded"));
        CampDweller foe = AosoEntities.CAMP_DWELLER.get().create(level, EntitySpawnReason.COMMAND);
        // 100 health lets the dweller survive three blows of 20, so each blow deals its full 20.
        foe.getAttribute(Attributes.MAX_HEALTH).setBaseValue(100);
        foe.setHealth(100);
        p.setItemSlot(EquipmentSlot.HEAD, new ItemStack(AosoItems.BLOOD_HELMET.get()));
        p.setItemSlot(EquipmentSlot.CHEST, new ItemStack(AosoItems.BLOOD_CHESTPLATE.get()));
        p.setItemSlot(EquipmentSlot.LEGS, new ItemStack(AosoItems.BLOOD_LEGGINGS.get()));
        p.setHealth(10);
        hit(foe, level.damageSources().playerAttack(p));
        assertEquals(10f, p.getHealth(), "three pieces are no set");
        // Bleeding still applies with three pieces; it is cleared so the full-set check starts
        // without it.
        assertTrue(p.addEffect(new MobEffectInstance(AosoEffects.BLEEDING, 80, 0)));
        p.removeAllEffects();

        p.setItemSlot(EquipmentSlot.FEET, new ItemStack(AosoItems.BLOOD_BOOTS.get()));
        hit(foe, level.damageSources().playerAttack(p));
        // 15% of 20 is 3, taking the player from 10 to 13.
        assertEquals(13f, p.getHealth(), 1e-4, "15% of what was dealt");
        // The dweller is the projectile here and the player only the thrower, so the hit is not
        // direct.
        hit(foe, level.damageSources().thrown(foe, p));
        assertEquals(13f, p.getHealth(), 1e-4, "only direct hits leech");
        assertFalse(p.addEffect(new MobEffectInstance(AosoEffects.BLEEDING, 80, 0)));
        assertTrue(p.addEffect(new MobEffectInstance(MobEffects.POISON, 80, 0)));
    }

    /** A blow of 20 on the foe, past the frames of the one before. */
    private static void hit(CampDweller foe, DamageSource source) {
        // Clears the hurt cooldown so every blow lands in full, even one right after another.
        foe.setInvulnerableTime(0);
        foe.hurtServer((ServerLevel) foe.level(), source, 20f);
    }
}
