// Stand-in of the host's API for this project: not the real host.
package net.neoforged.neoforge.fluids;

public class BaseFlowingFluid {
    public static class Flowing {
    }
    public static class Properties {
    }
    public static class Source {
    }
}
