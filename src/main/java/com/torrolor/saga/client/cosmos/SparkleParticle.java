/*
 * Stationary sparkle particle: the constructor zeroes motion and gravity, picks a random lifetime,
 * peak size and pale tint, and `getQuadSize` swells and shrinks the quad along a half sine over
 * that lifetime. `tick` advances the sprite frame, and `Provider` creates one at each requested
 * position.
 */
package com.torrolor.saga.client.cosmos;

import com.torrolor.saga.client.compat.ParticleRenderType;
import com.torrolor.saga.client.compat.TextureSheetParticle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

/* A stationary fullbright sparkle that grows and fades in place. */
public class SparkleParticle extends TextureSheetParticle {
	private final SpriteSet sprites;
	private final float peak;

	protected SparkleParticle(ClientLevel level, double x, double y, double z, SpriteSet sprites) {
		super(level, x, y, z, 0.0, 0.0, 0.0);
		this.sprites = sprites;
		this.xd = this.yd = this.zd = 0.0;
		this.gravity = 0.0f;
		this.hasPhysics = false;
		// Lifetime is 10 to 19 ticks.
		this.lifetime = 10 + this.random.nextInt(10);
		// Peak size ranges from 0.06 to just under 0.13.
		this.peak = 0.06f + this.random.nextFloat() * 0.07f;

		this.quadSize = 0.0f;
		this.setSpriteFromAge(sprites);
		// Red and green share a tint between 0.85 and 1 while blue stays at 1, giving a faint blue
		// cast.
		float tint = 0.85f + this.random.nextFloat() * 0.15f;
		this.setColor(tint, tint, 1.0f);
	}

	@Override
	public void tick() {
		super.tick();
		this.setSpriteFromAge(this.sprites);
	}

	@Override
	public float getQuadSize(float partialTick) {
		/* Sine bell: zero at birth, peak at mid-life, zero at the end. */
		float phase = (this.age + partialTick) / this.lifetime;
		// With a lifetime of 10, age 5 gives phase 0.5 and the full peak; the clamp stops the size
		// going negative once age plus partial tick passes the lifetime.
		return this.peak * Mth.sin(Mth.clamp(phase, 0.0f, 1.0f) * (float) Math.PI);
	}

	@Override
	protected int getLightCoords(float partialTick) {
		/* Fullbright. */
		return 0xF000F0;
	}

	@Override
	public ParticleRenderType getRenderType() {
		return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
	}

	public static class Provider implements ParticleProvider<SimpleParticleType> {
		private final SpriteSet sprites;

		public Provider(SpriteSet sprites) {
			this.sprites = sprites;
		}

		@Override
		public Particle createParticle(SimpleParticleType type, ClientLevel level,
									   double x, double y, double z,
									   double xd, double yd, double zd, RandomSource random) {
			// The requested velocity and random source are ignored; motion is forced to zero and
			// randomness comes from the particle's own generator.
			return new SparkleParticle(level, x, y, z, this.sprites);
		}
	}
}
