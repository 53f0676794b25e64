// Stand-in of the host's API for this project: not the real host.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.RandomSource;

/** A small flame that drifts with its start velocity, without gravity. */
public class FlameParticle extends SingleQuadParticle {
    FlameParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd,
                  TextureAtlasSprite sprite) {
        super(level, x, y, z, xd, yd, zd, sprite);
        // The host's flame also jitters its start position and velocity, lives a short random time
        // and shrinks as it ages. This stub keeps the inherited 60-tick lifetime and a fixed size.
        this.friction = 0.96F;
    }

    @Override
    protected Layer getLayer() {
        return Layer.OPAQUE;
    }

    public static class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;

        public Provider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle createParticle(SimpleParticleType options, ClientLevel level, double x, double y, double z,
                                       double xd, double yd, double zd, RandomSource random) {
            return new FlameParticle(level, x, y, z, xd, yd, zd, sprites.get(random));
        }
    }
}
