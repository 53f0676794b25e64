// Stand-in of the host's API for this project: not the real host.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;

/** Plays sounds; the stand-in has no audio, so nothing is heard. */
public class SoundManager {
    public void play(SoundInstance sound) {
    }

    /** Stops the sounds of that id (any when null) in that source (any when null). */
    public void stop(Identifier id, SoundSource source) {
    }
}
