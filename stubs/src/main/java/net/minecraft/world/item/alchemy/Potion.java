// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.item.alchemy;

public record Potion(String name) {
}
