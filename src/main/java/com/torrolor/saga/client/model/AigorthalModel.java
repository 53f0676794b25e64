package com.torrolor.saga.client.model;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.anim.AnimSet;
import com.torrolor.saga.anim.Clip;
import com.torrolor.saga.anim.Preview;
import com.torrolor.saga.client.compat.HierarchicalModel;
import com.torrolor.saga.entity.Aigorthal;
import com.torrolor.saga.entity.AigorthalGait;
import com.torrolor.saga.registry.AosoSounds;
import com.torrolor.saga.underworld.Underworld;

import java.util.Arrays;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Aigorthal model: parts come from {@link GeoModel}, channel playback from {@link AnimSet}. On top of
 * the clips it adds procedural gait legs, arm IK, ornaments, a Verlet chain and the death shatter.
 */
public class AigorthalModel extends HierarchicalModel<Aigorthal> {
	public static final ModelLayerLocation LAYER = new ModelLayerLocation(Aoso.id("aigorthal"), "main");
	public static final GeoModel GEO = GeoModel.load("/assets/aoso/geo/aigorthal.geo");

	public static final float PX = 4f;

	public static final String[] CHANNELS = {
		"root.x","root.y","root.z","body.rx","body.ry","body.rz","torso.rx","torso.ry","torso.rz",
		"chest.rx","chest.ry","chest.rz","neck.rx","neck.ry","head.rx","head.ry","head.rz","jaw.rx",
		"halo.rz","halo.rx",
		"armR.rx","armR.ry","armR.rz","foreR.rx","foreR.ry","foreR.rz","handR.rx","handR.ry","handR.rz",
		"fingR.curl","fingR.splay","handR.ik",
		"armL.rx","armL.ry","armL.rz","foreL.rx","foreL.ry","foreL.rz","handL.rx","handL.ry","handL.rz",
		"fingL.curl","fingL.splay","handL.ik",
		"legsF.lift","plates.rx","thorns.k","core.k","candle.k",
		"still","nolook","nowalk"
	};

	/**
	 * These indices must match the positions of the names in CHANNELS.
	 */
	private static final int ROOT_X=0, ROOT_Y=1, ROOT_Z=2,
		BODY_RX=3, BODY_RY=4, BODY_RZ=5,
		TORSO_RX=6, TORSO_RY=7, TORSO_RZ=8,
		CHEST_RX=9, CHEST_RY=10, CHEST_RZ=11,
		NECK_RX=12, NECK_RY=13,
		HEAD_RX=14, HEAD_RY=15, HEAD_RZ=16, JAW_RX=17,
		HALO_RZ=18, HALO_RX=19,
		ARM=20, ARM_SIZE=12,
		LEGSF_LIFT=44, PLATES_RX=45, THORNS_K=46, CORE_K=47, CANDLE_K=48,
		STILL=49, NOLOOK=50, NOWALK=51;
	private static final int A_RX=0,A_RY=1,A_RZ=2,F_RX=3,F_RY=4,F_RZ=5,H_RX=6,H_RY=7,H_RZ=8,
		CURL=9,SPLAY=10,IK=11;

	private final ModelPart root;
	private final ModelPart[] P;

	private final int body, torso, chest, neck, head, jaw, halo, core, roots;
	private final int[] arm = new int[2], fore = new int[2], hand = new int[2];
	private final int[] candle = new int[2], flame = new int[2];
	private final int[][] fing = new int[2][];
	private final int[] leg = new int[10], fem = new int[10], tib = new int[10], foot = new int[10];
	private final int[] strands, links, plates, thorns, rootSegs, haloBits;
	private final float[] haloFall;

	private final Quaternionf[] restQ;
	private final Vector3f[] hipLocal = new Vector3f[10];
	private final float bodyX,bodyY,bodyZ,legA,legB;

	/** Chain anchor in the left hand's local space. */
	private final Vector3f chainAnchor;

	/** Model-space rotation of each candle in its bind pose. */
	private final Quaternionf[] candleRestWorld = new Quaternionf[2];

	/**
	 * This is replaced with fresh() on every frame.
	 */
	private AnimSet anims = AnimSet.load("aigorthal", CHANNELS);
	private final float[] v = new float[CHANNELS.length];
	private final float[] tmp = new float[CHANNELS.length];

	private double ex, ey, ez;
	private float fx, fz, rx, rz;

	public AigorthalModel(ModelPart root) {
		this.root = root;
		this.P = GEO.bind(root);
		body = GEO.index("body"); torso = GEO.index("torso"); chest = GEO.index("chest");
		neck = GEO.index("neck"); head = GEO.index("head"); jaw = GEO.index("jaw");
		halo = GEO.index("halo"); core = GEO.index("core"); roots = GEO.index("roots");

		String[] side = {"R", "L"};
		for (int s = 0; s < 2; s++) {
			arm[s] = GEO.index("arm" + side[s]); fore[s] = GEO.index("fore" + side[s]);
			hand[s] = GEO.index("hand" + side[s]);
			candle[s] = GEO.index("candle" + side[s]); flame[s] = GEO.index("flame" + side[s]);
			java.util.List<Integer> fg = new java.util.ArrayList<>();
			for (int fr = 0; fr < 5; fr++) for (int k = 0; k < 3; k++)
				if (GEO.has("fing" + side[s] + "_" + fr + "_" + k)) fg.add(GEO.index("fing" + side[s] + "_" + fr + "_" + k));
			fing[s] = fg.stream().mapToInt(Integer::intValue).toArray();
		}
		for (int i = 0; i < 10; i++) {
			leg[i] = GEO.index("leg_" + i); fem[i] = GEO.index("fem_" + i);
			tib[i] = GEO.index("tib_" + i); foot[i] = GEO.index("foot_" + i);
		}
		strands = all("strand_");
		links = new int[18];
		for (int i = 0; i < 18; i++) links[i] = GEO.index("link_" + i);
		java.util.List<Integer> pl = new java.util.ArrayList<>(), th = new java.util.ArrayList<>(),
			rs = new java.util.ArrayList<>(), hb = new java.util.ArrayList<>();
		for (int i = 0; i < GEO.size(); i++) {
			String nm = GEO.names[i];
			if (nm.matches("plate_\\d+")) pl.add(i);
			else if (nm.matches("thorn_\\d+_0")) th.add(i);
			else if (nm.matches("root_\\d+_\\d+")) rs.add(i);
			// This check is separate from the name checks, so a plate or thorn under the halo also
			// counts as a halo bit.
			if (GEO.parent[i] == halo) hb.add(i);
		}
		plates = pl.stream().mapToInt(Integer::intValue).toArray();
		thorns = th.stream().mapToInt(Integer::intValue).toArray();
		rootSegs = rs.stream().mapToInt(Integer::intValue).toArray();
		haloBits = hb.stream().mapToInt(Integer::intValue).toArray();
		haloFall = new float[haloBits.length];
		Random seed = new Random(606);
		for (int i = 0; i < haloFall.length; i++) haloFall[i] = seed.nextFloat();

		restQ = new Quaternionf[GEO.size()];
		for (int i = 0; i < GEO.size(); i++) {
			float[] r = GEO.rest[i];
			restQ[i] = new Quaternionf().rotationZYX(r[5], r[4], r[3]);
		}
		float[] br = GEO.rest[body]; bodyX = br[0]; bodyY = br[1]; bodyZ = br[2];
		for (int i = 0; i < 10; i++) {
			float[] lr = GEO.rest[leg[i]];
			hipLocal[i] = new Vector3f(lr[0]-bodyX, lr[1]-bodyY, lr[2]-bodyZ);
		}
		// The femur length is the tib's rest offset, and the shin length is the foot's rest
		// offset. These come from leg 0 and are used for all ten legs.
		legA = GEO.rest[tib[0]][1];
		legB = GEO.rest[foot[0]][1];
		chainAnchor = new Vector3f(0, 12.42f, 0);
		resetAll();
		// The candle's bind rotation is read after resetAll, so it is taken from the rest pose.
		for (int c = 0; c < 2; c++) candleRestWorld[c] = GEO.worldRot(P, candle[c], new Quaternionf());
	}

