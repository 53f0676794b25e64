// Stand-in of the host's API for this project: not the real host.
package net.minecraft.sounds;

import net.minecraft.core.Holder;

/** A music track with the delay range before it plays, and whether it cuts in over current music. */
public record Music(Holder<SoundEvent> event, int minDelay, int maxDelay, boolean replaceCurrentMusic) {
}
