package com.torrolor.saga.client.compat;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;

/** A sprite particle in the old shape, with its layer taken from a render type. */
public abstract class TextureSheetParticle extends SingleQuadParticle {
    /** The layer is the one of the particle's render type. */
    protected final SingleQuadParticle.Layer getLayer(){
        // Final, so subclasses choose their layer only through getRenderType.
        return getRenderType().layer();
    }


    protected TextureSheetParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        // The particle starts with no sprite; pickSprite sets one.
        super(level, x, y, z, xd, yd, zd, null);
    }

    protected TextureSheetParticle(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z, null);
    }

    public void pickSprite(SpriteSet sprites) {
        // The sprite is chosen with the particle's own random source.
        setSprite(sprites.get(this.random));
    }

    public abstract ParticleRenderType getRenderType();
}
