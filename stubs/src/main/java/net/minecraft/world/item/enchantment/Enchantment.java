// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.item.enchantment;

/** Enchantments are data the stand-in does not load: only their keys exist. */
public class Enchantment {
}
