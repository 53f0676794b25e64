// Stand-in of the host's API for this project: not the real host.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;

/** One sound file a sound id resolves to. */
public record Sound(Identifier location) {
}
