// Stand-in of the host's API for this project: not the real host.
package net.minecraft.sounds;

/** The volume channel a sound plays on. */
public enum SoundSource {
    MASTER, MUSIC, RECORDS, WEATHER, BLOCKS, HOSTILE, NEUTRAL, PLAYERS, AMBIENT, VOICE
}
