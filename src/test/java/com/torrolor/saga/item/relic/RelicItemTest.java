/*
 * Uses three relics as a spawned fake player on a stone slab, facing +z. The chained ring fails
 * and takes no cooldown with nobody ahead of it. Once a still dweller stands six blocks ahead, it
 * succeeds, slows that dweller heavily and starts a cooldown. The seal gives the bearer resistance
 * II, and the Rotten's ring moves the bearer ten blocks along the look.
 */
package com.torrolor.saga.item.relic;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.authlib.GameProfile;
import com.torrolor.saga.entity.CampDweller;
import com.torrolor.saga.registry.AosoEntities;
import com.torrolor.saga.registry.AosoItems;

import host.Launcher;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class RelicItemTest {

    @Test
    void aRelicCoolsDownOnlyWhenItsPowerTakesEffect() throws Exception {
        ServerLevel level = Launcher.running().server.overworld();
        // Two layers of stone, so the bearer stands on y 101 with ground under the whole path.
        for (BlockPos p : BlockPos.betweenClosed(new BlockPos(-5990, 99, -5010), new BlockPos(-5970, 100, -4980)))
            level.setBlock(p, Blocks.STONE.defaultBlockState(), 3);
        ServerPlayer player = new ServerPlayer(level, new GameProfile(UUID.randomUUID(), "Bearer"));
        // Yaw 0 faces +z, toward the spot where the dweller appears later.
        player.snapTo(-5979.5, 101, -4999.5, 0f, 0f);
        level.addFreshEntity(player);
        CampDweller mob = AosoEntities.CAMP_DWELLER.get().create(level, EntitySpawnReason.COMMAND);
        mob.setNoAi(true);
        try {
            ItemStack chained = new ItemStack(AosoItems.RING_OF_THE_CHAINED_SMILE.get());
            assertEquals(InteractionResult.FAIL, chained.getItem().use(level, player, InteractionHand.MAIN_HAND), "no one to chain");
            assertFalse(player.getCooldowns().isOnCooldown(chained));

            // Six blocks ahead of the bearer, who stands at z -4999.5.
            mob.snapTo(-5979.5, 101, -4993.5, 0f, 0f);
            level.addFreshEntity(mob);
            assertEquals(InteractionResult.SUCCESS, chained.getItem().use(level, player, InteractionHand.MAIN_HAND));
            // Amplifier 3 is Slowness IV.
            assertEquals(3, mob.getEffect(MobEffects.SLOWNESS).getAmplifier());
            assertTrue(player.getCooldowns().isOnCooldown(chained));

            ItemStack armored = new ItemStack(AosoItems.ARMORED_SEAL.get());
            assertEquals(InteractionResult.SUCCESS, armored.getItem().use(level, player, InteractionHand.MAIN_HAND));
            assertEquals(1, player.getEffect(MobEffects.RESISTANCE).getAmplifier());
            assertTrue(player.getCooldowns().isOnCooldown(armored));

            // the Rotten's ring steps ten blocks along the look, onto open ground past the mob
            ItemStack rotten = new ItemStack(AosoItems.RING_OF_THE_ROTTEN.get());
            assertEquals(InteractionResult.SUCCESS, rotten.getItem().use(level, player, InteractionHand.MAIN_HAND));
            // Ten blocks on from z -4999.5 is -4989.5, which is block -4990; x -5979.5 floors to
            // block -5980.
            assertEquals(new BlockPos(-5980, 101, -4990), player.blockPosition());
        } finally {
            mob.discard();
            player.discard();
        }
    }
}
