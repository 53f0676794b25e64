// Stand-in of the host's API for this project: not the real host.
package net.neoforged.neoforge.fluids;

public class FluidType {
    public static class Properties {
    }
}
