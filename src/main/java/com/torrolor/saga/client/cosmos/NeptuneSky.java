package com.torrolor.saga.client.cosmos;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.client.compat.DimensionSpecialEffects;
import com.torrolor.saga.client.compat.RenderSystem;
import com.torrolor.saga.client.compat.Skies;
import com.mojang.blaze3d.vertex.PoseStack;

import javax.annotation.Nullable;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Neptune sky: a fixed deep blue dome with stars, a ring band, a small
 * distant sun and Krickles glowing with a slow flicker.
 */
public final class NeptuneSky extends DimensionSpecialEffects {
	private static final Identifier RINGS = Aoso.id("textures/environment/neptune_rings.png");
	// Directions of the small distant sun and of Krickles.
	private static final Vec3 SUN = new Vec3(0.42, 0.55, 0.72);
	private static final Vec3 KRICKLES = new Vec3(-0.66, 0.24, -0.71);
	// Axis of the ring band.
	private static final Vec3 RING_POLE = new Vec3(0.20, 0.42, 1.0);

	public NeptuneSky() { super(Float.NaN, true, SkyType.NONE, false, false); }

	@Override
	public Vec3 getBrightnessDependentFogColor(Vec3 c, float b) { return new Vec3(0.11, 0.22, 0.42); }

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
		boolean edge = !Skies.late;
		// The dome colours are constant because this sky has no day cycle.
		if (edge) SkyKit.dome(m, new float[]{0.01F, 0.03F, 0.09F}, new float[]{0.10F, 0.22F, 0.46F}, new float[]{0.05F, 0.10F, 0.22F});

		RenderSystem.depthMask(false);
		if (edge) SkyKit.stars(m, time, 0.95F, -0.02F);
		// The ring band across the sky.
		SkyKit.band(m, RINGS, RING_POLE, 0.075F, 0.5F);
		if (edge) PlanetArt.skySun(m, SUN, 0.8F, time, 1);
		// Krickles: layered glow and a pulsing flare.
		float flare = 0.85F + 0.15F * Mth.sin(time * 0.07F);
		// Drawn in order: the wide outer glow, the flare, then two small full-white cores. Depth
		// writes are off, so later layers paint over earlier ones.
		PlanetArt.sky(m, PlanetArt.GLOW, KRICKLES, 4.0F, 0.0F, 1, 1, 0.95F, 0.80F, 0.75F * flare, true);
		PlanetArt.sky(m, PlanetArt.FLARE, KRICKLES, 3.2F * flare, 0.0F, 1, 1, 0.97F, 0.88F, 0.9F, true);
		PlanetArt.sky(m, PlanetArt.GLOW, KRICKLES, 1.1F, 0.0F, 1, 1, 1, 1, 1, true);
		PlanetArt.sky(m, PlanetArt.GLOW, KRICKLES, 0.55F, 0.0F, 1, 1, 1, 1, 1, true);

		// Depth writes and blend state are restored for the rendering that follows.
		RenderSystem.depthMask(true);
		RenderSystem.defaultBlendFunc();
		RenderSystem.disableBlend();
		return true;
	}
}
