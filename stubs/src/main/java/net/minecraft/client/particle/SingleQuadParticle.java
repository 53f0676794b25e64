// Stand-in of the host's API for this project: not the real host.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

import org.jspecify.annotations.Nullable;

/** A particle drawn as one camera-facing, tinted sprite. */
public abstract class SingleQuadParticle extends Particle {
    protected @Nullable TextureAtlasSprite sprite;
    protected float rCol = 1;
    protected float gCol = 1;
    protected float bCol = 1;
    protected float quadSize = 0.1F;

    protected SingleQuadParticle(ClientLevel level, double x, double y, double z, @Nullable TextureAtlasSprite sprite) {
        super(level, x, y, z);
        this.sprite = sprite;
    }

    protected SingleQuadParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd,
                                 @Nullable TextureAtlasSprite sprite) {
        super(level, x, y, z, xd, yd, zd);
        this.sprite = sprite;
    }

    protected void setSprite(TextureAtlasSprite sprite) {
        this.sprite = sprite;
    }

    public void setSpriteFromAge(SpriteSet sprites) {
        if (!removed) setSprite(sprites.get(age, lifetime));
    }

    public void setColor(float r, float g, float b) {
        rCol = r;
        gCol = g;
        bCol = b;
    }

    /** Half the quad's width, in blocks. */
    public float getQuadSize(float partialTick) {
        return quadSize;
    }

    /** No light is simulated: particles are full bright unless they say otherwise. */
    protected int getLightCoords(float partialTick) {
        return LightTexture.FULL_BRIGHT;
    }

    protected abstract Layer getLayer();

    public enum Layer {
        OPAQUE, TRANSLUCENT
    }
}
