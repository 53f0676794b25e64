/*
 * Defines a drifting light particle and the provider that spawns it. The constructor sets up
 * random velocity, lifetime, size, sway and colour phase. Each tick adds a sideways sine push to
 * the velocity and moves the colour along; getQuadSize then scales the mote by a flicker and a
 * fade-in/fade-out envelope. The particle is drawn at full light on the translucent sheet.
 */
package com.torrolor.saga.client.everglow;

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
 * A lazy little mote of light for the Everglow: it drifts upward on a gentle
 * side-to-side sway, shifts its colour slowly, fades in and out, and shines
 * at full brightness with no physics of its own.
 */
public class GlowMoteParticle extends TextureSheetParticle {
    private final SpriteSet sprites;
    private final float size;
    private final float phase;
    private final float sway;
    private final float hue;

    protected GlowMoteParticle(
            ClientLevel level,
            double x, double y, double z,
            double dx, double dy, double dz,
            SpriteSet sprites
    ) {
        // The velocity is passed as zero and set below, so the super constructor's own velocity
        // setup does not apply.
        super(level, x, y, z, 0.0, 0.0, 0.0);
        this.sprites = sprites;

        // A negative gravity makes the mote slowly rise, and friction damps both this rise and the
        // sway each tick.
        this.gravity = -0.0015F;
        this.friction = 0.96F;
        this.hasPhysics = false;

        this.xd = dx + (random.nextFloat() - 0.5F) * 0.01F;
        // A zero dy is replaced with a default rise of 0.006, so motes spawned with no velocity
        // still float up; the random term adds 0 to 0.006 more.
        this.yd = (dy == 0.0 ? 0.006 : dy) + random.nextFloat() * 0.006F;
        this.zd = dz + (random.nextFloat() - 0.5F) * 0.01F;

        // The lifetime ranges from 60 to 139 ticks.
        this.lifetime = 60 + random.nextInt(80);
        this.size = 0.03F + random.nextFloat() * 0.05F;
        this.phase = random.nextFloat() * 6.28F;
        this.sway = 0.002F + random.nextFloat() * 0.004F;
        this.hue = random.nextFloat();

        this.setSpriteFromAge(sprites);
        // Sets the starting colour at once, so the first frame does not use the default tint.
        colour(0.0F);
    }

    private void colour(float age) {
        // The hue offsets the colour wave, so motes of the same age differ in colour; mix 0 gives
        // (0.45, 0.92, 1.0) and mix 1 gives (0.78, 0.55, 1.0).
        float mix = 0.5F + 0.5F * Mth.sin(age * 0.05F + hue * 6.28F);
        float r = Mth.lerp(mix, 0.45F, 0.78F);
        float g = Mth.lerp(mix, 0.92F, 0.55F);
        this.setColor(r, g, 1.0F);
    }

    @Override
    public void tick() {
        super.tick();
        this.setSpriteFromAge(sprites);
        // Gentle sideways sway, like a mote in a draught.
        this.xd += Mth.sin(this.age * 0.13F + phase) * sway;
        this.zd += Mth.cos(this.age * 0.11F + phase) * sway;
        colour(this.age);
    }

    public float getQuadSize(float partialTicks) {
        // life is the fraction of lifetime used, from 0 to 1.
        float life = (this.age + partialTicks) / this.lifetime;
        // Gentle flicker plus a fade in/out envelope.
        float flicker = 0.8F + 0.2F * Mth.sin((this.age + partialTicks) * 0.4F + phase);
        // The envelope ramps up over the first 15% of life and falls from 60% to zero at the end;
        // for example, at life 0.8, out = 1 − 0.2 / 0.4 = 0.5.
        float in = Math.min(1.0F, life / 0.15F);
        float out = 1.0F - Math.max(0.0F, life - 0.6F) / 0.4F;
        return size * flicker * in * out;
    }

    protected int getLightCoords(float partialTicks) {
        // Packed block and sky light both at maximum, so the mote looks equally bright in dark
        // places.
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
                                       double dx, double dy, double dz, RandomSource random) {
            return new GlowMoteParticle(level, x, y, z, dx, dy, dz, sprites);
        }
    }
}
