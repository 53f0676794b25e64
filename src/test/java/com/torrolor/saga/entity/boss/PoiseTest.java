/*
 * Exercises the Poise posture system on a ChainedSmile boss: late shield guards, timed parries,
 * breaks, staggers, damage multipliers, and how the boss animation mixer reacts to each state.
 * Each test builds its own stone floor and boss at a separate x so bosses cannot interfere with
 * one another. Blows are made as real damage against a shield-holding player through the block
 * helper, or by calling Poise methods directly.
 */
package com.torrolor.saga.entity.boss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.torrolor.saga.anim.AnimSet;
import com.torrolor.saga.entity.ChainedSmile;
import com.torrolor.saga.registry.AosoEntities;

import host.Launcher;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class PoiseTest {

    /**
     * Lays a 25 by 25 stone floor at y 63 around (x, -8000) and spawns the boss at its centre.
     * Callers pass different x values so arenas do not overlap.
     */
    private static ChainedSmile boss(ServerLevel level, int x) {
        for (BlockPos f : BlockPos.betweenClosed(new BlockPos(x - 12, 63, -8012), new BlockPos(x + 12, 63, -7988)))
            level.setBlock(f, Blocks.STONE.defaultBlockState(), 2);
        ChainedSmile boss = AosoEntities.CHAINED_SMILE.get().create(level, EntitySpawnReason.COMMAND);
        boss.snapTo(x + 0.5, 64, -8000 + 0.5, 0f, 0f);
        level.addFreshEntity(boss);
        return boss;
    }

    @Test
    void aShieldRaisedInTimeParriesTheBossUntilItBreaksAndALateOneOnlyGuards() throws Exception {
        Launcher l = Launcher.running();
        ServerLevel level = l.server.overworld();
        ChainedSmile boss = boss(level, -8000);
        // The player is built directly and added to the level, not made through a shared helper.
        ServerPlayer p = new ServerPlayer(level, new GameProfile(UUID.randomUUID(), "Parrier"));
        p.snapTo(-8000.5, 64, -7996.5, 180f, 0f); // facing the boss
        // out of the fight, so the boss's own moves leave its poise alone
        p.setGameMode(net.minecraft.world.level.GameType.CREATIVE);
        level.addFreshEntity(p);
        try {
            Poise poise = boss.poise();
            // The same mob-attack source from the boss is used for every blow in this test.
            DamageSource blow = level.damageSources().mobAttack(boss);
            p.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.SHIELD));
            p.startUsingItem(InteractionHand.OFF_HAND);
            // Seven ticks of raising before any blow makes the shield a late guard, not a parry.
            l.tick(7);
            // held up too long: a guard only, which never breaks
            for (int i = 0; i < 20; i++) block(p, blow);
            // Twenty guards stop posture at 0.95, so it cannot reach 1 and break, and the boss is
            // not left busy.
            assertEquals(0.95f, poise.posture(), 1e-6);
            assertFalse(poise.busy());

            // a danger glint goes through the shield
            poise.glint(boss.position(), true, 10);
            // While the danger glint is active, the blow gets through the raised shield.
            assertFalse(block(p, blow));
            // Waits out the glint's ten ticks, then raises the shield again so the next blow falls
            // two ticks into the raise.
            l.tick(10);
            p.stopUsingItem();
            p.startUsingItem(InteractionHand.OFF_HAND);
            l.tick(2);
            // This timely block is a parry, and it pushes the boss from 0.95 into a break.
            assertTrue(block(p, blow));
            assertTrue(poise.broken());
            // While broken, a 10-point player hit is scaled by cfg.brokenHarm.
            assertEquals(poise.cfg.brokenHarm * 10f, poise.harm(level.damageSources().playerAttack(p), 10f), 1e-4);
            // a guard does not wear a broken boss further, and the break ends with posture spent
            block(p, blow);
            // After brokenTicks the boss is idle again with posture back at 0.
            l.tick(poise.cfg.brokenTicks);
            assertFalse(poise.busy());
            assertEquals(0f, poise.posture());
        } finally {
            p.discard();
            boss.discard();
        }
    }

    @Test
    void aStaggeredBossTakesMoreAndHitsAloneNeverBreakIt() throws Exception {
        ServerLevel level = Launcher.running().server.overworld();
        ChainedSmile boss = boss(level, -8100);
        try {
            Poise poise = boss.poise();
            // A parry with a null source still staggers the boss.
            poise.parried(null);
            assertEquals(Poise.STAGGER, poise.kind());
            // Staggered, 10 points of generic damage arrive as 12, a factor of 1.2.
            assertEquals(12f, poise.harm(level.damageSources().generic(), 10f), 1e-4);
            // Forty hits of 500 each push posture only to 0.9, which shows plain hits are capped
            // below a break.
            for (int i = 0; i < 40; i++) poise.hurt(level.damageSources().mobAttack(boss), 500f);
            assertEquals(0.9f, poise.posture(), 1e-6);
            assertFalse(poise.broken());
        } finally {
            boss.discard();
        }
    }

    @Test
    void aHitKeepsThePostureGuardsBuiltAboveTheHitsCap() throws Exception {
        ServerLevel level = Launcher.running().server.overworld();
        ChainedSmile boss = boss(level, -8300);
        try {
            Poise poise = boss.poise();
            // Twenty guards build posture to 0.95, above the 0.9 cap for plain hits; the hit after
            // them must not lower it.
            for (int i = 0; i < 20; i++) poise.guarded(null);
            poise.hurt(level.damageSources().mobAttack(boss), 5f);
            assertEquals(0.95f, poise.posture(), 1e-6);
        } finally {
            boss.discard();
        }
    }

    @Test
    void theReactionClipFallsBackAndFadesOverItsLength() throws Exception {
        ServerLevel level = Launcher.running().server.overworld();
        ChainedSmile boss = boss(level, -8200);
        try {
            String[] ch = {"body.rx"};
            // Both sets have a single body.rx channel and a pose with 30 degrees on it. Only
            // reelOnly has a "reel" clip; "none" has only an idle clip.
            AnimSet reelOnly = AnimSet.parse("reel", ch, "pose bow: body.rx 30\nclip reel 1\n  0 bow\n  1 bow\n", 0);
            AnimSet none = AnimSet.parse("none", ch, "pose bow: body.rx 30\nclip idle 1\n  0 bow\n", 0);
            float[] pose = new float[1], scratch = new float[1];
            // Before any reaction the mix weight is 0.
            assertEquals(0f, BossAnim.mix(boss, reelOnly, pose, scratch, 0f));

            boss.poise().parried(null);
            // the stagger snaps in within 0.07 s and plays "reel" in place of a missing "stagger"
            assertEquals(0f, BossAnim.mix(boss, none, pose, scratch, 1f));
            // By time 2 the stagger has fully faded in on the "reel" clip, and the pose holds 30
            // degrees in radians.
            assertEquals(1f, BossAnim.mix(boss, reelOnly, pose, scratch, 2f));
            assertEquals(Math.toRadians(30), pose[0], 1e-5);
            // rage has no stand-in clip
            boss.poise().awaken(40);
            // After awaken(40), a missing rage clip is not replaced by "reel", so the weight falls
            // back to 0.
            assertEquals(0f, BossAnim.mix(boss, reelOnly, pose, scratch, 2f));
        } finally {
            boss.discard();
        }
    }

    /** Whether the raised shield took the whole blow. */
    private static boolean block(ServerPlayer p, DamageSource blow) {
        float health = p.getHealth();
        p.hurtServer(p.level(), blow, 1f);
        return p.getHealth() == health;
    }
}
