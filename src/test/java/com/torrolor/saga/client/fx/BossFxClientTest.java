/*
 * Checks boss effects that server-side BossFx calls send to the client. Effects are kept in the
 * static BossFxClient.ACTIVE list and expire over ticks, keyed effects replace their predecessor
 * while unkeyed ones stack, and auras go to RoyalAura instead of the list. ACTIVE is cleared
 * before every test because it outlives each one.
 */
package com.torrolor.saga.client.fx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrolor.saga.fx.BossFx;

import host.Launcher;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Boss effects the server sends, as the client receives, keeps and draws them. */
class BossFxClientTest {

    private static Launcher launcher;
    private static ServerLevel level;

    @BeforeAll
    static void start() throws Exception {
        launcher = Launcher.running();
        // Effects are sent at the player's position in the overworld, which keeps them in the
        // player's reach.
        level = launcher.server.overworld();
    }

    @BeforeEach
    void clear() {
        BossFxClient.ACTIVE.clear();
    }

    @Test
    void anEffectInReachLivesOnTheClientForItsLifeThenGoes() {
        BossFx.impact(level, BossFx.FIRE, launcher.player.position(), 2F);
        // A fire impact of size 2 lives 28 ticks.
        assertEquals(28, BossFxClient.ACTIVE.get(0).fx().life());
        launcher.tick(29);
        // A frame is drawn before each check. After 29 ticks the effect is still kept, and after a
        // 30th it is gone.
        frame();
        assertEquals(1, BossFxClient.ACTIVE.size());
        launcher.tick(1);
        frame();
        assertTrue(BossFxClient.ACTIVE.isEmpty());
    }

    @Test
    void aKeyedEffectReplacesItsPredecessorWhileUnkeyedOnesStack() {
        Vec3 at = launcher.player.position();
        BossFx.thread(level, BossFx.SOUL, at, at.add(4, 0, 0), 1F, 8, 5);
        // Same key, size 2: it replaces the first thread, so index 0 has size 2. The two flares
        // stack, making 3 entries in all.
        BossFx.thread(level, BossFx.SOUL, at, at.add(4, 0, 0), 2F, 8, 5);
        BossFx.flare(level, BossFx.SOUL, at, 1F);
        BossFx.flare(level, BossFx.SOUL, at, 1F);

        assertEquals(3, BossFxClient.ACTIVE.size());
        assertEquals(2F, BossFxClient.ACTIVE.get(0).fx().size());
    }

    @Test
    void anAuraMarksItsEntityForTheRoyalAuraUntilTurnedOff() {
        int id = launcher.player.getId();
        BossFx.aura(level, launcher.player, BossFx.SOUL, 1F, 40);
        launcher.tick(1);
        // One tick after the aura arrives its strength is above zero, and it adds nothing to
        // ACTIVE.
        float on = RoyalAura.on(id);
        assertTrue(on > 0);
        assertTrue(BossFxClient.ACTIVE.isEmpty());

        BossFx.auraOff(launcher.player);
        launcher.tick(1);
        // Once the aura is turned off it fades: lower after one tick, and 0 after thirty more.
        assertTrue(RoyalAura.on(id) < on);
        launcher.tick(30);
        assertEquals(0F, RoyalAura.on(id));
    }

    /** One frame of the level, as the host draws it. */
    private static void frame() {
        // Posts the after-translucent stage with a LevelRenderer built from null and an identity
        // matrix.
        NeoForge.EVENT_BUS.post(new RenderLevelStageEvent.AfterTranslucentBlocks(new LevelRenderer(null), new Matrix4f()));
    }
}
