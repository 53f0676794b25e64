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
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;

import org.junit.jupiter.api.Test;

class BloodArmorItemTest {

    @Test
    void aFullSetLeechesFromDirectHitsAndRefusesBleeding() throws Exception {
        ServerLevel level = Launcher.running().server.overworld();
        ServerPlayer p = new ServerPlayer(level, new GameProfile(UUID.randomUUID(), "Blooded"));
        CampDweller foe = AosoEntities.CAMP_DWELLER.get().create(level, EntitySpawnReason.COMMAND);
        MobEffectInstance bleeding = new MobEffectInstance(AosoEffects.BLEEDING, 80, 0);
        p.setItemSlot(EquipmentSlot.HEAD, new ItemStack(AosoItems.BLOOD_HELMET.get()));
        p.setItemSlot(EquipmentSlot.CHEST, new ItemStack(AosoItems.BLOOD_CHESTPLATE.get()));
        p.setItemSlot(EquipmentSlot.LEGS, new ItemStack(AosoItems.BLOOD_LEGGINGS.get()));
        p.setHealth(10);
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(foe, level.damageSources().playerAttack(p), 20f));
        assertEquals(10f, p.getHealth(), "three pieces are no set");
        assertEquals(MobEffectEvent.Applicable.Result.DEFAULT,
                NeoForge.EVENT_BUS.post(new MobEffectEvent.Applicable(p, bleeding)).getResult());

        p.setItemSlot(EquipmentSlot.FEET, new ItemStack(AosoItems.BLOOD_BOOTS.get()));
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(foe, level.damageSources().playerAttack(p), 20f));
        assertEquals(13f, p.getHealth(), 1e-4, "15% of what was dealt");
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(foe, level.damageSources().thrown(foe, p), 20f));
        assertEquals(13f, p.getHealth(), 1e-4, "only direct hits leech");
        assertEquals(MobEffectEvent.Applicable.Result.DO_NOT_APPLY,
                NeoForge.EVENT_BUS.post(new MobEffectEvent.Applicable(p, bleeding)).getResult());
        assertEquals(MobEffectEvent.Applicable.Result.DEFAULT,
                NeoForge.EVENT_BUS.post(new MobEffectEvent.Applicable(p, new MobEffectInstance(MobEffects.POISON, 80, 0))).getResult());
    }
}
