package com.torrolor.saga.client.cosmos;

import com.torrolor.saga.client.compat.DimensionSpecialEffects;
import com.torrolor.saga.client.compat.RenderSystem;
import com.torrolor.saga.cosmos.Planet;
import com.torrolor.saga.cosmos.Voyages;
import com.mojang.blaze3d.vertex.PoseStack;

import javax.annotation.Nullable;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * The voyage sky: follows the current voyage phase, fading the departure
 * planet's atmosphere out on takeoff, streaming past the planets in between
 * during the cruise, and growing the destination on approach and entry.
 */
public final class OrbSky extends DimensionSpecialEffects {
	static final Vec3 FWD = new Vec3(0, 0, -1);
	static final Vec3 RIGHT = new Vec3(1, 0, 0);
	static final Vec3 UP = new Vec3(0, 1, 0);
	private static final Vec3 SUN = new Vec3(-0.55, 0.42, -0.72);

	public OrbSky() { super(Float.NaN, false, SkyType.NONE, false, false); }

	@Override
	public Vec3 getBrightnessDependentFogColor(Vec3 c, float b) { return Vec3.ZERO; }

	@Override
	public boolean isFoggyAt(int x, int z) { return false; }

	@Override
	@Nullable
	public float[] getSunriseColor(float timeOfDay, float partialTicks) { return null; }

	/**
	 * Smoothstep on a clamped input: 0→0, 0.5→0.5, 1→1, flat at both ends.
	 */
	private static float smooth(float p) { p = Mth.clamp(p, 0, 1); return p * p * (3 - 2 * p); }

	/** Unit vector straight ahead, raised by {@code pitch} degrees (negative is below the horizon). */
	private static Vec3 pitched(float pitch) {
		float r = pitch * Mth.DEG_TO_RAD;
		// Pitch 0 gives (0,0,-1), the same direction as FWD.
		return new Vec3(0.0, Mth.sin(r), -Mth.cos(r));
	}

