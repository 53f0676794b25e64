/*
 * Checks the abyssal set against fire by posting player post-tick events by hand for a player that
 * is never added to the level. With three pieces worn the fire stays. Once boots make four, a
 * single tick puts the fire out and leaves fire resistance on the player.
 */
package com.torrolor.saga.abyss;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.authlib.GameProfile;

import host.Launcher;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.junit.jupiter.api.Test;

class AbyssalArmorItemTest {

    @Test
    void fireDoesNotTouchAFullSet() throws Exception {
        ServerPlayer p = new ServerPlayer(Launcher.running().server.overworld(), new GameProfile(UUID.randomUUID(), "Abyssal"));
        p.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Abyss.HELMET.get()));
        p.setItemSlot(EquipmentSlot.CHEST, new ItemStack(Abyss.CHESTPLATE.get()));
        p.setItemSlot(EquipmentSlot.LEGS, new ItemStack(Abyss.LEGGINGS.get()));
        p.igniteForSeconds(5);
        // Posting the event runs its listeners without ticking the player, so the burn set by
        // igniteForSeconds is still running at the next check.
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(p));
        assertTrue(p.isOnFire(), "three pieces are no set");

        // The player is still burning from the earlier ignite, so this second post is what has to
        // clear it.
        p.setItemSlot(EquipmentSlot.FEET, new ItemStack(Abyss.BOOTS.get()));
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(p));
        assertFalse(p.isOnFire());
        assertTrue(p.hasEffect(MobEffects.FIRE_RESISTANCE));
    }
}
