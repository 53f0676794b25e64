/*
 * Renders the hound with EmberHoundModel baked from its layer and a fixed texture, and adds a
 * GlowLayer whose pulse depends on time, entity and breath.
 */
package com.torrolor.saga.client.underworld;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.client.compat.MobRenderer;
import com.torrolor.saga.underworld.life.EmberHound;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

public class EmberHoundRenderer extends MobRenderer<EmberHound, EmberHoundModel> {
    private static final Identifier TEXTURE =
            Aoso.id("textures/entity/ember_hound/ember_hound.png");

    public EmberHoundRenderer(EntityRendererProvider.Context context) {
        super(context, new EmberHoundModel(context.bakeLayer(EmberHoundModel.LAYER)), 0.6f);
        // Strength is 0.78 plus two ripples of ±0.12 and ±0.08 and up to 0.25 from breath; adding
        // the entity id offsets the phase so nearby hounds pulse apart, and GlowLayer clamps the
        // sum to 1.
        addLayer(new GlowLayer<>(this,
                Aoso.id("textures/entity/ember_hound/ember_hound_glow.png"),
                (hound, ageInTicks) -> 0.78f
                        + 0.12f * Mth.sin(ageInTicks * 0.23f + hound.getId())
                        + 0.08f * Mth.sin(ageInTicks * 0.71f)
                        + 0.25f * hound.breath(Mth.frac(ageInTicks))));
    }

    @Override
    public Identifier getTextureLocation(EmberHound hound) {
        return TEXTURE;
    }
}
