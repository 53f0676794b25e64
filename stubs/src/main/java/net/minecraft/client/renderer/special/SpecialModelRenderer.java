// Stand-in of the host's API for this project: not the real host.
package net.minecraft.client.renderer.special;

public interface SpecialModelRenderer<T> {
    public static class BakingContext {
    }
    public interface Unbaked<T> {
    }
}
