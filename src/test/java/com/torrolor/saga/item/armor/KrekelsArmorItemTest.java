/*
 * Runs the armour's per-tick handler on an unspawned fake player by posting PlayerTickEvent.Post
 * by hand, without ticking the server. Three pieces give nothing, while four give haste plus 600
 * ticks of absorption, 30 seconds at 20 ticks a second. Removing absorption and ticking again does
 * not bring it back, which shows the ward is on its own wait.
 */
package com.torrolor.saga.item.armor;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.authlib.GameProfile;
import com.torrolor.saga.registry.AosoItems;

import host.Launcher;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.junit.jupiter.api.Test;

class KrekelsArmorItemTest {

    @Test
    void aFullSetKeepsHasteOnAndWardsOnceInThirtySeconds() throws Exception {
        ServerPlayer p = new ServerPlayer(Launcher.running().server.overworld(), new GameProfile(UUID.randomUUID(), "Krekel"));
        p.setItemSlot(EquipmentSlot.HEAD, new ItemStack(AosoItems.KREKELS_HELMET.get()));
        p.setItemSlot(EquipmentSlot.CHEST, new ItemStack(AosoItems.KREKELS_CHESTPLATE.get()));
        p.setItemSlot(EquipmentSlot.LEGS, new ItemStack(AosoItems.KREKELS_LEGGINGS.get()));
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(p));
        assertFalse(p.hasEffect(MobEffects.HASTE), "three pieces are no set");

        p.setItemSlot(EquipmentSlot.FEET, new ItemStack(AosoItems.KREKELS_BOOTS.get()));
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(p));
        assertTrue(p.hasEffect(MobEffects.HASTE));
        assertEquals(600, p.getEffect(MobEffects.ABSORPTION).getDuration());

        p.removeEffect(MobEffects.ABSORPTION);
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(p));
        assertFalse(p.hasEffect(MobEffects.ABSORPTION), "the ward waits out its thirty seconds");
    }
}