	private int[] all(String prefix) {
		java.util.List<Integer> l = new java.util.ArrayList<>();
		for (int i = 0; i < GEO.size(); i++) if (GEO.names[i].startsWith(prefix)) l.add(i);
		return l.stream().mapToInt(Integer::intValue).toArray();
	}

	public static LayerDefinition createBodyLayer() { return GEO.layer(); }

	@Override public ModelPart root() { return root; }
	public ModelPart[] parts() { return P; }

	private void resetAll() { for (ModelPart q : P) { q.resetPose(); q.visible = true; } }

	private static String clipOf(int a, Aigorthal bo) {
		return switch (a) {
			case 4 -> bo.side()==0?"graspR":"graspL";
			case 2 -> "pierce"; case 3 -> bo.side()==0?"reapR":"reapL";
			case 5 -> "lash"; case 6 -> "volley";
			case 7 -> "devour"; case 8 -> "flare";
			case 9 -> "rise"; case 10 -> "rings";
			case 11 -> "scream"; case 12 -> "frenzy";
			case 13 -> "phase"; case 14 -> "stagger";
			case 15 -> "intro"; case 16 -> "vise";
			case 17 -> "rear"; default -> "idle";
		};
	}

	// ───────── pulse heart ─────────
	// The heartbeat is two Gaussian peaks per cycle: a main beat and a smaller second one.

	/** Pulse strength at time f for a cycle of length c: peaks near 5% and 20% of the cycle. */
	public static float beat(float f, float c) {
		// This is the phase as a fraction of the cycle. Example: c = 2.1 and f = 2.205 give 0.05,
		// the main peak, with a value of about 1.
		f = (f % c) / c;
		return (float)Math.exp(-Math.pow((f - 0.05f) / 0.035f, 2))
			+ 0.7f * (float)Math.exp(-Math.pow((f - 0.2f) / 0.045f, 2));
	}

	/** Seconds per beat: faster in later phases; while dying it slows, then races as the body bursts. */
	public static float period(Aigorthal bo) {
		float ds = bo.deathSeconds();
		// Up to 8.4 s the period grows linearly. At 8.4 s it is 2.1 + 8.4·0.3 = 4.62, and from
		// there it eases quadratically down to 0.2 at 11 s, so the curve is continuous.
		if (ds >= 0) return ds < 8.4f ? 2.1f + ds * 0.3f : Mth.lerp(Mth.clamp((ds - 8.4f) / (11f - 8.4f), 0, 1) * Mth.clamp((ds - 8.4f) / (11f - 8.4f), 0, 1), 4.62f, 0.2f);
		return bo.phase() == 3 ? 1.45f : bo.phase() == 2 ? 1.75f : 2.1f;
	}

	// ───────── frame ─────────

	/** Entity position and body-yaw basis for this frame, used by {@link #toModel(Vec3, Vector3f)}
	 *  and {@link #toWorld(Vector3f)}. */
	private void frame(Aigorthal bo, float pt) {
		ex = Mth.lerp(pt, bo.xo, bo.getX()); ey = Mth.lerp(pt, bo.yo, bo.getY()); ez = Mth.lerp(pt, bo.zo, bo.getZ());
		float a = Mth.rotLerp(pt, bo.yBodyRotO, bo.yBodyRot) * Mth.DEG_TO_RAD;
		// Forward is (-sin, cos) of the body yaw, and right is the forward vector turned a
		// quarter.
		fx = -Mth.sin(a); fz = Mth.cos(a); rx = -fz; rz = fx;
	}

	/** World point → model space (pixels, y pointing down from 24). */
	private Vector3f toModel(Vec3 w, Vector3f out) {
		double dx = w.x - ex, dy = w.y - ey, dz = w.z - ez;
		// One block is PX = 4 model units. Example: a point 2 blocks above the feet has y = 24 - 8
		// = 16.
		return out.set(-(float)(dx * rx + dz * rz) * PX, 24f - (float)dy * PX, -(float)(dx * fx + dz * fz) * PX);
	}
	private Vec3 toWorld(Vector3f m) {
		// This is the exact inverse of toModel. The right and forward vectors are unit length and
		// orthogonal, so projecting and re-adding them round-trips.
		double wx = -m.x / PX, wy = (24 - m.y) / PX, wz = -m.z / PX;
		return new Vec3(ex + rx * wx + fx * wz, ey + wy, ez + rz * wx + fz * wz);
	}

