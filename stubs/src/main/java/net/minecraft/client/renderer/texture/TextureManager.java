// Stand-in of the host's API for this project: not the real host.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

/** The client's textures by id, each made on first request. */
public class TextureManager {
    private final Map<Identifier, AbstractTexture> textures = new HashMap<>();

    public AbstractTexture getTexture(Identifier id) {
        return textures.computeIfAbsent(id, key -> new AbstractTexture());
    }
}
