/*
 * Draws cogbirds with a CogbirdModel baked from CogbirdModel.LAYER, a 0.20 shadow radius and one
 * texture shared by every bird. It also adds a GlowLayer with a second texture, whose function
 * returns 1.0 for every entity and tick.
 */
package com.torrolor.saga.client.steam;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.client.compat.MobRenderer;
import com.torrolor.saga.client.underworld.GlowLayer;
import com.torrolor.saga.steam.Cogbird;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.Identifier;

/** Renders {@link Cogbird} entities. */
public class CogbirdRenderer extends MobRenderer<Cogbird, CogbirdModel> {
    private static final Identifier TEXTURE = Aoso.id("textures/entity/cogbird/cogbird.png");

    /** Creates the cogbird renderer and glow layer. */
    public CogbirdRenderer(EntityRendererProvider.Context context) {
        super(context, new CogbirdModel(context.bakeLayer(CogbirdModel.LAYER)), 0.20F);
        addLayer(new GlowLayer<>(this, Aoso.id("textures/entity/cogbird/cogbird_glow.png"),
                (entity, partialTick) -> 1.0F));
    }

    /** Returns the texture for a cogbird. */
    @Override
    public Identifier getTextureLocation(Cogbird bird) {
        return TEXTURE;
    }
}
