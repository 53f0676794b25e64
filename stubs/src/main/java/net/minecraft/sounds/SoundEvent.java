// Stand-in of the host's API for this project: not the real host.
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

/** A sound, named by the id of its entry in the sounds list. */
public record SoundEvent(Identifier location) {
    public static SoundEvent createVariableRangeEvent(Identifier location) {
        return new SoundEvent(location);
    }
}
