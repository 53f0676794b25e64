/*
 * Declares the mod's particle types in a deferred register under the "aoso" namespace; the entries
 * become live only after that register is attached to the mod event bus.
 */
package com.torrolor.saga.registry;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Registry for custom {@link ParticleType}s. */
public final class AosoParticles {
  private AosoParticles() {}

  /**
   * Every id registered here is prefixed by this namespace, for example aoso:blood_flame.
   */
  public static final DeferredRegister<ParticleType<?>> PARTICLES =
      DeferredRegister.create(Registries.PARTICLE_TYPE, "aoso");

  public static final DeferredHolder<ParticleType<?>, SimpleParticleType> BLOOD_FLAME =
      PARTICLES.register("blood_flame", () -> new SimpleParticleType(false));
}
