/*
 * Wraps a SingleQuadParticle layer in a record so particle sheets can still be named as constants;
 * each constant just picks one layer.
 */
package com.torrolor.saga.client.compat;

import net.minecraft.client.particle.SingleQuadParticle;

/** Compat for {@code ParticleRenderType}; layers live on {@link SingleQuadParticle.Layer}. */
public record ParticleRenderType(SingleQuadParticle.Layer layer) {
    public static final ParticleRenderType PARTICLE_SHEET_OPAQUE = new ParticleRenderType(SingleQuadParticle.Layer.OPAQUE);
    public static final ParticleRenderType PARTICLE_SHEET_TRANSLUCENT = new ParticleRenderType(SingleQuadParticle.Layer.TRANSLUCENT);
    /**
     * Uses the OPAQUE layer, so by record equality it equals PARTICLE_SHEET_OPAQUE.
     */
    public static final ParticleRenderType PARTICLE_SHEET_LIT = new ParticleRenderType(SingleQuadParticle.Layer.OPAQUE);
}
