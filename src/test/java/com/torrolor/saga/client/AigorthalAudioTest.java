/*
 * Plays sounds through the client sound manager and checks the delayed layers that follow the boss
 * scream. after() plays a sound, ticks the launcher and returns only what played after it. The
 * scream must yield a roar layer on the first tick and a growl on the third, while other sounds
 * yield nothing.
 */
package com.torrolor.saga.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrolor.saga.registry.AosoSounds;

import host.Launcher;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AigorthalAudioTest {

    private static Launcher launcher;

    @BeforeAll
    static void start() throws Exception {
        launcher = Launcher.running();
    }

    /** Plays the sound at pitch 1, then gives what played in the next {@code ticks} client ticks. */
    private static List<SoundInstance> after(SoundEvent sound, int ticks) {
        var sounds = Minecraft.getInstance().getSoundManager();
        sounds.play(new SimpleSoundInstance(sound, SoundSource.HOSTILE, 1F, 1F, RandomSource.create(), 5, 70, -5));
        // Counted after play, so the played sound itself is left out of the result.
        int from = sounds.played().size();
        launcher.tick(ticks);
        // subList is a view of the live list, so it is copied before later plays change it.
        return List.copyOf(sounds.played().subList(from, sounds.played().size()));
    }

    @Test
    void hisScreamIsFollowedByItsLayersEachOnItsTickAndPitch() {
        List<SoundInstance> first = after(AosoSounds.AIGORTHAL_SCREAM.get(), 1);
        assertEquals(1, first.size());
        SoundInstance roar = first.get(0);
        assertEquals("aoso:layer.aigorthal.roar", roar.getIdentifier().toString());
        assertEquals(0.55F, roar.getVolume());
        // The window is 0.75 plus or minus 3 percent: 0.75 × 0.97 = 0.7275 and 0.75 × 1.03 =
        // 0.7725.
        assertTrue(roar.getPitch() >= 0.7275F && roar.getPitch() <= 0.7725F, "pitch " + roar.getPitch());
        assertEquals(SoundSource.HOSTILE, roar.getSource());
        // The layer keeps the height of the sound it follows, which was played at y 70.
        assertEquals(70, roar.getY());

        var sounds = Minecraft.getInstance().getSoundManager();
        int from = sounds.played().size();
        launcher.tick(1);
        // The second tick after the scream plays nothing.
        assertEquals(from, sounds.played().size());
        // three ticks after the scream
        launcher.tick(1);
        assertEquals("aoso:layer.aigorthal.growl", sounds.played().get(from).getIdentifier().toString());

        // sounds not his get nothing
        assertTrue(after(SoundEvents.AMETHYST_BLOCK_CHIME, 10).isEmpty());
    }
}
