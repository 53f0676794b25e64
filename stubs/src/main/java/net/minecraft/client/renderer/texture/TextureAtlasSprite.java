// Stand-in of the host's API for this project: not the real host.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

/** One image in an atlas, by id. */
public record TextureAtlasSprite(Identifier id) {
}
