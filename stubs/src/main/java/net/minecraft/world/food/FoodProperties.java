// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.food;

public class FoodProperties {
    public static class Builder {
    }
}
