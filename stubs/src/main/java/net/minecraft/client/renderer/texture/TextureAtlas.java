// Stand-in of the host's API for this project: not the real host.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

/** Textures stitched into one. */
public class TextureAtlas {
    public static final Identifier LOCATION_BLOCKS = Identifier.withDefaultNamespace("textures/atlas/blocks.png");
}
