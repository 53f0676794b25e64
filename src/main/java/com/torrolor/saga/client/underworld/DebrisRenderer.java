/*
 * Draws a Debris entity as one block through the block dispatcher, sized by the entity and
 * spinning on two axes. All transforms sit between push and pop, so they do not carry into the
 * base renderer's drawing.
 */
package com.torrolor.saga.client.underworld;

import com.torrolor.saga.client.compat.BlockRenderDispatcher;
import com.torrolor.saga.client.compat.EntityRenderer;
import com.torrolor.saga.client.compat.MultiBufferSource;
import com.torrolor.saga.underworld.lords.Debris;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.Identifier;

/**
 * Renders Debris as a single block, scaled to its size and tumbling end over end.
 */
public class DebrisRenderer extends EntityRenderer<Debris> {

	private final BlockRenderDispatcher blocks;

	public DebrisRenderer(EntityRendererProvider.Context context) {
		super(context);
		this.blocks = new BlockRenderDispatcher(context);
		this.shadowRadius = 0.25F;
	}

	@Override
	public void render(Debris debris, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
		float spin = debris.tickCount + partialTick;
		float size = debris.size();
		poseStack.pushPose();
		// spin the block about its middle, then scale it
		poseStack.translate(0.0, 0.5 * size, 0.0);
		poseStack.rotate(Axis.YP.rotationDegrees(-debris.getYRot()));
		// spinX and spinZ are used as degrees per tick, and partialTick smooths the rotation
		// between ticks.
		poseStack.rotate(Axis.XP.rotationDegrees(spin * debris.spinX));
		poseStack.rotate(Axis.ZP.rotationDegrees(spin * debris.spinZ));
		poseStack.scale(size, size, size);
		// The block model occupies the unit cube from 0 to 1. Shifting by -0.5 after scaling puts
		// its centre on the rotation point, so the block spins about its middle instead of a
		// corner.
		poseStack.translate(-0.5, -0.5, -0.5);
		blocks.renderSingleBlock(debris.block(), poseStack, bufferSource, packedLight, OverlayTexture.NO_OVERLAY);
		poseStack.popPose();
		// super.render runs after popPose, so it sees the untransformed stack.
		super.render(debris, entityYaw, partialTick, poseStack, bufferSource, packedLight);
	}

	@Override
	public Identifier getTextureLocation(Debris entity) {
		// The block model's textures come from the block atlas, so that atlas is returned instead
		// of a texture for each entity.
		return TextureAtlas.LOCATION_BLOCKS;
	}
}