	@Override
	public void setupAnim(Aigorthal bo, float wl, float ws, float ageInTicks, float nyaw, float pitch) {
		resetAll();
		float pt = ageInTicks - bo.tickCount;
		frame(bo, pt);

		// Once this entity has shattered, the gib simulation owns the model.
		float ds = bo.deathSeconds();
		// Gib state is held per model and keyed by entity id. Only one entity's shatter is kept.
		// Another entity passing 11 s goes through the full pose and re-snapshots, taking it over.
		if (ds < 11f || bo.getId() != gibOf) trails.clear();
		if (ds >= 11f && bo.getId() == gibOf && gibW0 != null) { applyGibs(bo, ds); return; }
		// Clearing gibOf before 11 s makes the next crossing of 11 s take a fresh snapshot.
		if (ds < 11f) gibOf = Integer.MIN_VALUE;
		Arrays.fill(v, 0);
		AnimSet a = anims = anims.fresh();
		float death = bo.deathSeconds(), clock = ageInTicks / 20f;

		Preview pv = Preview.get("aigorthal");
		if (pv != null && a.has(pv.clip)) {
			Clip k = a.clip(pv.clip);
			k.addTo(v, pv.time(k.length), 1.0f);
		} else if (death >= 0) {
			// fade reaches 1 at 0.4 s, and after that the live clips are no longer played.
			float fade = AnimSet.smooth(death / 0.4f);
			if (fade < 1) {
				a.play(v, bo.clock, pt, s -> clipOf(s, bo));
				for (int i = 0; i < v.length; i++) v[i] *= (1 - fade);
			}
			a.clip("death").addTo(v, death, fade);
		} else {
			a.play(v, bo.clock, pt, s -> clipOf(s, bo));
		}

		// macro layers — gated by `still`
		float g = 1 - Mth.clamp(v[STILL], 0, 1);
		float breathe = Mth.sin(clock * 1.3f);
		v[TORSO_RX] += 0.012f * breathe * g; v[CHEST_RX] -= 0.018f * breathe * g;
		v[NECK_RX] += 0.020f * Mth.sin(clock * 0.7f + 1) * g;
		v[HEAD_RZ] += 0.03f * Mth.sin(clock * 0.43f) * g;
		v[JAW_RX] += (0.04f + 0.03f * Mth.sin(clock * 0.9f)) * g;
		v[ARM + A_RZ] += 0.02f * Mth.sin(clock * 0.8f) * g;
		v[ARM + ARM_SIZE + A_RZ] -= 0.02f * Mth.sin(clock * 0.8f + 0.6f) * g;

		// The order matters. Legs read the body pose, arm IK reads the world transforms of the
		// posed upper body, and the chain anchors to the left hand after the arms are posed.
		poseBody(bo, v, pt, clock);
		poseUpper(bo, v, pt, clock);
		poseArms(bo, v, pt, clock);
		poseLegs(bo, v, pt);
		poseOrnaments(bo, v, pt, clock, death);
		poseChain(bo, pt, ageInTicks);
		// 11 s into the death the posed body is snapshotted and breaks apart.
		if (death >= 11f) { snapshot(bo); applyGibs(bo, death); }
	}

	// ───────── shattering ─────────
	// At the end of the death clip each part snapshots its model transform and stops following its
	// parent. From then on every part follows its own ballistic path — gravity toward the ground,
	// initial velocity outward from the core (nearer and smaller parts fly faster), spin about a
	// per-part axis — until it lands, and each part burns out at its own time. Client particles
	// and a sound mark landings and burn-outs.

	private int gibOf = Integer.MIN_VALUE;
	private Matrix4f[] gibW0, gibWd, gibInv;
	private Vector3f[] gibC0, gibV, gibAxis;
	private float[] gibSpin, gibLand, gibBurn, gibSize;
	private boolean[] gibVis, gibLanded, gibGone;
	private final Matrix4f scratch = new Matrix4f(); private final Vector3f scratch2 = new Vector3f();
	/** Fling trails: x,y,z,dx,dy,dz in world coordinates (this frame's segment),
	 *  floats[6] = base half-width. Read by the renderer. */
	public final java.util.List<float[]> trails = new java.util.ArrayList<>();

	private void snapshot(Aigorthal bo) {
		int n = P.length; gibOf = bo.getId();
		gibW0 = new Matrix4f[n]; gibWd = new Matrix4f[n]; gibInv = new Matrix4f[n]; gibC0 = new Vector3f[n];
		gibV = new Vector3f[n]; gibAxis = new Vector3f[n]; gibSpin = new float[n]; gibLand = new float[n];
		gibBurn = new float[n]; gibSize = new float[n]; gibVis = new boolean[n]; gibLanded = new boolean[n]; gibGone = new boolean[n];
		// Seeding by entity id gives every client the same flight paths for the same entity.
		java.util.Random rng = new java.util.Random(bo.getId() * 7919L + 11);
		float[] coreC = GEO.centre(core);
		Vector3f blast = GEO.world(P, core, new Matrix4f()).transformPosition(coreC[0], coreC[1], coreC[2], new Vector3f());
		// Parts burn out between 16.6 and 18.5 s into the death (19 - 2.4, plus up to 1.9).
		float burnT = 19f;
		for (int i = 0; i < n; i++) {
			gibW0[i] = GEO.world(P, i, new Matrix4f());
			gibWd[i] = new Matrix4f(); gibInv[i] = new Matrix4f();
			float[] c = GEO.centre(i); gibSize[i] = c[3];
			gibC0[i] = gibW0[i].transformPosition(c[0], c[1], c[2], new Vector3f());
			gibVis[i] = P[i].visible;
			Vector3f away = new Vector3f(gibC0[i]).sub(blast);
			float dist = away.length();
			if (dist < 1e-3f) away.set(0, -1, 0); else away.div(dist);
			// Example: proximity is 1 at the blast and 0.5 at 140 units away.
			float proximity = 1f / (1 + dist / 140f);
			// Larger parts launch slower and spin less.
			float small = 1f / (float)Math.sqrt(1 + c[3] / 24f);
			Vector3f v = new Vector3f(away.x, 0, away.z);
			if (v.lengthSquared() < 1e-4f) v.set(rng.nextFloat() - .5f, 0, rng.nextFloat() - .5f);
			v.normalize().mul((34f + rng.nextFloat() * 64f) * (0.45f + proximity) * small);
			// A negative y points up in model space. Parts above the core (away.y < 0) get up to
			// 30 more upward speed.
			v.y = (-(46f + rng.nextFloat() * 96f) * (0.35f + proximity) * small) + Math.min(0f, away.y) * 30f;
			v.add((rng.nextFloat() - .5f) * 26f, 0, (rng.nextFloat() - .5f) * 26f);
			gibV[i] = v;
			gibAxis[i] = new Vector3f(rng.nextFloat() - .5f, rng.nextFloat() - .5f, rng.nextFloat() - .5f);
			// The if guards only the fallback. normalize always runs.
			if (gibAxis[i].lengthSquared() < 1e-4f) gibAxis[i].set(1, 0, 0); gibAxis[i].normalize();
			gibSpin[i] = (2f + rng.nextFloat() * 9f) * small;
			gibLand[i] = landTime(gibC0[i], v, c[3]);
			gibBurn[i] = burnT - 2.4f + rng.nextFloat() * 1.9f;
		}
	}

