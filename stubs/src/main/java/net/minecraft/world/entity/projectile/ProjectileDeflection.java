// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.entity.projectile;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;

/** What a hit entity does to a projectile instead of taking it. */
@FunctionalInterface
public interface ProjectileDeflection {
    ProjectileDeflection NONE = (projectile, by, random) -> {};

    void deflect(Projectile projectile, Entity by, RandomSource random);
}
