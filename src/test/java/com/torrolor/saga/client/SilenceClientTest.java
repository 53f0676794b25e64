/*
 * Adds the silenced effect to the server player at a given stage and ticks once so the client
 * learns of it. It then probes which sounds play, whether a post shader is set and how the fog
 * changes. Stage 0 mutes music. Stage 1 also mutes hostile sounds other than the whisperer's
 * heartbeat. Stage 2 mutes the heartbeat too, keeps the strike, applies the silence post effect
 * and pulls the fog in. After each test the effect is removed and a tick passes.
 */
package com.torrolor.saga.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.client.compat.Post;
import com.torrolor.saga.client.fx.LoopSounds;
import com.torrolor.saga.registry.AosoEffects;
import com.torrolor.saga.registry.AosoSounds;

import host.Launcher;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.level.material.FogType;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SilenceClientTest {

    private static Launcher launcher;

    @BeforeAll
    static void start() throws Exception {
        launcher = Launcher.running();
    }

    @AfterEach
    void unsilence() {
        launcher.player.removeEffect(AosoEffects.SILENCED);
        launcher.tick(1);
    }

    /** The server's player silenced at the stage; the client's player hears of it. */
    private static void silence(int stage) {
        // Removing first keeps the new instance from being combined with one already on the
        // player.
        launcher.player.removeEffect(AosoEffects.SILENCED);
        launcher.player.addEffect(new MobEffectInstance(AosoEffects.SILENCED, 600, stage));
        launcher.tick(1);
    }

    /** Whether the sound still plays once the client's listeners have heard of it. */
    private static boolean heard(SoundEvent sound, SoundSource source) {
        var sounds = Minecraft.getInstance().getSoundManager();
        int before = sounds.played().size();
        sounds.play(new SimpleSoundInstance(sound, source, 1F, 1F, RandomSource.create(), 0, 64, 0));
        // A muted sound never reaches the played list, so the count stays the same.
        return sounds.played().size() > before;
    }

    private static float[] fog() {
        // Posted with near 10 and far 256, the untouched values.
        var fog = NeoForge.EVENT_BUS.post(new ViewportEvent.RenderFog(new Camera(), 0F, FogType.NONE, 10F, 256F));
        return new float[] {fog.getNearPlaneDistance(), fog.getFarPlaneDistance()};
    }

    @Test
    void eachStageMutesMoreAndTheGreyComesFromStageTwo() {
        silence(0);
        assertFalse(heard(SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.MUSIC));
        assertTrue(heard(SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.HOSTILE));
        assertTrue(heard(AosoSounds.SILENT_WHISPERER_HEARTBEAT.get(), SoundSource.HOSTILE));
        assertNull(Post.current());
        // At stage 0 the far plane stays at 256.
        assertEquals(256F, fog()[1]);

        silence(1);
        assertFalse(heard(SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.HOSTILE));
        assertTrue(heard(AosoSounds.SILENT_WHISPERER_HEARTBEAT.get(), SoundSource.HOSTILE));
        // Stage 1 pulls the far plane in to 40.
        assertEquals(40F, fog()[1]);

        silence(2);
        assertFalse(heard(AosoSounds.SILENT_WHISPERER_HEARTBEAT.get(), SoundSource.HOSTILE));
        assertTrue(heard(AosoSounds.SILENT_WHISPERER_STRIKE.get(), SoundSource.HOSTILE));
        assertEquals(Aoso.id("silence"), Post.current());
        float[] near = fog();
        // Stage 2 sets the near plane to 0 and the far plane to 22.
        assertEquals(0F, near[0]);
        assertEquals(22F, near[1]);

        // the grey and the mute go with the effect, when it runs out on the server
        launcher.player.addEffect(new MobEffectInstance(AosoEffects.SILENCED, 1, 2));
        launcher.tick(1);
        assertNull(Post.current());
        assertTrue(heard(SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.MUSIC));
    }

    @Test
    void aPresenceLoopMutedWhileSilencedPlaysOnceTheSilenceEnds() {
        var sounds = Minecraft.getInstance().getSoundManager();
        var me = Minecraft.getInstance().player;
        SoundEvent presence = AosoSounds.KORZ_PRESENCE_BLOOD.get();
        silence(1);
        int before = sounds.played().size();
        // While the player is silenced, the loop is not started.
        LoopSounds.keep(me, presence, 1, p -> 1);
        assertEquals(before, sounds.played().size());

        unsilence();
        LoopSounds.keep(me, presence, 1, p -> 1);
        // Once the effect is gone, the same keep call starts the loop, adding exactly one sound.
        assertEquals(before + 1, sounds.played().size());
    }
}
