// Stand-in of the host's API for this project: not the real host.
package net.minecraft.client.renderer.entity.layers;

/** Draws equipment layers for armour layers. */
public class EquipmentLayerRenderer {
}
