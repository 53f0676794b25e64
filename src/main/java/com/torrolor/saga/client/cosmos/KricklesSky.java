/*
 * Draws the Krickles sky each frame from the level's time of day. A brightness factor, sunP, is 1
 * by day and 0 by night, and it blends the dome colours, dims the stars and raises Neptune's
 * brightness at night. The dome is drawn with depth writes on, and the overlays are drawn with
 * them off. Depth writes and blending are restored at the end.
 */
package com.torrolor.saga.client.cosmos;

import com.torrolor.saga.client.compat.DimensionSpecialEffects;
import com.torrolor.saga.client.compat.RenderSystem;
import com.torrolor.saga.client.compat.Skies;
import com.mojang.blaze3d.vertex.PoseStack;

import javax.annotation.Nullable;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Krickles sky: a day/night gradient dome with stars, a moving sun and
 * Neptune hanging in the sky, brighter at night.
 */
public final class KricklesSky extends DimensionSpecialEffects {
	private static final Vec3 NEPTUNE = new Vec3(0.52, 0.34, -0.78);

	public KricklesSky() { super(192.0F, true, SkyType.NONE, false, false); }

	@Override
	public Vec3 getBrightnessDependentFogColor(Vec3 c, float b) {
		// At brightness 0 the fog keeps 6% of red and green but 9% of blue, so it stays slightly
		// blue. At brightness 1 it is unchanged.
		return c.multiply(b * 0.94F + 0.06F, b * 0.94F + 0.06F, b * 0.91F + 0.09F);
	}

	@Override
	public boolean isFoggyAt(int x, int z) { return false; }

	@Override
	@Nullable
	public float[] getSunriseColor(float timeOfDay, float partialTicks) { return null; }

	@Override
	public boolean renderSky(ClientLevel level, int ticks, float pt, Matrix4f modelViewMat, Camera camera, Matrix4f projectionMat, boolean foggy, Runnable setupFog) {
		PoseStack p = new PoseStack();
		p.mulPose(modelViewMat);
		Matrix4f m = p.last().pose();
		float time = level.getGameTime() + pt;
		float day = Skies.timeOfDay(level, pt);
		// The cosine is doubled and offset, then clamped. At day 0 it gives 2.5, clamped to 1, and
		// at day 0.5 it gives -1.5, clamped to 0.
		float sunP = Mth.clamp(Mth.cos(day * Mth.TWO_PI) * 2 + 0.5F, 0, 1);
		float[] top = {Mth.lerp(sunP, 0.02F, 0.52F), Mth.lerp(sunP, 0.06F, 0.76F), Mth.lerp(sunP, 0.10F, 1.0F)};
		float[] mid = {Mth.lerp(sunP, 0.05F, 1.0F), Mth.lerp(sunP, 0.14F, 0.97F), Mth.lerp(sunP, 0.18F, 0.90F)};
		float[] low = {Mth.lerp(sunP, 0.02F, 0.8F), Mth.lerp(sunP, 0.05F, 0.82F), Mth.lerp(sunP, 0.08F, 0.80F)};
		// When Skies.late is set, only Neptune is drawn.
		boolean edge = !Skies.late;
		if (edge) SkyKit.dome(m, top, mid, low);
		RenderSystem.depthMask(false);
		if (edge) SkyKit.stars(m, time, 1.0F - sunP, -0.02F);
		float sunAngle = day * Mth.TWO_PI;
		Vec3 sunDir = new Vec3(-Mth.sin(sunAngle), Mth.cos(sunAngle), 0.18).normalize();
		// The sun is hidden below y = -0.2 and fades in until y = 0.05, where (0.25) × 4 reaches
		// full strength.
		if (edge && sunDir.y > -0.2) PlanetArt.skySun(m, sunDir, 4.2F, time, Mth.clamp((float) (sunDir.y + 0.2) * 4.0F, 0, 1));
		PlanetArt.skyPlanet(m, PlanetArt.atOrbit(8), NEPTUNE, 5.0F, time, 1, 0.55F + 0.45F * (1.0F - sunP));
		RenderSystem.depthMask(true);
		RenderSystem.defaultBlendFunc();
		RenderSystem.disableBlend();
		return true;
	}
}
