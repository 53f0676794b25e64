/*
 * Draws the glowmoth with one fixed base texture and adds a glow layer whose brightness pulses per
 * moth.
 */
package com.torrolor.saga.client.everglow;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.client.compat.MobRenderer;
import com.torrolor.saga.client.underworld.GlowLayer;
import com.torrolor.saga.everglow.Glowmoth;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

public class GlowmothRenderer extends MobRenderer<Glowmoth, GlowmothModel> {

    private static final Identifier TEXTURE =
            Aoso.id("textures/entity/glowmoth/glowmoth.png");

    public GlowmothRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new GlowmothModel(ctx.bakeLayer(GlowmothModel.LAYER)), 0.2f);
        // The glow brightness is 0.8 + 0.2·sin(...), so it swings between 0.6 and 1.0. Adding the
        // entity id to the phase shifts each moth's pulse, so nearby moths do not pulse in step.
        addLayer(new GlowLayer<>(this,
                Aoso.id("textures/entity/glowmoth/glowmoth_glow.png"),
                (m, t) -> 0.8f + 0.2f * Mth.sin(t * 0.1f + m.getId())));
    }

    @Override
    public Identifier getTextureLocation(Glowmoth e) {
        return TEXTURE;
    }
}
