// Stand-in of the host's API for this project: not the real host.
package net.minecraft.client.model.geom;

import net.minecraft.resources.Identifier;

/** Names one layer of a model: the model's id and the layer's name. */
public record ModelLayerLocation(Identifier model, String layer) {
    @Override
    public String toString() {
        return model + "#" + layer;
    }
}
