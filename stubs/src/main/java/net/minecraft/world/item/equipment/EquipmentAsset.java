// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.item.equipment;

/** The kind of the keys naming an equipment texture set. */
public interface EquipmentAsset {
}
