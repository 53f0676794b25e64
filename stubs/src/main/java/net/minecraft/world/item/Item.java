// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.item;

public class Item {
    public static class Properties {
    }
    public static class TooltipContext {
    }
}
