// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.level.storage.loot.providers.number;

import net.minecraft.util.RandomSource;

/** A number drawn evenly between the bounds. */
public record UniformGenerator(float min, float max) implements NumberProvider {
    public static UniformGenerator between(float min, float max) {
        return new UniformGenerator(min, max);
    }

    @Override
    public float getFloat(RandomSource random) {
        return min + random.nextFloat() * (max - min);
    }
}
