/*
 * Checks that a camp dweller's thrown stone passes through an ally in its path and deals
 * CampStone.DAMAGE to the player behind it. put() hangs each entity without gravity at x -6300.5,
 * y 200, so all three lie on one line along z: the thrower at -5000.5, the ally four blocks on,
 * and the target four blocks beyond that.
 */
package com.torrolor.saga.entity;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.authlib.GameProfile;
import com.torrolor.saga.registry.AosoEntities;

import host.Launcher;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class CampStoneTest {

    private static <T extends Entity> T put(ServerLevel level, T e, double z) {
        // No gravity keeps all three at one height, so the stone's path crosses the ally and
        // nobody falls out of line.
        e.setNoGravity(true);
        e.snapTo(-6300.5, 200, z, 0f, 0f);
        level.addFreshEntity(e);
        return e;
    }

    @Test
    void aDwellersStoneFliesPastItsAllyAndHurtsThePlayerItIsThrownAt() throws Exception {
        Launcher launcher = Launcher.running();
        ServerLevel level = launcher.server.overworld();
        CampDweller thrower = put(level, AosoEntities.CAMP_DWELLER.get().create(level, EntitySpawnReason.COMMAND), -5000.5);
        CampDweller ally = put(level, AosoEntities.CAMP_DWELLER.get().create(level, EntitySpawnReason.COMMAND), -4996.5);
        ServerPlayer target = put(level, new ServerPlayer(level, new GameProfile(UUID.randomUUID(), "Stoned")), -4992.5);
        // With AI off, neither dweller moves out of the line or joins the fight.
        thrower.setNoAi(true);
        ally.setNoAi(true);
        try {
            // thrown as the dweller's pack fight throws it, without the spread
            CampStone stone = new CampStone(level, thrower, new ItemStack(Items.COBBLESTONE));
            Vec3 aim = target.getEyePosition().subtract(stone.position());
            // Aimed at the target's eyes with an upward lift of 0.12 per block of horizontal
            // distance, about 0.96 over the 8 blocks here, at speed 1.1 with no spread.
            stone.shoot(aim.x, aim.y + aim.horizontalDistance() * 0.12, aim.z, 1.1F, 0F);
            level.addFreshEntity(stone);
            // Twelve ticks give the stone time to cover the eight blocks.
            launcher.tick(12);

            assertEquals(ally.getMaxHealth(), ally.getHealth(), "allies are flown past");
            // The target's health drops by exactly DAMAGE, within 1e-4.
            assertEquals(target.getMaxHealth() - CampStone.DAMAGE, target.getHealth(), 1e-4);
            assertTrue(stone.isRemoved(), "it breaks on what it hits");
        } finally {
            // The stone is not in this list; the check above shows it has already been removed.
            for (Entity e : new Entity[] {thrower, ally, target}) e.discard();
        }
    }
}