	/** Seconds until a part launched from c0 with velocity v0 reaches the ground below where it
	 *  comes down (terrain height if known; otherwise it keeps falling far below). Larger parts
	 *  sink a little further into the ground. */
	private float landTime(Vector3f c0, Vector3f v0, float size) {
		float drop = Math.min(size * 0.3f, 6f), floor = 24f - drop;
		float t = solve(c0.y, v0.y, floor);
		ClientLevel lv = Minecraft.getInstance().level;
		if (lv != null) {
			Vec3 w = toWorld(new Vector3f(c0.x + v0.x * t, floor, c0.z + v0.z * t));
			int sy = lv.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING,
				net.minecraft.util.Mth.floor(w.x), net.minecraft.util.Mth.floor(w.z));
			// Any height that is not above the bottom of the world plus one counts as no ground.
			// The landing is clamped to 160 units above and 400 units below the flat floor. The x
			// and z used here come from the flat-floor time and are not re-solved.
			float land = sy > lv.getMinY() + 1
				? Mth.clamp(24f - (float)(sy - ey) * PX, floor - 160f, floor + 400f) - drop
				: floor + 400f; // no ground under this point
			t = solve(c0.y, v0.y, land);
		}
		return Math.max(0.1f, t);
	}
	private static float solve(float y0, float vy, float land) {
		// This is the positive root of y0 + vy·t + G·t²/2 = land. A negative discriminant means
		// the level is never reached, and the result is the 0.1 s floor.
		float disc = vy * vy + 2f * G * (land - y0);
		return disc < 0 ? 0.1f : (float)((-vy + Math.sqrt(disc)) / G);
	}
	private static final float G = 84f; // model units / s²

	/** Pose every part along its flight ballistic (parent transforms cancel out), then latch landing/burn events from the parts' real end positions. */
	private void applyGibs(Aigorthal bo, float death) {
		float t = death - 11f;
		int n = P.length;
		ClientLevel lv = Minecraft.getInstance().level;
		// Inside this method fx is this unseeded Random for cosmetic effects, not the forward
		// component.
		java.util.Random fx = new java.util.Random();
		trails.clear();
		for (int i = 0; i < n; i++) {
			float tc = Math.min(t, gibLand[i]); // grounded parts stop moving
			Vector3f c0 = gibC0[i], g = gibV[i];
			// 42 is G / 2. The y axis grows downward, so gravity adds height. tc stops at gibLand,
			// so grounded parts freeze where they landed.
			float x = c0.x + g.x * tc, y = c0.y + g.y * tc + 42f * tc * tc, z = c0.z + g.z * tc;
			// Read right to left: move the part back to its launch centre, spin it there about its
			// own axis, then move it to its flight position. The part tumbles about its own
			// centre, not about the model origin.
			Matrix4f T = gibWd[i].identity().translate(x, y, z)
				.rotate(gibSpin[i] * tc, gibAxis[i])
				.translate(-c0.x, -c0.y, -c0.z).mul(gibW0[i]);
			// Each part's transform must equal T in model space, so its local transform cancels
			// the parent's. The parent's gibInv is from this pass only when the parent's index is
			// lower than the child's; otherwise it still holds the previous frame's value.
			gibInv[i].set(T).invertAffine();
			int pidx = GEO.parent[i];
			Matrix4f local = pidx < 0 ? scratch.set(T) : scratch.set(gibInv[pidx]).mul(T);
			ModelPart p = P[i];
			p.x = local.m30(); p.y = local.m31(); p.z = local.m32();
			local.getScale(scratch2);
			GeoModel.setRot(p, local.getNormalizedRotation(q0));
			p.xScale = scratch2.x; p.yScale = scratch2.y; p.zScale = scratch2.z;
			boolean dead = death >= gibBurn[i]; // burnt out
			// A part hidden at snapshot time stays hidden.
			p.visible = gibVis[i] && !dead;
			if (!gibVis[i] || lv == null) continue;
			float size = gibSize[i];
			Vector3f live = new Vector3f(x, y, z);
			if (t < gibLand[i]) {
				// In flight: larger parts leave a streak along their current velocity.
				if (size >= 9f && trails.size() < 48) {
					Vec3 p0 = toWorld(live),
						p1 = toWorld(new Vector3f(x + g.x * 0.05f, y + (g.y + 84f * tc) * 0.05f, z + g.z * 0.05f));
					// Example: size 16 gives a half-width of 1.8. The cap is 2.6.
					float half = Math.min(2.6f, size / 4f * 0.45f);
					trails.add(new float[]{(float)p0.x,(float)p0.y,(float)p0.z,
						(float)(p1.x - p0.x),(float)(p1.y - p0.y),(float)(p1.z - p0.z), half});
				}
			} else if (!gibLanded[i]) {
				// This latch makes landing effects fire once per part.
				gibLanded[i] = true;
				Vec3 w = toWorld(live);
				if (size >= 6f) {
					for (int s2 = 0; s2 < 3; s2++) lv.addAlwaysVisibleParticle(net.minecraft.core.particles.ParticleTypes.LARGE_SMOKE, true,
						w.x + fx.nextGaussian() * .6, w.y + .3, w.z + fx.nextGaussian() * .6, 0, .06, 0);
					lv.addAlwaysVisibleParticle(net.minecraft.core.particles.ParticleTypes.FLAME, true, w.x, w.y + .3, w.z, 0, .05, 0);
					lv.addAlwaysVisibleParticle(net.minecraft.core.particles.ParticleTypes.LAVA, true, w.x, w.y + .3, w.z, 0, 0, 0);
					if (size >= 18f) // heavy parts thud on landing
						lv.playLocalSound(w.x, w.y, w.z, AosoSounds.AIGORTHAL_STEP.get(), SoundSource.HOSTILE, 3f, 0.6f + fx.nextFloat() * 0.3f, false);
				} else if (fx.nextInt(3) == 0)
					lv.addAlwaysVisibleParticle(net.minecraft.core.particles.ParticleTypes.SMOKE, true, w.x, w.y + .2, w.z, 0, .04, 0);
			} else if (!dead && size >= 12f && fx.nextInt(90) == 0) {
				// Heavy parts smolder on the floor. Low and rare.
				Vec3 w = toWorld(live);
				lv.addAlwaysVisibleParticle(net.minecraft.core.particles.ParticleTypes.CAMPFIRE_COSY_SMOKE, true,
					w.x + fx.nextGaussian() * .4, w.y + .4, w.z + fx.nextGaussian() * .4, 0, .05, 0);
			}
			// A part that burns out leaves a flame, and larger ones smoke and embers.
			if (dead && !gibGone[i]) {
				// This latch makes burn-out effects fire once per part.
				gibGone[i] = true;
				Vec3 w = toWorld(live);
				lv.addAlwaysVisibleParticle(net.minecraft.core.particles.ParticleTypes.FLAME, true, w.x, w.y + .2, w.z, fx.nextGaussian()*.03, .08, fx.nextGaussian()*.03);
				if (size >= 6f) {
					lv.addAlwaysVisibleParticle(net.minecraft.core.particles.ParticleTypes.LARGE_SMOKE, true, w.x, w.y + .4, w.z, 0, .08, 0);
					lv.addAlwaysVisibleParticle(Underworld.EMBER.get(), true, w.x, w.y + .4, w.z, fx.nextGaussian()*.06, .12, fx.nextGaussian()*.06);
				}
			}
		}
	}

	// ───────── body ─────────

	private void poseBody(Aigorthal bo, float[] a, float pt, float clock) {
		var M = P[body];
		float yf = 0, yb = 0, l = 0, r = 0;
		if (bo.gait.ready())
			for (int i = 0; i < 10; i++) {
				Vec3 p = bo.gait.at(i, pt);
				if (p == null) continue;
				float h = (float)(p.y - ey);
				// Legs 0 to 3 set the front height and legs 6 to 9 the back height. Legs 4 and 5
				// affect only the side tilt.
				if (i < 4) yf += h / 4; if (i >= 6) yb += h / 4;
				if ((i & 1) == 0) l += h / 5; else r += h / 5;
			}
		float sc = 0.8f;
		float gp = (float)Math.atan2(yf - yb, 85.0) * sc;
		float gr = (float)Math.atan2(l - r, 95.0) * sc;
		// slight roll toward the side with more legs stepping
		float settle = 0;
		for (int i = 0; i < 10; i++)
			if (bo.gait.stepping(i)) settle += (i & 1) == 0 ? 1 : -1;
		// Model y points down. Example: both ends 1 block up raise the body by 2 units.
		M.x = bodyX + a[ROOT_X]; M.y = bodyY + a[ROOT_Y] - (yf + yb) * 0.5f * PX * 0.5f;
		M.z = bodyZ + a[ROOT_Z];
		M.xRot += a[BODY_RX] - gp; M.yRot += a[BODY_RY]; M.zRot += a[BODY_RZ] + gr + 0.012f * settle;

		// plates — every other plate swings less
		for (int i = 0; i < plates.length; i++)
			P[plates[i]].xRot += a[PLATES_RX] * (i % 2 == 0 ? 1f : 0.7f);
		// thorn jitter
		float k = a[THORNS_K];
		if (k > .001f) for (int i = 0; i < thorns.length; i++) {
			float flick = Mth.sin(clock * 31 + i * 1.7f);
			P[thorns[i]].xRot += k * 0.12f * flick;
			P[thorns[i]].zRot += k * 0.12f * Mth.sin(clock * 27 + i * 2.3f);
		}
	}

	// ───────── upper body ─────────

	private void poseUpper(Aigorthal bo, float[] a, float pt, float clock) {
		var tr = P[torso]; var ch = P[chest]; var ck = P[neck]; var hd = P[head];
		tr.xRot += a[TORSO_RX]; tr.yRot += a[TORSO_RY]; tr.zRot += a[TORSO_RZ];
		ch.xRot += a[CHEST_RX]; ch.yRot += a[CHEST_RY]; ch.zRot += a[CHEST_RZ];
		ck.xRot += a[NECK_RX]; ck.yRot += a[NECK_RY];
		hd.xRot += a[HEAD_RX]; hd.yRot += a[HEAD_RY]; hd.zRot += a[HEAD_RZ];
		P[jaw].xRot += a[JAW_RX];
		// The head tracks the local player while alive; `nolook` fades the tracking out.
		float look = 1 - Mth.clamp(a[NOLOOK], 0, 1);
		Player pp = Minecraft.getInstance().player;
		if (look > 0 && pp != null && bo.deathTime == 0) {
			Vector3f eye = toModel(pp.getEyePosition(pt), new Vector3f());
			Vector3f h = GEO.point(P, head, 0, 0, 0, new Vector3f());
			// The eye vector is brought into neck space so the head angles are local.
			Quaternionf pi = GEO.worldRot(P, neck, new Quaternionf()).conjugate();
			eye.sub(h).rotate(pi);
			// Yaw is clamped to ±0.6 rad, then scaled, so it reaches at most 0.48.
			hd.yRot += Mth.clamp((float)Math.atan2(-eye.x, -eye.z), -0.6f, 0.6f) * look * 0.8f;
			hd.xRot += Mth.clamp((float)Math.atan2(eye.y, Math.sqrt(eye.x * eye.x + eye.z * eye.z)), -0.35f, 0.45f) * look * 0.6f;
		}
	}

	// ───────── limbs ─────────

	private final Quaternionf q0 = new Quaternionf(), q1 = new Quaternionf(), q2 = new Quaternionf();

	/** Sets a part's rotation to the channel rotation applied on top of its rest rotation; all-zero leaves the pose alone. */
	private void turn(int idx, float rx, float ry, float rz) {
		// Otherwise the rotation is replaced, not added to, with Z, Y and X order matching the
		// rest quaternion.
		if (rx == 0 && ry == 0 && rz == 0) return;
		GeoModel.setRot(P[idx], q0.rotationZYX(rz, ry, rx).mul(restQ[idx]));
	}

	private void poseArms(Aigorthal bo, float[] a, float pt, float clock) {
		for (int s = 0; s < 2; s++) {
			// Right uses channels 20 to 31 and left uses 32 to 43, matching the order in CHANNELS.
			int b = ARM + s * ARM_SIZE;
			turn(arm[s], a[b + A_RX], a[b + A_RY], a[b + A_RZ]);
			turn(fore[s], a[b + F_RX], a[b + F_RY], a[b + F_RZ]);
			turn(hand[s], a[b + H_RX], a[b + H_RY], a[b + H_RZ]);
			float curl = a[b + CURL], splay = a[b + SPLAY];
			for (int fi = 0; fi < fing[s].length; fi++) {
				var f = P[fing[s][fi]];
				String nm = GEO.names[fing[s][fi]];
				// This reads the finger digit from names of the form fingR_<finger>_<segment>. It
				// holds only while both numbers are single digits.
				int ph = nm.charAt(nm.length() - 3) - '0';
				// finger 4 curls less than the others
				float kr = ph == 4 ? 0.6f : 1.0f;
				f.xRot -= curl * kr;
				// Only the base segment splays. Example: finger 0 gets -0.18·splay and finger 4
				// gets +0.3·splay, mirrored on the left side.
				if (nm.endsWith("_0")) f.zRot += splay * (ph - 1.5f) * 0.12f * (s == 0 ? 1 : -1);
			}
			// arm IK: the `ik` channel blends the arm toward the hand's target point
			float ik = Mth.clamp(a[b + IK], 0, 1);
			if (ik > .001f) {
				Vec3 wp = handMark(bo, s, pt);
				if (wp != null) reach(s, toModel(wp, new Vector3f()), ik);
			}
		}
	}

	/** World point each hand reaches for in the current state. */
	private Vec3 handMark(Aigorthal bo, int s, float pt) {
		int act = bo.getState(); float sp = bo.stateTime(pt);
		Vec3 home;
		// State numbers follow clipOf: 4 grasp, 3 reap, 16 vise, 7 devour, 14 stagger, 15 intro.
		if (act == 4 && s == bo.side()) home = bo.target();
		else if (act == 3 && s == bo.side()) home = bo.reapPoint(sp, s);
		else if (act == 16) home = bo.visePoint(sp, s);
		else if (act == 7) home = bo.local(s == 0 ? 24 : -24, 0, 76);
		else if (act == 14 || bo.deathTime > 0) home = bo.local(s == 0 ? 30 : -30, 0, 62);
		else if (act == 15) home = bo.local(s == 0 ? 34 : -34, 0, 64);
		else home = bo.local(s == 0 ? 30 : -30, 0, 58);
		// Rest the hand just above the ground, pulled slightly toward the body.
		double gy = AigorthalGait.ground(bo.level(), home.x, home.z, bo.getY());
		Vec3 out = bo.position().subtract(home).multiply(1, 0, 1);
		Vec3 n = out.lengthSqr() < 1e-4 ? Vec3.ZERO : out.normalize();
		// Example: the hand sits 6.5 blocks above the ground and 2.5 blocks toward the entity
		// horizontally.
		return new Vec3(home.x, gy + 6.5, home.z).add(n.scale(2.5));
	}

	/** Two-bone analytic IK in model space; rotations are converted back to parent-local on write. */
	private void reach(int s, Vector3f target, float weight) {
		Matrix4f t = new Matrix4f();
		Vector3f A = GEO.world(P, arm[s], t).getTranslation(new Vector3f());
		Vector3f B = GEO.world(P, fore[s], t).getTranslation(new Vector3f());
		Vector3f W = GEO.world(P, hand[s], t).getTranslation(new Vector3f());
		float L1 = B.distance(A), L2 = W.distance(B);
		Vector3f dir = new Vector3f(target).sub(A);
		// The distance is kept away from fully folded and fully straight, so cosA stays in range.
		float d = Mth.clamp(dir.length(), Math.abs(L1 - L2) + 1f, (L1 + L2) * 0.999f);
		Vector3f n = new Vector3f(dir).normalize();
		Vector3f pole = new Vector3f(B).sub(A);
		// Only the part of the current elbow offset perpendicular to the reach is kept, so the
		// elbow keeps bending the way it already points.
		pole.sub(new Vector3f(n).mul(pole.dot(n)));
		if (pole.lengthSquared() < 1e-3f) pole.set(s == 0 ? 1 : -1, -.4f, .3f);
		pole.normalize();
		float cosA = (L1 * L1 + d * d - L2 * L2) / (2 * L1 * d);
		float sinA = (float)Math.sqrt(Math.max(0, 1 - cosA * cosA));
		Vector3f e = new Vector3f(A).add(new Vector3f(n).mul(L1 * cosA)).add(pole.mul(L1 * sinA));
		// upper arm: swing so the elbow lands on e, blended from identity by weight
		Quaternionf bend = new Quaternionf().rotationTo(new Vector3f(B).sub(A), new Vector3f(e).sub(A));
		Quaternionf id = new Quaternionf();
		Quaternionf bendW = new Quaternionf(id).slerp(bend, weight);
		Quaternionf pFore = GEO.worldRot(P, GEO.parent[arm[s]], new Quaternionf()), rFore = GEO.worldRot(P, arm[s], new Quaternionf());
		// bendW is a model-space delta. Multiplying by the conjugate of the parent's world
		// rotation turns it back into a local rotation.
		GeoModel.setRot(P[arm[s]], new Quaternionf(pFore).conjugate().mul(new Quaternionf(bendW).mul(rFore)));
		// The forearm and hand moved with the upper arm, so their positions are read again.
		t = new Matrix4f();
		B = GEO.world(P, fore[s], t).getTranslation(new Vector3f());
		W = GEO.world(P, hand[s], t).getTranslation(new Vector3f());
		Quaternionf grip = new Quaternionf().rotationTo(new Vector3f(W).sub(B), new Vector3f(target).sub(B));
		Quaternionf gripW = new Quaternionf(id).slerp(grip, weight);
		Quaternionf pArm = GEO.worldRot(P, arm[s], new Quaternionf()), rArm = GEO.worldRot(P, fore[s], new Quaternionf());
		GeoModel.setRot(P[fore[s]], new Quaternionf(pArm).conjugate().mul(new Quaternionf(gripW).mul(rArm)));
	}

	// ───────── legs ─────────

	private void poseLegs(Aigorthal bo, float[] a, float pt) {
		var bdy = P[body];
		Quaternionf bq = new Quaternionf().rotationZYX(bdy.zRot, bdy.yRot, bdy.xRot);
		Vector3f hip = new Vector3f(), tgt = new Vector3f();
		for (int i = 0; i < 10; i++) {
			// The hip is the body-relative rest offset turned by the body's current rotation (ZYX
			// order) and moved to the body position.
			bq.transform(hipLocal[i], hip).add(bdy.x, bdy.y, bdy.z);
			Vec3 w = bo.gait.at(i, pt);
			// With no gait foot, the target is the leg's rest x and z at model height 12.
			if (w == null) tgt.set(GEO.rest[leg[i]][0], 12, GEO.rest[leg[i]][2]);
			else toModel(w, tgt);
			if (i < 2 && a[LEGSF_LIFT] != 0) { // rearing: front legs lift up and back toward the body
				// Example: a lift of 100 gives a blend of 0.7, and 143 or more gives a full blend.
				float L = Mth.clamp(a[LEGSF_LIFT] / 100f, 0, 1.5f);
				tgt.lerp(new Vector3f(hip).add(0, 40f, -30f), Math.min(1, L * 0.7f));
			}
			reachLeg(i, hip, tgt);
		}
	}

	private void reachLeg(int i, Vector3f hip, Vector3f foot3) {
		ModelPart L = P[leg[i]];
		L.x = hip.x; L.y = hip.y; L.z = hip.z;
		float dx = foot3.x - hip.x, dz = foot3.z - hip.z;
		float hl = (float)Math.sqrt(dx * dx + dz * dz);
		// Inside 8 units horizontally the atan2 direction is unstable, so the rest yaw is kept.
		float yaw = hl < 8 ? GEO.rest[leg[i]][4] : (float)Math.atan2(-dx, -dz);
		L.xRot = 0; L.yRot = yaw; L.zRot = 0;
		// The clamp keeps the acos argument valid and the leg from locking fully straight.
		float A = legA, B = legB, dLen = Mth.clamp((float)Math.sqrt(hl * hl + (foot3.y - hip.y) * (foot3.y - hip.y)), Math.abs(A - B) + 1, (A + B) * .998f);
		float hipAng = (float)Math.atan2(hl, foot3.y - hip.y);
		float kneeA = hipAng + (float)Math.acos(Mth.clamp((A * A + dLen * dLen - B * B) / (2 * A * dLen), -1, 1));
		// direction from the knee to the foot target in the leg plane; the shin follows it
		float lx = A * Mth.sin(kneeA), ly = A * Mth.cos(kneeA);
		float bendP = (float)Math.atan2(dLen * Mth.sin(hipAng) - lx, dLen * Mth.cos(hipAng) - ly);
		// The three angles sum to zero, so the foot keeps the leg part's yaw-only orientation.
		P[fem[i]].xRot = -kneeA;
		P[tib[i]].xRot = kneeA - bendP;
		P[foot[i]].xRot = bendP;
	}

	// ───────── ornaments ─────────

	private void poseOrnaments(Aigorthal bo, float[] a, float pt, float clock, float death) {
		float c = period(bo), f = death >= 11f ? 0 : beat(clock, c) * (1 + a[CORE_K]); // authored core.k stirs the heart
		float ds = death >= 8.4f ? Mth.clamp((death - 8.4f) / (11f - 8.4f), 0, 1) : 0;
		// Example: alive at a peak of f = 1 the scale is 1.075. At 11 s (ds = 1) with the beat
		// stopped it is 1.7.
		float s = 1 + 0.075f * f * (1 + 2 * ds) + 0.7f * ds * ds; // pulses with the beat, swells at the end of the death
		var core = P[this.core];
		core.xScale = s; core.yScale = s * 1.03f; core.zScale = s;

		// halo: slow spin, faster in phase 3
		var hl = P[halo];
		float spin = clock * (bo.phase() == 3 ? 0.11f : 0.05f) + a[HALO_RZ];
		q0.set(restQ[halo]).rotateX(a[HALO_RX]).rotateZ(spin);
		GeoModel.setRot(hl, q0);
		// halo bits drop one by one from 5.4 s into the death, staggered by their seed
		float tEject = 0; if (death >= 0) tEject = Math.max(0, death - 5.4f);
		boolean frenzy = bo.phase() == 3;
		for (int i = 0; i < haloBits.length; i++) {
			float r = haloFall[i];
			// haloFall is seeded with 606, so the same bits (about 22%) are hidden every time.
			if (frenzy && r < 0.22f && tEject <= 0) { P[haloBits[i]].visible = false; continue; } // missing in phase 3 until the fall
			// phase 3: loose bits tilt
			if (frenzy && r < 0.4f) P[haloBits[i]].zRot += .15f * (r - .3f);
			// Bits start falling up to 2.4 s after the first one. Each falls 110·tt² units and is
			// hidden after 2.2 s.
			float tt = tEject - r * 2.4f;
			if (tt > 0) { P[haloBits[i]].y += 110f * tt * tt; P[haloBits[i]].xRot += tt * (r - .5f) * 3f;
				P[haloBits[i]].zRot += tt * (.5f - r) * 2f; if (tt > 2.2f) P[haloBits[i]].visible = false; }
		}

		Quaternionf pw = new Quaternionf();
		for (int i2 = 0; i2 < 2; i2++) {
			int ci = candle[i2], fi = flame[i2];
			// candles keep their bind orientation in model space, with a slight sway
			GEO.worldRot(P, GEO.parent[ci], pw);
			Quaternionf sway = new Quaternionf().rotationZYX(.05f * Mth.sin(clock * 1.1f + i2), 0,
				.06f * Mth.sin(clock * .9f + i2 * 2));
			// The model-space result is sway times the bind rotation, whatever the arm is doing.
			GeoModel.setRot(P[ci], new Quaternionf(pw).conjugate().mul(sway).mul(candleRestWorld[i2]));
			boolean lit = bo.candleLit(i2) && (death < 0 || death < 9f); // out 9 s into the death
			P[fi].visible = lit;
			if (!lit) continue;
			GEO.worldRot(P, ci, pw);
			// Flames flicker upright in model space, ignoring the candle's tilt.
			Quaternionf flick = new Quaternionf().rotationZYX(.08f * Mth.sin(clock * 7.3f + i2), 0, .08f * Mth.sin(clock * 6.1f + i2 * 3));
			GeoModel.setRot(P[fi], new Quaternionf(pw).conjugate().mul(flick));
			// Flaring adds 1.4 to the flame scale.
			float kz = 1 + a[CANDLE_K] + (bo.flaring() ? 1.4f : 0);
			float ky = kz * (1 + .12f * Mth.sin(clock * 13 + i2 * 5) + .07f * Mth.sin(clock * 29 + i2));
			P[fi].xScale = P[fi].zScale = kz * (1 + .06f * Mth.sin(clock * 17 + i2));
			P[fi].yScale = ky;
		}

		// strands drift
		Quaternionf sp = new Quaternionf();
		for (int i = 0; i < strands.length; i++) {
			int ix = strands[i];
			GEO.worldRot(P, GEO.parent[ix], sp);
			Quaternionf sway = new Quaternionf().rotationZYX(.07f * Mth.sin(clock * .9f + i * .7f), 0, .07f * Mth.sin(clock * .7f + i * 1.3f));
			// conjugate() changes sp in place. sp is refilled by worldRot on each pass.
			GeoModel.setRot(P[ix], sp.conjugate().mul(sway));
		}
		// root tendrils
		for (int i = 0; i < rootSegs.length; i++) {
			P[rootSegs[i]].xRot += .04f * Mth.sin(clock * .6f + i * .9f);
			P[rootSegs[i]].zRot += .03f * Mth.sin(clock * .5f + i * 1.4f);
		}
	}

	// ───────── chain-lash spring ─────────
	// Verlet nodes in world space. Node 0 is pinned to the anchor on the left hand; the rest swing
	// under gravity, keep fixed link lengths and rest on the ground. A lash pulls the nodes along
	// an arc toward the target for a few steps. Each link part is drawn between two nodes.
	static final class Chain { final int n = 19; final double[] x = new double[n*3], o = new double[n*3];
		final double[] ground = new double[n]; float lastAge = -1, acc; int lash, groundTick = -1; boolean init; }
	private static final double LINK = 2.6;
	private static final double STEP = 1 / 60.0;
	private static final double GRAV = 34.0; // blocks / s²

	private void poseChain(Aigorthal bo, float pt, float ageInTicks) {
		Chain s = bo.chainState instanceof Chain ck ? ck : null;
		if (s == null) bo.chainState = s = new Chain();
		Vec3 anchor = toWorld(GEO.point(P, hand[1], chainAnchor.x, chainAnchor.y, chainAnchor.z, new Vector3f()));
		// The chain resets when uninitialized or when the pin moved more than 40 blocks (summed
		// per axis), hanging straight down with zero velocity.
		if (!s.init || Math.abs(s.x[0]-anchor.x)+Math.abs(s.x[1]-anchor.y)+Math.abs(s.x[2]-anchor.z) > 40) {
			for (int i = 0; i < s.n; i++) { s.o[i*3]=s.x[i*3]=anchor.x; s.o[i*3+1]=s.x[i*3+1]=anchor.y - i*LINK; s.o[i*3+2]=s.x[i*3+2]=anchor.z; }
			s.init = true; s.lastAge = ageInTicks;
		}
		// a new lash drives the chain toward the target for 9 steps
		if (bo.lashFlag > 0) { bo.lashFlag = 0; s.lash = 9; }
		// The ground under each node is sampled once per tick, not per frame.
		if (bo.tickCount != s.groundTick) {
			s.groundTick = bo.tickCount;
			for (int i = 0; i < s.n; i++) s.ground[i] = AigorthalGait.ground(bo.level(), s.x[i*3], s.x[i*3+2], bo.getY());
		}
		// dt is capped at 0.1 s, and at most 8 substeps run per frame. Time beyond that stays in
		// acc.
		float dt = Mth.clamp((ageInTicks - s.lastAge) / 20f, 0, .1f); s.lastAge = ageInTicks;
		s.acc += dt;
		double ax = s.x[0], ay = s.x[1], az = s.x[2];
		int steps = 0;
		while (s.acc >= STEP && steps < 8) {
			s.acc -= STEP; steps++;
			// The pin is spread over this frame's substeps. Example: dt = 0.05 s gives 3 steps,
			// with the pin at 1/3, 2/3 and then the anchor.
			float a = (float)steps / Math.max(1, (int)(dt / STEP));
			s.x[0] = Mth.lerp(Math.min(1,a), ax, anchor.x);
			s.x[1] = Mth.lerp(Math.min(1,a), ay, anchor.y);
			s.x[2] = Mth.lerp(Math.min(1,a), az, anchor.z);
			// Setting the old position equal to the new one gives the pin no velocity.
			s.o[0] = s.x[0]; s.o[1] = s.x[1]; s.o[2] = s.x[2]; // re-anchor this step to the pin
			Vec3 tgt = bo.target();
			Vec3 d = tgt.subtract(anchor).multiply(1, 0, 1); Vec3 fwd = d.lengthSqr() < 1e-3 ? new Vec3(fx, 0, fz) : d.normalize();
			for (int i = 1; i < s.n; i++) {
				double vx = (s.x[i*3]-s.o[i*3])*0.985, vy0 = (s.x[i*3+1]-s.o[i*3+1])*0.985,
					vz = (s.x[i*3+2]-s.o[i*3+2])*0.985;
				s.o[i*3]=s.x[i*3]; s.o[i*3+1]=s.x[i*3+1]; s.o[i*3+2]=s.x[i*3+2];
				s.x[i*3]+=vx; s.x[i*3+1]+=vy0 - GRAV * STEP * STEP; s.x[i*3+2]+=vz;
				if (s.lash > 0) { // lash: pull nodes along an arc from the anchor past the target
					double f = (double)i/(s.n-1);
					double rx = tgt.x + fwd.x*10*f - (tgt.x-anchor.x)*(1-f), rz = tgt.z + fwd.z*10*f - (tgt.z-anchor.z)*(1-f),
						ry = Mth.lerp(f, anchor.y, tgt.y + 1) + Math.sin(f*Math.PI)*6;
					s.x[i*3]+=(rx-s.x[i*3])*0.06; s.x[i*3+1]+=(ry-s.x[i*3+1])*0.06; s.x[i*3+2]+=(rz-s.x[i*3+2])*0.06;
				}
			}
			// lash counts down once per frame that runs a substep, not once per substep.
			if (s.lash>0 && steps==1) s.lash--;
			for (int iter = 0; iter < 5; iter++) {
				for (int i = 0; i < s.n-1; i++) {
					int a0 = i*3, b0 = a0+3;
					double dx=s.x[b0]-s.x[a0], dy=s.x[b0+1]-s.x[a0+1], dz=s.x[b0+2]-s.x[a0+2];
					double dd = Math.sqrt(dx*dx+dy*dy+dz*dz); if (dd<1e-6) continue;
					// The pin has weight 0, so the first link moves only node 1.
					double dif = (dd-LINK)/dd; double wA = i==0?0:0.5, wB = i==0?1:0.5;
					s.x[a0]+=dx*dif*wA; s.x[a0+1]+=dy*dif*wA; s.x[a0+2]+=dz*dif*wA;
					s.x[b0]-=dx*dif*wB; s.x[b0+1]-=dy*dif*wB; s.x[b0+2]-=dz*dif*wB;
				}
				for (int i = 1; i < s.n; i++) { // ground contact: keep nodes above the ground and damp sliding
					double gy = s.ground[i]+0.45;
					// The node is held 0.45 blocks above the ground. Pulling the old x and z
					// halfway toward the current ones halves the sliding speed.
					if (s.x[i*3+1]<gy) { s.x[i*3+1]=gy; s.o[i*3]=Mth.lerp(0.5,s.o[i*3],s.x[i*3]); s.o[i*3+2]=Mth.lerp(0.5,s.o[i*3+2],s.x[i*3+2]); }
				}
			}
		}
		// draw each link between consecutive nodes in model space; odd links turn a quarter so they interlock
		Vector3f A = new Vector3f(), B = new Vector3f(), dlt = new Vector3f(); Quaternionf q = new Quaternionf(); Vector3f up = new Vector3f(0, 1, 0);
		// Link i spans nodes i and i+1, so the 18 links need all 19 nodes.
		for (int i = 0; i < links.length; i++) { int n0 = i*3;
			toModel(new Vec3(s.x[n0], s.x[n0+1], s.x[n0+2]), A); toModel(new Vec3(s.x[n0+3], s.x[n0+4], s.x[n0+5]), B);
			dlt.set(B).sub(A);
			if (dlt.lengthSquared() < 1e-4f) dlt.set(0, 1, 0);
			q.rotationTo(up, dlt.normalize());
			if ((i & 1) == 1) q.rotateY(Mth.HALF_PI);
			ModelPart lk = P[links[i]];
			lk.x = A.x; lk.y = A.y; lk.z = A.z; GeoModel.setRot(lk, q);
		}
	}

}
