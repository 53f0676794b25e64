// Stand-in of the host's API for this project: not the real host.
package net.minecraft.client.model.geom;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.model.geom.builders.LayerDefinition;

/** The layer definitions known to the client, the host's own and those registered; bakes them on demand. */
public class EntityModelSet {
    private final Map<ModelLayerLocation, LayerDefinition> roots = new HashMap<>(ModelLayers.hostLayers());

    public EntityModelSet(Map<ModelLayerLocation, LayerDefinition> registered) {
        roots.putAll(registered);
    }

    /** A new part tree for the layer; a layer nobody registered is an error. */
    public ModelPart bakeLayer(ModelLayerLocation layer) {
        LayerDefinition definition = roots.get(layer);
        if (definition == null) throw new IllegalArgumentException("No model for layer " + layer);
        return definition.bakeRoot();
    }
}
