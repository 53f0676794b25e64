// Stand-in of the host's API for this project: not the real host.
package net.minecraft.client.resources.sounds;

import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

import org.jspecify.annotations.Nullable;

/** A sound to play: which, where, how loud and at what pitch. */
public interface SoundInstance {
    static RandomSource createUnseededRandom() {
        return RandomSource.create();
    }

    Identifier getIdentifier();

    /** The sound the id names; no sound files are read here, so every id names the sound of that id. */
    default @Nullable Sound getOrResolve(SoundManager manager) {
        return new Sound(getIdentifier());
    }

    SoundSource getSource();

    float getVolume();

    float getPitch();

    double getX();

    double getY();

    double getZ();

    Attenuation getAttenuation();

    boolean isRelative();

    default boolean canStartSilent() {
        return false;
    }

    enum Attenuation {
        NONE, LINEAR
    }
}
