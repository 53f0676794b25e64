// Stand-in of the host's API for this project: not the real host.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;
import net.neoforged.neoforge.common.NeoForge;

/** Plays sounds; the stand-in has no audio, so nothing is heard: what would play is kept in order. */
public class SoundManager {
    private final List<SoundInstance> played = new ArrayList<>();

    /** Fires {@link PlaySoundEvent}, then keeps the sound its listeners left (none if silenced). */
    public void play(SoundInstance sound) {
        SoundInstance playing = NeoForge.EVENT_BUS.post(new PlaySoundEvent(sound)).getSound();
        if (playing != null) played.add(playing);
    }

    public List<SoundInstance> played() { return played; }

    /** Whether the sound was started and is kept as playing. */
    public boolean isActive(SoundInstance sound) { return played.contains(sound); }

    /** Stops the sounds of that id (any when null) in that source (any when null). */
    public void stop(Identifier id, SoundSource source) {
    }
}
