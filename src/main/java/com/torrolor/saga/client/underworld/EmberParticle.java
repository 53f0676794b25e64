/*
 * Defines a rising ember particle and the provider that creates it with a shared sprite set. The
 * constructor rolls random lifetime, size, drift and sway; tick adds sine sway to the horizontal
 * speed and shifts colour with age, while getQuadSize fades the quad in and out. Light is fixed at
 * full brightness, so world lighting does not dim it.
 */
package com.torrolor.saga.client.underworld;

import com.torrolor.saga.client.compat.ParticleRenderType;
import com.torrolor.saga.client.compat.TextureSheetParticle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

/**
 * A warm mote that drifts upward with a slight sway and cools from yellow
 * to deep red as its lifetime ends.
 */
public class EmberParticle extends TextureSheetParticle {
    private final SpriteSet sprites;
    private final float size;
    private final float phase;
    private final float sway;

    protected EmberParticle(ClientLevel level, double x, double y, double z,
                            double xSpeed, double ySpeed, double zSpeed, SpriteSet sprites) {
        super(level, x, y, z, 0, 0, 0);
        this.sprites = sprites;
        // Negative gravity makes the particle rise, friction slows each speed component by 3
        // percent per tick, and with physics off it passes through blocks.
        this.gravity = -0.004f;
        this.friction = 0.97f;
        this.hasPhysics = false;
        this.xd = xSpeed + (random.nextFloat() - 0.5f) * 0.01f;
        // A zero vertical speed falls back to 0.015, so embers spawned with no motion still climb.
        this.yd = (ySpeed == 0 ? 0.015 : ySpeed) + random.nextFloat() * 0.01f;
        this.zd = zSpeed + (random.nextFloat() - 0.5f) * 0.01f;
        // Lifetime is 40 to 89 ticks.
        this.lifetime = 40 + random.nextInt(50);
        this.size = 0.035f + random.nextFloat() * 0.045f;
        this.phase = random.nextFloat() * 6.28f;
        this.sway = 0.004f + random.nextFloat() * 0.006f;
        setSpriteFromAge(sprites);
        setColor(1f, 0.8f + random.nextFloat() * 0.2f, 0.35f);
    }

    @Override
    public void tick() {
        super.tick();
        setSpriteFromAge(sprites);
        float progress = (float) age / (float) lifetime;
        // Each particle's random phase keeps embers spawned together from swaying in unison.
        xd += Mth.sin(age * 0.21f + phase) * sway;
        zd += Mth.cos(age * 0.17f + phase) * sway;
        // Overrides the constructor colour from the first tick on: green falls from 0.85 to 0.25
        // and blue from 0.4 to 0.08 over the lifetime.
        setColor(1f, Mth.lerp(progress, 0.85f, 0.25f), Mth.lerp(progress, 0.4f, 0.08f));
    }

    @Override
    public float getQuadSize(float partialTicks) {
        // Size grows over the first 10 percent of life and shrinks over the last 40 percent; at
        // progress 0.8 fadeOut is 1 - 0.2 / 0.4 = 0.5.
        float progress = ((float) age + partialTicks) / (float) lifetime;
        float flicker = 0.85f + 0.15f * Mth.sin(((float) age + partialTicks) * 1.7f + phase);
        float fadeIn = progress < 0.1f ? progress / 0.1f : 1f;
        float fadeOut = 1f - Math.max(0f, progress - 0.6f) / 0.4f;
        return size * flicker * fadeIn * fadeOut;
    }

    @Override
    protected int getLightCoords(float partialTicks) {
        // Packs block and sky light at level 15.
        return (15 << 20) | (15 << 4);
    }

    @Override
    public ParticleRenderType getRenderType() {
        return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
    }

    /**
     * Created with the sprite set the new particles share.
     */
    public static class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;

        public Provider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                                       double xSpeed, double ySpeed, double zSpeed, RandomSource random) {
            return new EmberParticle(level, x, y, z, xSpeed, ySpeed, zSpeed, sprites);
        }
    }
}
