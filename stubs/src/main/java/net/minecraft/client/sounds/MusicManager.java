// Stand-in of the host's API for this project: not the real host.
package net.minecraft.client.sounds;

/** Plays the background music; the stand-in has no audio. */
public class MusicManager {
    public void stopPlaying() {
    }
}
