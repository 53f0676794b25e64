/*
 * Tests boss behaviour with mobs placed on stone floors around (-9000, 9000) in the launcher's
 * overworld. spawn() lays a 33 by 33 floor at y 63 and adds the mob above it, and player() adds a
 * new server player at a point; ArashTest reuses spawn. The tests follow Thalaghor's awakening at
 * half health through a save and load, his delayed removal after death along with a nearby blood
 * mutant's death, and Aigorthal targeting and remembering a player who appears near him. Each test
 * discards what it spawned in a finally block, so later tests start clear.
 */
package com.torrolor.saga.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.torrolor.saga.combat.BossMemory;
import com.torrolor.saga.entity.boss.Poise;
import com.torrolor.saga.registry.AosoEntities;

import host.Launcher;

import net.minecraft.core.BlockPos;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;

import org.junit.jupiter.api.Test;

class AosoBossTest {

    /** A mob of the type on a floor of its own, far out in the overworld. */
    static <T extends Mob> T spawn(EntityType<T> type, int x, int z) throws Exception {
        ServerLevel level = Launcher.running().server.overworld();
        // Only air is replaced, so overlapping floors leave earlier blocks alone; flag 2 sends the
        // change to clients without neighbour updates.
        for (BlockPos f : BlockPos.betweenClosed(new BlockPos(x - 16, 63, z - 16), new BlockPos(x + 16, 63, z + 16)))
            if (level.getBlockState(f).isAir()) level.setBlock(f, Blocks.STONE.defaultBlockState(), 2);
        T mob = type.create(level, EntitySpawnReason.COMMAND);
        // Centred on the block at y 64, one above the floor.
        mob.snapTo(x + 0.5, 64, z + 0.5, 0f, 0f);
        level.addFreshEntity(mob);
        return mob;
    }

    static ServerPlayer player(ServerLevel level, String name, double x, double y, double z) {
        // Each player gets a random UUID, so two players with the same name stay distinct.
        ServerPlayer p = new ServerPlayer(level, new GameProfile(UUID.randomUUID(), name));
        p.snapTo(x, y, z, 0f, 0f);
        level.addFreshEntity(p);
        return p;
    }

    @Test
    void aBossAwakensOnceAtHalfHealthRefusingBlowsMeanwhileAndLoadsAwake() throws Exception {
        Launcher l = Launcher.running();
        ServerLevel level = l.server.overworld();
        // The tests use x values 100 apart, so their floors, which reach only 16 blocks out, do
        // not overlap.
        Thalaghor boss = spawn(AosoEntities.THALAGHOR.get(), -9000, 9000);
        try {
            // One tick lets the freshly added boss update once before the blow.
            l.tick(1);
            float half = boss.getMaxHealth() * 0.5f;
            // A blow far larger than his health stops at half: health reads exactly maxHealth *
            // 0.5, which would be 150 for a maximum of 300.
            boss.hurtServer(level, level.damageSources().generic(), 10_000f);
            assertEquals(half, boss.getHealth());
            assertTrue(boss.awakening());
            assertEquals(Poise.ENRAGE, boss.poise().kind());
            // While he is awakening, a further hit is refused and hurtServer returns false.
            assertFalse(boss.hurtServer(level, level.damageSources().generic(), 100f));

            double speed = boss.getAttribute(Attributes.MOVEMENT_SPEED).getBaseValue();
            // After 90 ticks the awakening has finished and speed is 1.35 times base, so 0.3 would
            // become 0.405.
            l.tick(90);
            assertTrue(boss.awake());
            assertEquals(speed * 1.35, boss.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-9);
            // the waking healed him part of the way back
            assertTrue(boss.getHealth() > half);

            // Saving and then loading into a new Thalaghor checks that the awake state, the
            // enraged poise and the speed boost all come back from the stored data.
            TagValueOutput out = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, level.registryAccess());
            boss.saveWithoutId(out);
            Thalaghor loaded = AosoEntities.THALAGHOR.get().create(level, EntitySpawnReason.LOAD);
            loaded.load(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), out.buildResult()));
            assertTrue(loaded.awake());
            assertTrue(loaded.poise().enraged());
            assertEquals(speed * 1.35, loaded.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-9);
        } finally {
            boss.discard();
        }
    }

    @Test
    void aSlainBossPlaysItsDeathOutBeforeItGoesAndItsBroodDiesWithIt() throws Exception {
        Launcher l = Launcher.running();
        ServerLevel level = l.server.overworld();
        Thalaghor boss = spawn(AosoEntities.THALAGHOR.get(), -9100, 9000);
        // Placed six blocks along x from the boss.
        BloodMutant brood = spawn(AosoEntities.BLOOD_MUTANT.get(), -9094, 9000);
        try {
            // Killing the boss kills the mutant at once, before any tick.
            boss.kill(level);
            assertFalse(brood.isAlive());
            // Two ticks short of DEATH_TICKS he is still in the level, so removal comes in the
            // last two ticks of that span.
            l.tick(Thalaghor.DEATH_TICKS - 2);
            assertFalse(boss.isRemoved());
            l.tick(2);
            assertTrue(boss.isRemoved());
        } finally {
            // discard is still called after removal, so a failed check leaves nothing behind.
            boss.discard();
            brood.discard();
        }
    }

    @Test
    void aigorthalTakesThePlayerHeArrivesOverAsHisTargetAndRemembersMeetingHim() throws Exception {
        Launcher l = Launcher.running();
        ServerLevel level = l.server.overworld();
        Aigorthal boss = spawn(AosoEntities.AIGORTHAL.get(), -9200, 9000);
        // The player stands ten blocks from the boss along z.
        ServerPlayer p = player(level, "Prey", -9199.5, 64, 9010.5);
        try {
            // Within 10 ticks the boss takes the player as its target, and BossMemory records one
            // meeting under the aigorthal key.
            l.tick(10);
            assertEquals(p, boss.getTarget());
            assertEquals(1, BossMemory.get(p, "aigorthal").met());
        } finally {
            boss.discard();
            p.discard();
        }
    }
}
