package com.torrolor.saga.client.hope;

import com.torrolor.saga.client.compat.BlockEntityRenderer;
import com.torrolor.saga.client.compat.Items;
import com.torrolor.saga.client.compat.MultiBufferSource;
import com.torrolor.saga.hope.BalanceBlockEntity;
import com.torrolor.saga.hope.LastHope;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

/**
 * Renders the laid items orbiting above the altar, spinning faster, closing
 * in and rising as forging charges. Late in forging the sword is rendered
 * above the altar at the height given by
 * {@link BalanceBlockEntity#swordY(float)}.
 */
public class BalanceRenderer implements BlockEntityRenderer<BalanceBlockEntity> {

	public BalanceRenderer(BlockEntityRendererProvider.Context context) {
	}

	@Override
	public void render(BalanceBlockEntity altar, float partialTick, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null) {
			return;
		}
		// Reducing modulo 24000 keeps the float small enough that adding partialTick still moves
		// it smoothly.
		float time = (mc.level.getGameTime() % 24000L) + partialTick;
		List<Map.Entry<Item, Integer>> needs = BalanceBlockEntity.needs();
		int forging = altar.forging();
		// How far along the forging ritual is: drives both the spin
		// and the items tightening in toward the altar.
		float fury = forging < 0 ? 0.0F : Math.min(1.0F, (forging + partialTick) / 260.0F);
		// At forging 130, fury is 0.5 and charge 0.25: items have risen 1.25 blocks and orbit at
		// about 0.55 instead of 1.05.
		float charge = fury * fury; // ease-in
		int count = needs.size();
		for (int i = 0; i < count; i++) {
			int laid = altar.laid(i);
			// Empty slots are skipped but keep their share of the circle, since the angle is
			// spaced by i over count.
			if (laid <= 0) {
				continue;
			}
			boolean done = laid >= needs.get(i).getValue();
			// Slow rotation at rest; once the ritual begins the spin
			// accelerates.
			float angle = time * 0.02F + i * Mth.TWO_PI / count + 6.0F * charge;
			// Orbit collapses toward the altar as the forge charges.
			float orbit = 1.05F * (1.0F - 0.95F * fury);
			// Bob gently, then climb overhead as forging charges.
			float y = 1.35F + 0.08F * Mth.sin(time * 0.06F + i) + 5.0F * charge;
			pose.pushPose();
			pose.translate(0.5 + Mth.cos(angle) * orbit, y, 0.5 + Mth.sin(angle) * orbit);
			pose.rotate(Axis.YP.rotation(-angle + Mth.HALF_PI));
			float scale = done ? 0.42F : 0.30F;
			pose.scale(scale, scale, scale);
			// Completed needs draw larger and at full brightness, ignoring the world light.
			Items.renderStatic(new ItemStack(needs.get(i).getKey()), ItemDisplayContext.FIXED, done ? LightTexture.FULL_BRIGHT : light, OverlayTexture.NO_OVERLAY, pose, buffers, mc.level, 0);
			pose.popPose();
		}
		// The forged sword spins slowly at the height given by swordY.
		if (forging >= 272) {
			pose.pushPose();
			pose.translate(0.5, BalanceBlockEntity.swordY(forging + partialTick), 0.5);
			pose.rotate(Axis.YP.rotation(time * 0.05F));
			pose.rotate(Axis.ZP.rotationDegrees(-135.0F));
			pose.scale(4.5F, 4.5F, 4.5F);
			Items.renderStatic(new ItemStack(LastHope.SWORD.get()), ItemDisplayContext.FIXED, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, pose, buffers, mc.level, 0);
			pose.popPose();
		}
	}

	@Override
	public AABB getRenderBoundingBox(BalanceBlockEntity altar) {
		// Reaches 3 blocks sideways past the 1.05 orbit and 52 up, so items rising overhead are
		// not culled.
		return new AABB(altar.getBlockPos()).inflate(3, 0, 3).expandTowards(0, 52, 0);
	}

	@Override
	public boolean shouldRenderOffScreen(BalanceBlockEntity altar) {
		return true;
	}
}
