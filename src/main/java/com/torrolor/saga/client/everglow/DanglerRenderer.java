/*
 * Draws the Dangler with its model, a shadow of radius 0.3 and a pulsing glow texture layer, and
 * returns true from shouldRender for every entity.
 */
package com.torrolor.saga.client.everglow;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.client.Anim;
import com.torrolor.saga.client.compat.MobRenderer;
import com.torrolor.saga.client.underworld.GlowLayer;
import com.torrolor.saga.everglow.Dangler;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

public class DanglerRenderer extends MobRenderer<Dangler, DanglerModel> {
    private static final Identifier TEXTURE = Aoso.id("textures/entity/dangler/dangler.png");

    public DanglerRenderer(EntityRendererProvider.Context context) {
        super(context, new DanglerModel(context.bakeLayer(DanglerModel.LAYER)), 0.3F);
        addLayer(new GlowLayer<>(this,
                Aoso.id("textures/entity/dangler/dangler_glow.png"),
                (entity, ageInTicks) -> 0.75F + 0.25F * Mth.sin(ageInTicks * 0.06F + Anim.seed(entity))));
    }

    @Override
    public Identifier getTextureLocation(Dangler entity) {
        return TEXTURE;
    }

    // Never frustum-culled.
    @Override
    public boolean shouldRender(Dangler entity, Frustum frustum, double camX, double camY, double camZ) {
        return true;
    }
}
