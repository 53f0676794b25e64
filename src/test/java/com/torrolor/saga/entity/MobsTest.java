/*
 * Spawns mobs through the AosoBossTest helpers on the one server that Launcher.running() hands
 * out, then drives them by direct interaction, attacks or spray calls and by ticking the server,
 * and checks health, flags or removal. Each test uses its own far-off x coordinate so its mobs do
 * not meet another test's, and discards everything it spawned in a finally block because the world
 * is shared by all tests.
 */
package com.torrolor.saga.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrolor.saga.registry.AosoEntities;
import com.torrolor.saga.registry.AosoWorld;

import host.Launcher;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class MobsTest {


    @Test
    void aCampVictimIsFreedByABareHandAndRunsOff() throws Exception {
        Launcher l = Launcher.running();
        // The victim stands at z 9000 and the player two blocks south of it, close enough for
        // mobInteract.
        CampVictim victim = AosoBossTest.spawn(AosoEntities.CAMP_VICTIM.get(), -9600, 9000);
        ServerPlayer p = AosoBossTest.player(l.server.overworld(), "Freer", -9600.5, 64, 9002.5);
        try {
            // Holding a stick must not free the victim; only the empty hand a few lines down does.
            p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.STICK));
            victim.mobInteract(p, InteractionHand.MAIN_HAND);
            assertFalse(victim.isFreed());
            p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            victim.mobInteract(p, InteractionHand.MAIN_HAND);
            assertTrue(victim.isFreed());
            // The freed victim has to be gone within 242 ticks, so a longer run-off before
            // despawning would fail this check.
            l.tick(242);
            assertTrue(victim.isRemoved());
        } finally {
            p.discard();
            victim.discard();
        }
    }

    @Test
    void aCampDwellersBoneClubDealsOneMorePoint() throws Exception {
        ServerLevel level = Launcher.running().server.overworld();
        CampDweller dweller = AosoBossTest.spawn(AosoEntities.CAMP_DWELLER.get(), -9700, 9000);
        BloodWolf wolf = AosoBossTest.spawn(AosoEntities.BLOOD_WOLF.get(), -9700, 9002);
        try {
            float health = wolf.getHealth();
            dweller.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.BONE));
            // doHurtTarget must report a landed hit, and the wolf must lose exactly 5 health from
            // one blow with a bone held; the 1e-4 tolerance only absorbs float rounding.
            assertTrue(dweller.doHurtTarget(level, wolf));
            assertEquals(health - 5f, wolf.getHealth(), 1e-4);
        } finally {
            dweller.discard();
            wolf.discard();
        }
    }

    @Test
    void ravensFlockAroundAPlayerInTheWhisperSector() throws Exception {
        Launcher l = Launcher.running();
        ServerLevel whisper = l.server.getLevel(AosoWorld.WHISPER_SECTOR);
        // on a stone of their own above the bare ground, where the flock circles
        whisper.setBlock(new net.minecraft.core.BlockPos(600, 4, 600), net.minecraft.world.level.block.Blocks.STONE.defaultBlockState(), 2);
        ServerPlayer p = AosoBossTest.player(whisper, "Birdwatcher", 600.5, 5, 600.5);
        // The box reaches 96 blocks sideways and 72 up and down from the player, so ravens
        // circling wide are still counted.
        AABB around = p.getBoundingBox().inflate(96, 72, 96);
        try {
            // 600 ticks is thirty seconds at the standard twenty ticks per second, which gives the
            // flock time to gather.
            l.tick(600);
            List<Raven> flock = whisper.getEntitiesOfClass(Raven.class, around);
            assertTrue(flock.size() >= 3, "ravens " + flock.size());
        } finally {
            // Cleanup searches the box again, so ravens that arrived after the count are removed
            // as well.
            whisper.getEntitiesOfClass(Raven.class, around).forEach(Raven::discard);
            p.discard();
        }
    }

    @Test
    void aBloodClotBurnsWhatItStrikesSparesThalaghorsBroodAndAPoolBurnsOn() throws Exception {
        Launcher l = Launcher.running();
        ServerLevel level = l.server.overworld();
        BloodWolf wolf = AosoBossTest.spawn(AosoEntities.BLOOD_WOLF.get(), -9800, 9000);
        // The brood mutant stands on the same block as the wolf, so one clot lands on both and
        // only the wolf may take harm.
        BloodMutant brood = AosoBossTest.spawn(AosoEntities.BLOOD_MUTANT.get(), -9800, 9000);
        try {
            float health = wolf.getHealth(), broods = brood.getHealth();
            // The blob has no owner and starts a little above both mobs with a downward speed of
            // 0.2 per tick.
            BloodSpray.blob(level, null, new Vec3(-9799.5, 68, 9000.5), new Vec3(0, -0.2, 0));
            l.tick(12);
            assertEquals(health - 5f, wolf.getHealth(), 1e-4);
            assertTrue(wolf.isOnFire());
            assertEquals(broods, brood.getHealth());

            // Clearing the damage cooldown left by the blob lets the pool's first burn count
            // inside the next ten ticks.
            wolf.invulnerableTime = 0;
            BloodSpray.pool(level, null, wolf.position(), 1.4, 40);
            l.tick(10);
            // The pool must add exactly 2 more damage, bringing the total to 7 below the starting
            // health.
            assertEquals(health - 7f, wolf.getHealth(), 1e-4);
        } finally {
            wolf.discard();
            brood.discard();
        }
    }
}
