/*
 * Draws the Ash Wraith with its model, always as a translucent mesh. An extra glow texture
 * flickers per entity, and the whole body floats up and down on a slow sine.
 */
package com.torrolor.saga.client.underworld;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.client.Anim;
import com.torrolor.saga.client.compat.MobRenderer;
import com.torrolor.saga.underworld.life.AshWraith;
import com.mojang.blaze3d.vertex.PoseStack;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

/** The Ash Wraith — translucent, with an emissive glow layer and a floating drift. */
public class AshWraithRenderer extends MobRenderer<AshWraith, AshWraithModel> {

	private static final Identifier TEXTURE = Aoso.id("textures/entity/ash_wraith/ash_wraith.png");

	public AshWraithRenderer(EntityRendererProvider.Context context) {
		super(context, new AshWraithModel(context.bakeLayer(AshWraithModel.LAYER)), 0.35F);
		// The product of the two sines stays within -1 to 1, so the glow value stays between 0.5
		// and 1.0.
		this.addLayer(new GlowLayer<>(this, Aoso.id("textures/entity/ash_wraith/ash_wraith_glow.png"),
				(entity, partialTick) -> 0.75F + 0.25F * Mth.sin(partialTick * 0.37F + Anim.seed(entity))
						* Mth.sin(partialTick * 0.11F)));
	}

	@Override
	public Identifier getTextureLocation(AshWraith entity) {
		return TEXTURE;
	}

	@Override
	@Nullable
	protected RenderType getRenderType(AshWraith entity,
			boolean bodyVisible, boolean translucent, boolean glowing) {
		// The visibility and glow flags are ignored, and the same translucent type is returned in
		// every case.
		return RenderTypes.entityTranslucent(TEXTURE);
	}

	@Override
	protected void setupRotations(AshWraith entity, PoseStack poseStack, float bob, float yBodyRot, float partialTick, float scale) {
		super.setupRotations(entity, poseStack, bob, yBodyRot, partialTick, scale);
		// The lift is applied after the base rotations and varies between 0.02 and 0.22. At 0.09
		// radians per tick, one bob takes about 70 ticks.
		poseStack.translate(0F, 0.12F + Mth.sin((entity.tickCount + partialTick + Anim.seed(entity) * 13F) * 0.09F) * 0.1F, 0F);
	}

	@Override
	protected float getFlipDegrees(AshWraith entity) {
		// With zero degrees, the dying wraith does not tip onto its side.
		return 0F;
	}
}
