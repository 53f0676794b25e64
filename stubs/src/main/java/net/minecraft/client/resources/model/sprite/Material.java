// Stand-in of the host's API for this project: not the real host.
package net.minecraft.client.resources.model.sprite;

import net.minecraft.resources.Identifier;

/** A sprite named by its texture id. */
public record Material(Identifier texture) {
}