	@Override
	public boolean renderSky(ClientLevel level, int ticks, float pt, Matrix4f modelViewMat, Camera camera, Matrix4f projectionMat, boolean foggy, Runnable setupFog) {
		PoseStack p = new PoseStack();
		p.mulPose(modelViewMat);
		Matrix4f m = p.last().pose();
		float time = level.getGameTime() + pt;
		Voyages.Phase ph = VoyageClient.phase;
		float t = VoyageClient.time(pt);
		// Null endpoints fall back to defaults, so the sky always has bodies to draw.
		Planet from = VoyageClient.from == null ? Planet.EARTH : VoyageClient.from;
		Planet to = VoyageClient.to == null ? Planet.KRICKLES : VoyageClient.to;
		float journey = VoyageClient.journey(pt);

		// Atmosphere strength: 1 near a planet, 0 in open space. It fades out
		// on takeoff and back in on entry.
		float home = 0;
		int cloudTint = 0;
		// Takeoff thins the atmosphere over the first 56 time units, and entry thickens it over
		// 49.
		if (ph == Voyages.Phase.TAKEOFF) { home = 1 - smooth(t / 56f); cloudTint = from.sky; }
		else if (ph == Voyages.Phase.ENTRY) { home = smooth(t / 49f); cloudTint = to.sky; }
		else if (ph == Voyages.Phase.LAND) { home = 1; cloudTint = to.sky; }

		SkyKit.dome(m, SkyKit.rgb(cloudTint, 0.55F * home), SkyKit.rgb(cloudTint, 1.0F * home), SkyKit.rgb(cloudTint, 0.35F * home));
		RenderSystem.depthMask(false);
		// Stars appear as the atmosphere fades.
		SkyKit.stars(m, time, 1.0F - home, -1.0F);
		float orbit = Mth.lerp(journey, from.orbit, to.orbit);
		if (ph == Voyages.Phase.NONE) orbit = 3.0F;
		// The sun size is 10/orbit clamped to 0.8..4. Orbit 8 gives 1.25, and NONE (orbit 3) gives
		// about 3.33.
		float sunSize = Mth.clamp(10f / orbit, 0.8F, 4.0F);
		PlanetArt.skySun(m, SUN, sunSize, time, 1 - home * 0.6F);

		float jump = switch (ph) {
			// Streaks start at t=62 of takeoff and reach full strength at t=107. On approach they
			// drop to 0.15 by t=70.
			case TAKEOFF -> smooth((t - 62) / 45f);
			case CRUISE -> 1;
			case APPROACH -> 1 - 0.85F * smooth(t / 70f);
			default -> 0;
		};
		SkyKit.streaks(m, FWD, time, jump);

		PlanetArt.Body bFrom = PlanetArt.of(from);
		PlanetArt.Body bTo = PlanetArt.of(to);
		switch (ph) {
			case TAKEOFF -> {
				// The departure planet shrinks below as you climb.
				float p2 = smooth(t / 110f);
				// Over 110 units the departure planet shrinks from 74° to 17° and rises from 72°
				// to 34° below the horizon. Its alpha reaches 1 at p2≈0.54.
				float deg = Mth.lerp(p2, 74f, 17f);
				PlanetArt.skyPlanet(m, bFrom, pitched(Mth.lerp(p2, -72f, -34f)), deg, time, 1, Math.min(1, 0.35F + p2 * 1.2F));
			}
			case CRUISE -> {
				// Planets on the orbits in between stream past on alternating
				// sides; the destination appears late in the cruise.
				float p2 = Mth.clamp(t / Math.max(1, VoyageClient.cruise), 0, 1);
				int lo = Math.min(from.orbit, to.orbit), hi = Math.max(from.orbit, to.orbit);
				// stages counts the orbits strictly between the endpoints, so neighbouring orbits
				// show no passing planets.
				int stages = hi - lo - 1;
				for (int s = 0; s < stages; s++) {
					// Planets come in travel order, whether outward or inward.
					int orb = from.orbit < to.orbit ? lo + 1 + s : hi - 1 - s;
					// Each planet passes at progress (s+1)/(stages+1), with off measured in steps
					// of 0.2 progress. With stages=3, s=0 is alongside at p2=0.25, and it is
					// skipped beyond ±0.28 of that point.
					float off = ((s + 1f) / (stages + 1f) - p2) / 0.20F;
					if (Math.abs(off) > 1.4F) continue;
					float shift = s % 2 == 0 ? 1 : -1;
					PlanetArt.Body b = PlanetArt.atOrbit(orb);
					// Positive off is ahead; as p2 grows, off falls and the planet slides behind.
					Vec3 dir = FWD.scale(off * 4).add(RIGHT.scale(shift)).add(UP.scale(0.22 * shift - 0.10));
					// The angular size comes from atan(0.045*size/distance), so planets swell as
					// they pass close.
					float deg = (float) Math.toDegrees(Math.atan(0.045 * b.size() / dir.length()));
					// Alpha is full within |off|≤1.0 and fades to 0 at 1.4.
					PlanetArt.skyPlanet(m, b, dir, deg, time, 1, Math.min(1, (1.4F - Math.abs(off)) * 2.5F));
				}
				// The destination fades in over p2 0.7 to 0.825 while growing from 0.30° to 1.6°.
				if (p2 > 0.7F) PlanetArt.skyPlanet(m, bTo, pitched(-6), Mth.lerp((p2 - 0.7F) / 0.3F, 0.30F, 1.6F), time, 1, Math.min(1, (p2 - 0.7F) * 8));
			}
			case APPROACH -> {
				// The destination grows and sinks lower as you approach.
				float p2 = Mth.clamp(t / 110f, 0, 1);
				// 1.6*46^p2 starts at the 1.6° the cruise ended on and reaches 73.6° at p2=1, just
				// under the 74° cap.
				float deg = 1.6F * (float) Math.pow(46, p2);
				// The pitch sinks from -6° to -32° along p2².
				PlanetArt.skyPlanet(m, bTo, pitched(-6 - 26 * p2 * p2), Math.min(deg, 74f), time, 1, 1);
			}
			case ENTRY -> // the destination fills the view below and fades as the atmosphere returns
				PlanetArt.skyPlanet(m, bTo, pitched(-60), 74f, time, 1, 1 - home);
			case NONE -> // no voyage: Earth hangs below
				PlanetArt.skyPlanet(m, PlanetArt.of(Planet.EARTH), pitched(-28), 14f, time, 1, 1);
			default -> {
			}
		}

		RenderSystem.depthMask(true);
		RenderSystem.defaultBlendFunc();
		RenderSystem.disableBlend();
		return true;
	}
}
