/*
 * Draws Hades with the baked HadesModel and a single texture, scaled by 1.3, and adds a glow layer
 * whose strength is read from the entity's flare at the current partial tick.
 */
package com.torrolor.saga.client.underworld;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.client.compat.MobRenderer;
import com.torrolor.saga.underworld.lords.Hades;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.Identifier;

public class HadesRenderer extends MobRenderer<Hades, HadesModel> {
    private static final Identifier TEXTURE = Aoso.id("textures/entity/hades/hades.png");

    public HadesRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new HadesModel(ctx.bakeLayer(HadesModel.LAYER)), 2.4f);
        // The glow layer gets its strength from this lambda, which passes Hades' flare value for
        // the frame's partial tick.
        addLayer(new GlowLayer<>(this, Aoso.id("textures/entity/hades/hades_glow.png"),
                (e, pt) -> (e.flare(pt))));
    }

    @Override
    protected void scale(Hades entity, PoseStack pose, float partialTick) {
        // Uniform scale applied on top of the model's own proportions.
        float s = 1.3f;
        pose.scale(s, s, s);
    }

    @Override
    public Identifier getTextureLocation(Hades entity) {
        return TEXTURE;
    }

    @Override
    protected float getFlipDegrees(Hades entity) {
        return 0.0f;
    }
}
