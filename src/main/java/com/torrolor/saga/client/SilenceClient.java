package com.torrolor.saga.client;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.client.compat.Post;
import com.torrolor.saga.client.cutscene.CutscenePlayer;
import com.torrolor.saga.registry.AosoEffects;
import com.torrolor.saga.registry.AosoSounds;
import com.torrolor.saga.registry.AosoWorld;

import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * The Silenced effect, as heard and seen on the client.
 *
 * Stage 0 mutes ambience, music, weather and records; higher stages let through only the
 * Whisperer's own sounds. From stage 2 the screen is greyed by a post shader, and each
 * stage draws the fog in closer.
 */
final class SilenceClient {
    private SilenceClient() {}

    private static final Identifier GREY = Aoso.id("silence");

    /**
     * -1 means not silenced, so the first silenced tick always counts as a rise.
     */
    private static int lastStage = -1;
    private static boolean greyLoaded;

    static void register() {
        NeoForge.EVENT_BUS.addListener(SilenceClient::onSound);
        NeoForge.EVENT_BUS.addListener(SilenceClient::onTick);
        NeoForge.EVENT_BUS.addListener(SilenceClient::onFog);
    }

    static int stage() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return -1;
        MobEffectInstance e = mc.player.getEffect(AosoEffects.SILENCED);
        // The amplifier is the stage. It is -1 without a player or without the effect.
        return e == null ? -1 : e.getAmplifier();
    }

    /** The sounds a stage lets through: strike and shatter from stage 2 on; heartbeat and
     *  onset as well below it. */
    private static Set<Identifier> allowed(int stage) {
        // Below stage 2 this applies only to stage 1, since stage 0 filters by source instead.
        if (stage >= 2) return Set.of(
                AosoSounds.SILENT_WHISPERER_STRIKE.getId(),
                AosoSounds.SILENT_WHISPERER_SHATTER.getId());
        return Set.of(
                AosoSounds.SILENT_WHISPERER_STRIKE.getId(),
                AosoSounds.SILENT_WHISPERER_SHATTER.getId(),
                AosoSounds.SILENT_WHISPERER_HEARTBEAT.getId(),
                AosoSounds.SILENT_WHISPERER_ONSET.getId());
    }

    private static void onSound(PlaySoundEvent event) {
        SoundInstance sound = event.getSound();
        if (sound == null) return;
        int stage = stage();
        if (stage < 0) return;
        SoundSource source = sound.getSource();
        if (stage == 0) {
            // Stage 0 mutes only ambience, music, weather and records.
            if (source == SoundSource.AMBIENT || source == SoundSource.MUSIC
                    || source == SoundSource.WEATHER || source == SoundSource.RECORDS) {
                event.setSound(null);
                return;
            }
        } else if (!allowed(stage).contains(sound.getIdentifier())) {
            event.setSound(null);
            return;
        }
    }

    private static void onTick(ClientTickEvent.Post tick) {
        Minecraft mc = Minecraft.getInstance();
        int stage = stage();

        if (stage != lastStage) {
            // On entering a higher stage, stop the sounds already playing that it mutes.
            if (stage > lastStage && stage >= 0) {
                SoundManager sounds = mc.getSoundManager();
                if (stage == 0) {
                    sounds.stop(null, SoundSource.AMBIENT);
                    sounds.stop(null, SoundSource.WEATHER);
                    sounds.stop(null, SoundSource.RECORDS);
                    // And the music.
                    mc.getMusicManager().stopPlaying();
                } else {
                    // Every category but MASTER is stopped, including any allowed sounds already
                    // playing.
                    for (SoundSource s : SoundSource.values()) {
                        if (s != SoundSource.MASTER) sounds.stop(null, s);
                    }
                    mc.getMusicManager().stopPlaying();
                }
            }
            lastStage = stage;
        }

        // Only one post shader runs at a time; a cutscene's takes precedence over the grey.
        if (CutscenePlayer.isActive()) {
            greyLoaded = false;     // our effect goes out with it; claim again when free
            return;
        }
        if (greyLoaded && Post.current() == null) {
            greyLoaded = false;     // ours was cleared elsewhere
        }
        if (stage >= 2) {
            if (!greyLoaded) {
                // On failure greyLoaded stays false, so loading is retried and warned about every
                // tick.
                try {
                    Post.load(GREY);
                    greyLoaded = true;
                } catch (Throwable t) {
                    Aoso.LOG.warn("AOSO: could not load the silence shader", t);
                }
            }
        } else if (greyLoaded) {
            Post.shutdown();
            greyLoaded = false;
        }
    }

    /** The fog draws in with each stage, and also in the Whisper Sector. */
    private static void onFog(ViewportEvent.RenderFog fog) {
        int stage = stage();
        Minecraft mc = Minecraft.getInstance();
        boolean inSector = mc.level != null && mc.level.dimension() == AosoWorld.WHISPER_SECTOR;
        // Stage 2 gives 22, stage 1 gives 40, and the Sector alone gives 112. Otherwise
        // Float.MAX_VALUE leaves fog as it is.
        float far = stage >= 2 ? 22f : stage >= 1 ? 40f : inSector ? 112f : Float.MAX_VALUE;
        // Fog is only ever drawn closer, never pushed farther.
        if (fog.getFarPlaneDistance() > far) {
            // From stage 1 the fog starts at the eye.
            fog.setNearPlaneDistance(stage >= 1 ? 0f : 6f);
            fog.setFarPlaneDistance(far);
        }
    }
}
