// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.level.storage.loot.providers.number.ints;

public class ResolvableInt {
    public static class Constant {
    }
}
