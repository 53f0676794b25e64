// Stand-in of the host's API for this project: not the real host.
package net.minecraft.util.valueproviders;

/** An int drawn evenly from min to max, both included. */
public record UniformInt(int min, int max) {
    public static UniformInt of(int min, int max) {
        return new UniformInt(min, max);
    }
}
