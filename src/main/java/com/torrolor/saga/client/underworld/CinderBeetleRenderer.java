/*
 * Draws the Cinder Beetle with its baked model and a 0.35 shadow radius. It adds a glow texture
 * whose strength pulses over time.
 */
package com.torrolor.saga.client.underworld;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.client.Anim;
import com.torrolor.saga.client.compat.MobRenderer;
import com.torrolor.saga.underworld.life.CinderBeetle;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

/** The Cinder Beetle — with a pulsing emissive glow layer. */
public class CinderBeetleRenderer extends MobRenderer<CinderBeetle, CinderBeetleModel> {

	private static final Identifier TEXTURE = Aoso.id("textures/entity/cinder_beetle/cinder_beetle.png");

	public CinderBeetleRenderer(EntityRendererProvider.Context context) {
		super(context, new CinderBeetleModel(context.bakeLayer(CinderBeetleModel.LAYER)), 0.35F);
		// The glow value swings between 0.4 and 1.0, and the per-entity seed offsets each beetle's
		// pulse.
		this.addLayer(new GlowLayer<>(this, Aoso.id("textures/entity/cinder_beetle/cinder_beetle_glow.png"),
				(entity, partialTick) -> 0.7F + 0.3F * Mth.sin(partialTick * 0.09F + Anim.seed(entity))));
	}

	@Override
	public Identifier getTextureLocation(CinderBeetle entity) {
		return TEXTURE;
	}
}
