// Stand-in of the host's API for this project: not the real host.
package net.minecraft.util;

import java.util.Random;

/** A random number source; the same seed gives the same sequence. */
public interface RandomSource {
    int nextInt();

    int nextInt(int bound);

    long nextLong();

    float nextFloat();

    double nextDouble();

    double nextGaussian();

    boolean nextBoolean();

    static RandomSource create(long seed) {
        return new Seeded(new Random(seed));
    }

    static RandomSource create() {
        return new Seeded(new Random());
    }

    record Seeded(Random random) implements RandomSource {
        @Override public int nextInt() { return random.nextInt(); }
        @Override public int nextInt(int bound) { return random.nextInt(bound); }
        @Override public long nextLong() { return random.nextLong(); }
        @Override public float nextFloat() { return random.nextFloat(); }
        @Override public double nextDouble() { return random.nextDouble(); }
        @Override public double nextGaussian() { return random.nextGaussian(); }
        @Override public boolean nextBoolean() { return random.nextBoolean(); }
    }
}
