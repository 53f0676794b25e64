/*
 * Runs a multipart boss entirely from its own tick: aiStep drives the server fight, moves the
 * gait, sends the feet to clients, lands delayed strikes and places every hitbox part. The fight
 * is a state machine. fightTick dispatches on the synced state byte to one tick method per move.
 * Each of these counts stateTicks, which setState resets, and hands back to HUNT through toHunt
 * once its move is over. Clients read the same synced state, aim point and feet, time moves with a
 * StateClock and lay the parts out with the same geometry code. Damage reaches hurtPart through
 * the parts, is weighted there by part and state, and then goes to hurtScaled, which scales it to
 * the displayed health and starts a phase change at each third.
 */
package com.torrolor.saga.entity;

import com.torrolor.saga.Aoso;
import net.minecraft.resources.Identifier;
import com.torrolor.saga.compat.Nbt;
import com.torrolor.saga.anim.StateClock;
import com.torrolor.saga.combat.CombatMemory;
import com.torrolor.saga.combat.MoveChooser;
import com.torrolor.saga.cutscene.Cutscenes;
import com.torrolor.saga.entity.boss.Poise;
import com.torrolor.saga.fx.BossFx;
import com.torrolor.saga.item.weapon.Shockwave;
import com.torrolor.saga.registry.AosoEffects;
import com.torrolor.saga.registry.AosoEntities;
import com.torrolor.saga.registry.AosoSounds;
import com.torrolor.saga.world.EclipseWatch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SkullBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.PartEntity;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/** A ten-legged multipart boss fought in three phases. */
public class Aigorthal extends AosoBoss {

	// =====================================================================
	// MOVES.
	// =====================================================================

	public static final byte IDLE = 0, HUNT = 1;
	/**
	 * Move codes stored in DATA_STATE and matched by fightTick's switch. Each value must be
	 * distinct. forceNext treats 0 as "nothing queued", so IDLE cannot be forced.
	 */
	public static final byte PIERCE = 2, REAP = 3, GRASP = 4, LASH = 5, VOLLEY = 6, DEVOUR = 7,
			FLARE = 8, RISE = 9, RINGS = 10, SCREAM = 11, FRENZY = 12,
			PHASE = 13, STAGGER = 14, ARRIVE = 15,
			VISE = 16, REAR = 17;

	// =====================================================================
	// BALANCE.
	// =====================================================================

	public static final double MAX_HEALTH = 1000;
	/** True hit points, shown to the player. */
	public static final int TRUE_HEALTH = 12_000;
	/**
	 * 1000 / 12000 gives 1/12. A 120-point hit therefore takes 10 points of real health, and
	 * showHealth divides by the same scale to show 120 true points lost.
	 */
	public static final float DAMAGE_SCALE = (float) (MAX_HEALTH / TRUE_HEALTH);

	/**
	 * Used both as the follow-range attribute and as the search radius when chooseTarget looks for
	 * a closer target.
	 */
	public static final double SIGHT = 200;
	/** Height of the eclipse above home: phases one and two, then phase three. */
	public static final double ECLIPSE_UP = 150, ECLIPSE_LOW = 112;
	/** He descends from this high above the landing point. */
	public static final double ARRIVE_HEIGHT = 150;

	/**
	 * 220 ticks at 20 ticks a second gives 11 seconds, the same tick at which deathTick bursts the
	 * core.
	 */
	public static final float BURST_SECONDS = 220 / 20f;
	/**
	 * 8.4 seconds is 168 ticks, the tick at which deathTick starts the core swelling.
	 */
	public static final float SWELL_SECONDS = 8.4f;

	// =====================================================================
	// TIMINGS, in ticks.
	// =====================================================================

	public static final int INTRO_TICKS = 280;
	/**
	 * He touches down on this ARRIVE tick. The descent runs from tick 40 to here, which is the
	 * 172-tick span used in arriveTick, and the gait treats him as descending until six ticks
	 * before it.
	 */
	public static final int ARRIVE_LAND = 212;
	public static final int DEATH_TICKS = 380;
	public static final int PHASE_TICKS = 180;

	/**
	 * For each move, TICKS is its full length before toHunt. The other names mark ticks inside it.
	 * For PIERCE, HIT is when the foot lands and FREE is when it starts to pull out. stabFoot and
	 * hurtPart both read the window between them.
	 */
	public static final int PIERCE_TICKS = 52, PIERCE_HIT = 29, PIERCE_FREE = 42;
	/**
	 * The reap hand sweeps from tick 24 to tick 38. reapPoint maps that 14-tick window onto the
	 * whole arc.
	 */
	public static final int REAP_TICKS = 64, REAP_FROM = 24, REAP_TO = 38;
	/**
	 * GRASP lands at tick 30 and holds until tick 58. placeParts pins the hand to the target in
	 * this window, and hurtPart treats the hand as exposed.
	 */
	public static final int GRASP_TICKS = 76, GRASP_HIT = 30, GRASP_FREE = 58;
	public static final int LASH_TICKS = 56, LASH_HIT = 28;
	public static final int VOLLEY_TICKS = 64;
	/**
	 * The bite lands at tick 38. Until tick 98, hurtPart counts the core and head as open.
	 */
	public static final int DEVOUR_TICKS = 130, DEVOUR_BITE = 38, DEVOUR_UP = 98;
	/**
	 * FLARE_LAST is the flare's burn time: 600 ticks, or 30 seconds, loaded into flareLeft.
	 */
	public static final int FLARE_TICKS = 44, FLARE_LAST = 600;
	public static final int RISE_TICKS = 56;
	public static final int RINGS_TICKS = 96;
	public static final int SCREAM_TICKS = 76, SCREAM_FROM = 26, SCREAM_TO = 62;
	/**
	 * Five stabs, one per 16-tick slot starting at tick 10. frenzyTick lands each one 9 ticks into
	 * its slot, so on ticks 19, 35, 51, 67 and 83.
	 */
	public static final int FRENZY_TICKS = 100, FRENZY_STABS = 5, FRENZY_EACH = 16, FRENZY_FROM = 10;
	public static final int STAGGER_TICKS = 110;
	/**
	 * The hands land at tick 30 and close over the next 10 ticks (visePoint), so they are shut at
	 * 40. They let go at 66.
	 */
	public static final int VISE_TICKS = 86, VISE_LAND = 30, VISE_SHUT = 40, VISE_FREE = 66;
	/**
	 * The front feet slam at tick 44 of a 74-tick move.
	 */
	public static final int REAR_TICKS = 74, REAR_HIT = 44;
	// =====================================================================
	// VISE. A hand on each side of the target, driven together.
	// =====================================================================

	/** How far to each side of the target the hands land. */
	public static final double VISE_W = 15;
	/** How far to each side of the target the hands are when shut. */
	public static final double VISE_IN = 2.5;

	// =====================================================================
	// Entity events.
	// =====================================================================

	private static final byte EVENT_QUAKE = 90;
	/**
	 * These ids are caught in handleEntityEvent before super is called, so a built-in event using
	 * the same byte would stop reaching the parent.
	 */
	private static final byte EVENT_BIG_QUAKE = 91;
	private static final byte EVENT_LASH = 92;
	private static final byte EVENT_SNUFF_R = 93, EVENT_SNUFF_L = 94;
	private static final byte EVENT_HALO = 95;
	private static final byte EVENT_BURST = 96;

	/**
	 * Dust options built once and reused. The float is the particle scale, and the colour goes
	 * through the Nbt.rgb helper.
	 */
	static final DustParticleOptions BLOOD = new DustParticleOptions(Nbt.rgb(new Vector3f(0.55f, 0.02f, 0.04f)), 3f);
	static final DustParticleOptions BLOOD_S = new DustParticleOptions(Nbt.rgb(new Vector3f(0.6f, 0.03f, 0.05f)), 1.3f);
	static final DustParticleOptions VOID = new DustParticleOptions(Nbt.rgb(new Vector3f(0.02f, 0f, 0.02f)), 4f);
	static final DustParticleOptions CORONA = new DustParticleOptions(Nbt.rgb(new Vector3f(0.9f, 0.12f, 0.08f)), 4f);
	static final DustParticleOptions CANDLE = new DustParticleOptions(Nbt.rgb(new Vector3f(1f, 0.62f, 0.25f)), 2f);
	static final DustParticleOptions ROT = new DustParticleOptions(Nbt.rgb(new Vector3f(0.32f, 0.36f, 0.22f)), 2.4f);
	static final DustParticleOptions BONE = new DustParticleOptions(Nbt.rgb(new Vector3f(0.82f, 0.77f, 0.66f)), 1.6f);

	// =====================================================================
	// Synced state.
	// =====================================================================

	private static final EntityDataAccessor<Byte> DATA_STATE = SynchedEntityData.defineId(Aigorthal.class, EntityDataSerializers.BYTE);
	/**
	 * The current phase, 1 to 3. It changes only partway through phaseTick, or from a loaded save.
	 */
	private static final EntityDataAccessor<Byte> DATA_PHASE = SynchedEntityData.defineId(Aigorthal.class, EntityDataSerializers.BYTE);
	/** Which leg or hand the current move uses. */
	private static final EntityDataAccessor<Byte> DATA_SIDE = SynchedEntityData.defineId(Aigorthal.class, EntityDataSerializers.BYTE);
	/**
	 * The ground point the current move aims at. aimAt writes it on the server, and target() reads
	 * it on both sides.
	 */
	private static final EntityDataAccessor<Vector3fc> DATA_TARGET = SynchedEntityData.defineId(Aigorthal.class, EntityDataSerializers.VECTOR3);
	/**
	 * A yaw in degrees, set by startFrenzy. frenzyMark lays the five stab marks along it.
	 */
	private static final EntityDataAccessor<Float> DATA_AIM = SynchedEntityData.defineId(Aigorthal.class, EntityDataSerializers.FLOAT);
	/** Bit 0/1: the right / left candle is lit. Bit 2: flaring. */
	private static final EntityDataAccessor<Byte> DATA_CANDLES = SynchedEntityData.defineId(Aigorthal.class, EntityDataSerializers.BYTE);
	/** Where he arrived; the eclipse hangs over it. */
	private static final EntityDataAccessor<BlockPos> DATA_HOME = SynchedEntityData.defineId(Aigorthal.class, EntityDataSerializers.BLOCK_POS);
	/** Where each foot is stood. Everything else about the legs follows from these. */
	private static final EntityDataAccessor<Vector3fc>[] DATA_FEET = new EntityDataAccessor[AigorthalGait.LEGS];
	static {
		// One VECTOR3 slot per leg, defined in a fixed order so the ids match on server and
		// client.
		for (int i = 0; i < AigorthalGait.LEGS; i++) DATA_FEET[i] = SynchedEntityData.defineId(Aigorthal.class, EntityDataSerializers.VECTOR3);
	}

	// =====================================================================
	// Hitbox layout. Parts are created in exactly this order.
	// =====================================================================

	private record Spec(String name, float w, float h) {}

	/**
	 * Shared by specs() and nowhere else. It is declared above SPECS so it is set before specs()
	 * runs during static initialisation.
	 */
	private static final float[] PLATE_H = {23, 26, 25, 21, 18};

	/**
	 * Builds the part list in the index order that the FEET, PLATES and other constants below
	 * assume. Each Spec carries a part name and its width and height in blocks, which the
	 * constructor passes to AigorthalPart.
	 */
	private static Spec[] specs() {
		List<Spec> out = new ArrayList<>();
		// 0-9: feet
		for (int i = 0; i < AigorthalGait.LEGS; i++) out.add(new Spec("foot_" + i, 10, 12));
		// 10-14: back plates
		String[] pn = {"plate_a", "plate_b", "plate_c", "plate_d", "plate_e"};
		float[] pw = {30, 32, 32, 30, 27};
		for (int i = 0; i < 5; i++) out.add(new Spec(pn[i], pw[i], PLATE_H[i]));
		// 15-18: torso, chest, core, head
		out.add(new Spec("torso", 20, 26));
		out.add(new Spec("chest", 26, 28));
		out.add(new Spec("core", 12, 12));
		out.add(new Spec("head", 20, 22));
		// 19-20: candles
		out.add(new Spec("candle_r", 10, 14));
		out.add(new Spec("candle_l", 10, 14));
		// 21-22: hands
		out.add(new Spec("hand_r", 15, 13));
		out.add(new Spec("hand_l", 15, 13));
		// 23-52: shins
		for (int i = 0; i < AigorthalGait.LEGS; i++)
			for (int j = 0; j < 3; j++) out.add(new Spec("shin_" + i + "_" + j, 9, 10));
		// 53-72: thighs
		for (int i = 0; i < AigorthalGait.LEGS; i++)
			for (int j = 0; j < 2; j++) out.add(new Spec("thigh_" + i + "_" + j, 9, 10));
		// 73-78: arms
		for (int i = 0; i < 2; i++)
			for (int j = 0; j < 3; j++) out.add(new Spec("arm_" + (i == 0 ? "r" : "l") + "_" + j, 10, 10));
		// Ten feet, five plates, four body parts, two candles, two hands, thirty shin joints,
		// twenty thigh joints and six arm joints make 79 entries, which is PART_COUNT.
		return out.toArray(new Spec[0]);
	}

	/**
	 * Index layout of the parts array: feet 0-9, plates 10-14, torso 15, chest 16, core 17, head
	 * 18, candles 19-20, hands 21-22, shins from 23, thighs from 53, arms from 73. The literal 10s
	 * below assume ten legs.
	 */
	public static final int FEET = 0;
	public static final int PLATES = 10;
	public static final int TORSO = PLATES + 5, CHEST = TORSO + 1, CORE = TORSO + 2, HEAD = TORSO + 3;
	public static final int CANDLE_R = TORSO + 4, CANDLE_L = TORSO + 5;
	public static final int HAND_R = TORSO + 6, HAND_L = TORSO + 7;
	public static final int SHINS = HAND_L + 1, SHIN_N = 3;
	public static final int THIGHS = SHINS + 10 * SHIN_N, THIGH_N = 2;
	public static final int ARMS = THIGHS + 10 * THIGH_N, ARM_N = 3;
	/**
	 * 73 + 2 * 3 = 79, which must equal SPECS.length.
	 */
	public static final int PART_COUNT = ARMS + 2 * ARM_N;

	/**
	 * Declared after the index constants and PLATE_H, so specs() sees both already set.
	 */
	private static final Spec[] SPECS = specs();

	/**
	 * Bone lengths for the knee solver. Hip to foot can span at most 46.2 blocks, and knee()
	 * clamps just short of that.
	 */
	static final double THIGH_LEN = 19.8;
	static final double SHIN_LEN = 26.4;

	private final AigorthalPart[] parts;

	/**
	 * Being multipart means the parts array, not the main box, takes hits and interactions.
	 */
	@Override public boolean isMultipartEntity() { return true; }
	@Override public PartEntity<?>[] getParts() { return parts; }

	/** Extra interaction range lent to players near him. */
	public static final double REACH_BONUS = 5;
	/**
	 * One fixed modifier id, used both to add and to remove, so a player carries at most one copy
	 * of the bonus.
	 */
	private static final Identifier REACH_ID = Aoso.id("aigorthal_reach");
	/** Players currently carrying the reach modifier. */
	private final Set<UUID> reaching = new HashSet<>();

	@Override protected String cinematic() { return "aigorthal"; }
	@Override protected int introTicks() { return INTRO_TICKS; }
	@Override protected int deathTicks() { return DEATH_TICKS; }
	@Override protected double introRange() { return 160; }
	@Override public double audienceRadius() { return 220; }

	/**
	 * The attribute health is 1000, not the 12000 shown to players. hurtScaled scales incoming
	 * damage to fit it.
	 */
	public static AttributeSupplier.Builder createAttributes() {
		return Monster.createMonsterAttributes()
				.add(Attributes.MAX_HEALTH, MAX_HEALTH)
				.add(Attributes.MOVEMENT_SPEED, 0.3)
				.add(Attributes.ATTACK_DAMAGE, 30)
				.add(Attributes.FOLLOW_RANGE, SIGHT)
				.add(Attributes.KNOCKBACK_RESISTANCE, 1)
				.add(Attributes.ARMOR, 6)
				.add(Attributes.SAFE_FALL_DISTANCE, 1024);
	}

	/**
	 * Defaults for a fresh entity. Candles 0b0011 means both lit and not flaring. A home of
	 * BlockPos.ZERO means "not set yet", and aiStep fills it on the first server tick. Feet at the
	 * origin mean "not sent yet" to toldFeet.
	 */
	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(DATA_STATE, IDLE);
		builder.define(DATA_PHASE, (byte) 1);
		builder.define(DATA_SIDE, (byte) 0);
		builder.define(DATA_TARGET, new Vector3f());
		builder.define(DATA_AIM, 0f);
		builder.define(DATA_CANDLES, (byte) 0b0011);
		builder.define(DATA_HOME, BlockPos.ZERO);
		for (var a : DATA_FEET) builder.define(a, new Vector3f());
	}

	/** The authoritative feet, told to every client. */
	private void syncFeet() {
		// A leg whose gait foot is still null is skipped. Others are re-sent only after moving
		// more than 0.01 block (a squared distance of 1e-4), so standing feet cost no network
		// traffic.
		for (int i = 0; i < AigorthalGait.LEGS; i++) {
			Vec3 f = gait.foot[i];
			if (f == null) continue;
			if (entityData.get(DATA_FEET[i]).distanceSquared((float) f.x, (float) f.y, (float) f.z) > 1e-4f)
				entityData.set(DATA_FEET[i], new Vector3f((float) f.x, (float) f.y, (float) f.z));
		}
	}

	/** The feet the server last told us. Null until every foot has been sent. */
	@Nullable
	private Vec3[] toldFeet() {
		// Any foot still at the default origin makes the whole array null, so the client simulates
		// its own gait until every foot has arrived.
		Vec3[] out = new Vec3[AigorthalGait.LEGS];
		for (int i = 0; i < AigorthalGait.LEGS; i++) {
			Vector3f v = new Vector3f(entityData.get(DATA_FEET[i]));
			if (v.x == 0 && v.y == 0 && v.z == 0) return null;
			out[i] = new Vec3(v.x, v.y, v.z);
		}
		return out;
	}

	/** No goals: every move is driven from {@link #fightTick}. */
	@Override
	protected void registerGoals() {}

	// =====================================================================
	// State access.
	// =====================================================================

	public byte getState() { return entityData.get(DATA_STATE); }
	public int phase() { return entityData.get(DATA_PHASE); }
	public int side() { return entityData.get(DATA_SIDE); }
	public Vec3 target() {
		Vector3f v = new Vector3f(entityData.get(DATA_TARGET));
		return new Vec3(v.x, v.y, v.z);
	}
	public float aim() { return entityData.get(DATA_AIM); }
	public boolean candleLit(int which) { return ((entityData.get(DATA_CANDLES) & (1 << which)) != 0); }
	public boolean flaring() { return (entityData.get(DATA_CANDLES) & (1 << 2)) != 0; }
	public BlockPos home() { return entityData.get(DATA_HOME); }

	/**
	 * stateTicks restarts only on a real change. Setting the current state again does not restart
	 * a move's timing.
	 */
	private void setState(byte s) {
		if (getState() != s) {
			entityData.set(DATA_STATE, s);
			stateTicks = 0;
		}
	}

	private void aimAt(Vec3 p) { entityData.set(DATA_TARGET, new Vector3f((float) p.x, (float) p.y, (float) p.z)); }

	/**
	 * Packs the flags: bit 0 is the right candle, bit 1 the left, bit 2 flaring. For example,
	 * right lit with a flare gives 0b101 = 5.
	 */
	private void setCandles(boolean r, boolean l, boolean flare) {
		entityData.set(DATA_CANDLES, (byte) ((r ? 1 : 0) | (l ? 2 : 0) | (flare ? 4 : 0)));
	}

	/**
	 * The client clock runs in seconds with partial-tick smoothing, so it is scaled by 20 to match
	 * the server's integer tick count.
	 */
	public float stateTime(float partial) { return level().isClientSide() ? clock.time(partial) * 20f : stateTicks; }

	/**
	 * Looks the stored UUID up again on each call. It gives null on the client, for a dead or
	 * non-quarry entity, and beyond a squared distance of 52000 (about 228 blocks).
	 */
	@Nullable LivingEntity preyEntity() {
		if (prey == null || !(level() instanceof ServerLevel sl)) return null;
		if (!(sl.getEntity(prey) instanceof LivingEntity e) || !e.isAlive() || !quarry(e)
				|| !(e.distanceToSqr(this) < 52000)) return null;
		return e;
	}

	/** Survival players, and anything tagged as bait. */
	static boolean quarry(Entity e) {
		// Bait-tagged entities count even when they are not players, which lets non-player targets
		// draw him.
		if (e.getTags().contains("aig_bait")) return true;
		return e instanceof Player p && !p.isCreative() && !p.isSpectator();
	}

	// =====================================================================
	// Space. Stance-local coordinates: x to his side, y up, z forward.
	// =====================================================================

	public Vec3 fwd() { return Vec3.directionFromRotation(0, yBodyRot); }
	public Vec3 right() { return Vec3.directionFromRotation(0, yBodyRot + 90); }
	/**
	 * Turns a stance-local offset into a world point around his position using the body yaw. z
	 * runs along fwd(), and y is added straight onto his height.
	 */
	public Vec3 local(double x, double y, double z) {
		float rad = yBodyRot * Mth.DEG_TO_RAD;
		double rx = -Mth.sin(rad), rz = Mth.cos(rad);
		return new Vec3(getX() - x * rz + z * rx, getY() + y, getZ() - x * rx + z * rz);
	}
	private Vec3 local(double[] a) { return local(a[0], a[1], a[2]); }

	// =====================================================================
	// The animated rig. The bend lowers the upper body towards the ground.
	// =====================================================================

	public float bend(float partial) {
		// Seconds into the current state. DEVOUR bends down over 0.3 to 1.6 s and straightens over
		// 4.9 to 6.0 s, inside its 6.5 s length. STAGGER does the same over 0.1 to 1.0 s and 4.4
		// to 5.4 s. While dying, the bend rises to at least 0.8 between 2 and 4 s.
		float s = stateTime(partial) / 20f;
		byte st = getState();
		float b = 0;
		if (st == DEVOUR) b = ramp(s, 0.3f, 1.6f) * (1 - ramp(s, 4.9f, 6.0f));
		else if (st == STAGGER) b = ramp(s, 0.1f, 1.0f) * (1 - ramp(s, 4.4f, 5.4f));
		if (deathTime > 0) b = Math.max(b, 0.8f * ramp(deathTime / 20f, 2.0f, 4.0f));
		return b;
	}

	/**
	 * Blends each coordinate from the upright pose to the bent pose, then maps it to world space.
	 * For the core at b = 0.5, the height is halfway from 63.8 to 6, which is 34.9.
	 */
	private Vec3 bent(double[] at, double[] max, float b) {
		return local(Mth.lerp(b, at[0], max[0]), Mth.lerp(b, at[1], max[1]), Mth.lerp(b, at[2], max[2]));
	}

	/** Stance-local points of the upright body. */
	private static final double[][] PLATE_AT = {{0.05, 17.6, 37.6}, {-2.7, 20.4, 15.7}, {-8.2, 19.1, -7.4}, {-15.3, 15.6, -29.9},
			{-19.4, 12.1, -44.8}};
	static final double[] TORSO_AT = {0, 32.7, 36.5}, CHEST_AT = {0, 51.7, 35.4}, CORE_AT = {0, 63.8, 42.2}, HEAD_AT = {0, 84.8, 38.5};
	static final double[] CANDLE_AT = {17.7, 89.6, 36.8};
	static final double[] HAND_R_AT = {32.8, 54.5, 53.7}, HAND_L_AT = {-39.6, 56.2, 46.1};

	/** The same points with the body fully bent. */
	static final double[] TORSO_LOW = {0, 16, 48}, CHEST_LOW = {0, 12, 62}, CORE_LOW = {0, 6, 72};
	static final double[] HEAD_LOW = {0, 9, 84};
	static final double[] CANDLE_LOW = {17.7, 6, 86};

	public Vec3 corePos() { return bent(CORE_AT, CORE_LOW, bend(0)); }
	public Vec3 headPos() { return bent(HEAD_AT, HEAD_LOW, bend(0)); }
	public Vec3 mouthPos() {
		float b = bend(0);
		return bent(new double[]{0, 79, 44}, new double[]{0, 5, 92}, b);
	}

	/** Candle parts only count while their candle is lit. */
	public boolean partActive(int index) {
		if (index == CANDLE_R) return candleLit(0);
		if (index == CANDLE_L) return candleLit(1);
		return true;
	}

	@Override public boolean fireImmune() { return true; }

	/** Bit mask of the legs currently stabbing. */
	public int stabMask() {
		// PIERCE stabs with the one leg stored in DATA_SIDE. FRENZY always uses legs 0 and 1.
		byte st = getState();
		if (st == PIERCE) return 1 << side();
		if (st == FRENZY) return 0b00011;
		return 0;
	}

	/** The first stabbing leg, or -1. */
	public int stabLeg() { int m = stabMask(); return m == 0 ? -1 : Integer.numberOfTrailingZeros(m); }

	/**
	 * Steps along the frenzy yaw from the target. For stabs 0 to 4 the offsets are -12, -3, 6, 15
	 * and 24 blocks, so the line runs through and past the aim point.
	 */
	public Vec3 frenzyMark(int i) { return target().add(Vec3.directionFromRotation(0, aim()).scale(-12 + i * 9)); }

	/**
	 * Where a stabbing leg's foot is this tick: raise, hang, plunge, hold, and pull out.
	 * Legs that are not stabbing keep the gait's foot.
	 */
	public Vec3 stabFoot(int leg, Vec3 gait) {
		// p runs from 0 to 5 across raise (0-1), hang (1-2), plunge (2-3), hold (3-4) and pull-out
		// (4-5). The branches below turn time into p for each move.
		float t = stateTime(0);
		Vec3 mark;
		float p;
		if (getState() == FRENZY) {
			if (leg > 1) return gait;
			// Which frenzy slot the clock is in, capped at the last one. Even slots belong to leg
			// 0 and odd slots to leg 1.
			int i = Math.min(Mth.floor((t - FRENZY_FROM) / (float) FRENZY_EACH), FRENZY_STABS - 1);
			// If the current slot is the other leg's, this leg is still finishing its previous
			// stab. At t = 30 the slot is 1, so leg 0 falls back to slot 0, where s = 20 and p =
			// 4.25: pulling out.
			if ((i & 1) != leg) i--;
			if (i < 0) return gait;
			mark = frenzyMark(i);
			float s = t - FRENZY_FROM - i * FRENZY_EACH;
			// For FRENZY: raise over 7 ticks, hang 1, plunge 2, hold 8, then pull out over 8.
			p = s < 7 ? s / 7 : s < 8 ? 1 + (s - 7) : s < 10 ? 2 + (s - 8) / 2 : s < 18 ? 3 + (s - 10) / 8 : 4 + Math.min(1, (s - 18) / 8);
			// From the third stab on, a leg starts from where it rested after its previous stab
			// rather than from the gait foot.
			if (i >= 2) gait = stabOut(leg, frenzyMark(i - 2));
		} else {
			mark = target();
			// For PIERCE with a hit at tick 29: raise until 22, hang until 26, plunge until 29,
			// hold until 42, then withdraw over 8 ticks.
			p = t < PIERCE_HIT - 7 ? t / (PIERCE_HIT - 7f)
					: t < PIERCE_HIT - 3 ? 1 + (t - (PIERCE_HIT - 7)) / 4
					: t < PIERCE_HIT ? 2 + (t - (PIERCE_HIT - 3)) / 3
					: t < PIERCE_FREE ? 3 + (t - PIERCE_HIT) / (float) (PIERCE_FREE - PIERCE_HIT)
					: 4 + Math.min(1, (t - PIERCE_FREE) / 8f);
		}
		// Raised above the mark, set back towards the hip.
		double over = 9;
		// The hang point is 9 blocks back towards the hip and 27 blocks above the mark.
		Vec3 up = mark.add(stabBack(leg, mark).scale(over)).add(0, 27, 0);
		Vec3 at = mark.add(0, 1.2, 0);
		// The sine lifts the foot up to 6 blocks mid-way, so it arcs up instead of sliding
		// straight.
		if (p < 1) return gait.lerp(up, ease(p)).add(0, 6 * Math.sin(Math.PI * p), 0);
		if (p < 2) {
			// hang, trembling
			double w = Math.sin(t * 2.7) * 0.5, s = Math.sin(t * 3.3) * 0.4;
			return up.add(w, s, -w);
		}
		// Squaring the progress makes the plunge speed up into the ground.
		if (p < 3) return up.lerp(at, (p - 2) * (p - 2));
		// A small fast tremor, at most 0.15 block, while the foot is held in the ground.
		if (p < 4) return at.add(0, Math.sin((p - 3) * 18) * 0.15, 0);
		// Pulls back out to the rest point beside the mark.
		return at.lerp(stabOut(leg, mark), ease(p - 4));
	}

	/** Horizontal direction from the mark back towards this leg's hip. */
	private Vec3 stabBack(int leg, Vec3 mark) {
		// Uses the hip's world point, flattened to the horizontal. If the mark sits right under
		// the hip, it returns zero, so the foot rises straight up.
		Vec3 hip = local(AigorthalGait.HIP[leg][0], AigorthalGait.HIP[leg][1], AigorthalGait.HIP[leg][2]);
		Vec3 out = hip.subtract(mark).multiply(1, 0, 1);
		return out.lengthSqr() < 1e-4 ? Vec3.ZERO : out.normalize();
	}

	/** Where a leg rests after pulling out of the mark. */
	private Vec3 stabOut(int leg, Vec3 mark) { return mark.add(0, 1.2, 0).add(stabBack(leg, mark).scale(3)).add(0, 7, 0); }

	/**
	 * Smoothstep: clamped to 0-1, and flat at both ends. ease(0.5) = 0.5 and ease(0.25) = 0.15625.
	 */
	private static float ease(float t) {
		t = Mth.clamp(t, 0, 1);
		return t * t * (3 - 2 * t);
	}

	/** The sweeping hand's position along the reap arc at the given tick. */
	public Vec3 reapPoint(float t, int side) {
		// Side 0 sweeps from 75 to -70 degrees and side 1 mirrors it, around a centre 30 blocks
		// ahead at radius 42. At the start for side 0, sin 75° puts the hand 40.6 blocks to the
		// side and cos 75° puts it 10.9 ahead. The point is dropped onto the ground plus one.
		float p = ease(Mth.clamp((t - REAP_FROM) / (float) (REAP_TO - REAP_FROM), 0, 1));
		double a0 = side == 0 ? 75 : -75, a1 = side == 0 ? -70 : 70;
		double a = Math.toRadians(Mth.lerp(p, a0, a1));
		Vec3 col = local(0, 0, 30);
		Vec3 p2 = col.add(right().scale(Math.sin(a) * REAP_R)).add(fwd().scale(Math.cos(a) * REAP_R));
		return new Vec3(p2.x, AigorthalGait.ground(level(), p2.x, p2.z, getY()) + 1, p2.z);
	}
	/**
	 * The same radius and side-0 angles that reapPoint writes inline.
	 */
	public static final double REAP_R = 42, REAP_A0 = 75, REAP_A1 = -70;
	public static final int NLINKS = 18;

	// =====================================================================
	// Physics.
	// =====================================================================

	@Override
	public AABB getBoundingBoxForCulling() {
		// A wide box that covers the legs and body, extended with the eclipse region from 110 to
		// 154 blocks above home, so he is still drawn when only the eclipse is in view.
		AABB box = getBoundingBox().inflate(90, 0, 90).expandTowards(0, 130, 0).move(0, -20, 0);
		BlockPos h = home();
		if (h.equals(BlockPos.ZERO)) return box;
		// Include the eclipse above home.
		return box.minmax(new AABB(h).inflate(75, 0, 75).move(0, 110, 0).expandTowards(0, 44, 0));
	}

	@Override
	public boolean shouldRenderAtSqrDistance(double dist) { return dist < 600 * 600; }

	/**
	 * He is not pickable or pushable and is never counted as inside a wall. Only his parts
	 * interact.
	 */
	@Override public boolean isPickable() { return false; }
	@Override public boolean isPushable() { return false; }
	@Override public void push(double x, double y, double z) {}
	@Override protected void doPush(Entity e) {}
	@Override public boolean isInWall() { return false; }

	/**
	 * Moves every part to its spot for this tick, in index order. The order matters: arm joints
	 * read the hand parts' new positions, and the hands are placed earlier in the same loop.
	 */
	private void placeParts() {
		float b = bend(0);
		byte st = getState();
		float t = stateTime(0);

		for (int i = 0; i < parts.length; i++) {
			AigorthalPart p = parts[i];
			Vec3 c;
			if (i >= SHINS) {
				c = limbPoint(i);
			} else if (i < PLATES) {
				// Feet sit 4.4 blocks below the gait foot point, since a part's position is its
				// bottom.
				c = footAt(i).add(0, -4.4, 0);
			} else if (i < TORSO) {
				double[] a = PLATE_AT[i - PLATES];
				Vec3 xz = local(a[0], 0, a[2]);
				double g = AigorthalGait.ground(level(), xz.x, xz.z, getY());
				// Plates are kept at or under the ground beneath them (and under their body height
				// minus 6), so the back armour hugs the terrain.
				c = new Vec3(xz.x, Math.min(g, getY() + a[1] - 6) - 1.5, xz.z);
			} else if (i == TORSO) {
				c = bent(TORSO_AT, TORSO_LOW, b).add(0, -4, 0);
			} else if (i == CHEST) {
				c = bent(CHEST_AT, CHEST_LOW, b).add(0, -2, 0);
			} else if (i == CORE) {
				c = bent(CORE_AT, CORE_LOW, b).add(0, -4.5, 0);
			} else if (i == HEAD) {
				c = bent(HEAD_AT, HEAD_LOW, b).add(0, -10, 0);
			} else if (i == CANDLE_R || i == CANDLE_L) {
				double sgn = i == CANDLE_R ? 1 : -1;
				c = bent(new double[]{CANDLE_AT[0] * sgn, CANDLE_AT[1], CANDLE_AT[2]},
						new double[]{CANDLE_LOW[0] * sgn, CANDLE_LOW[1], CANDLE_LOW[2]}, b).add(0, -4, 0);
			} else {
				// The hand follows the target during a grasp, the closing points during a vise and
				// the arc during a reap. These windows open a few ticks before each hit so the
				// hand is already in place.
				int hand = i - HAND_R;
				if (st == GRASP && hand == side() && t >= GRASP_HIT - 2 && t < GRASP_FREE)
					c = target();
				else if (st == VISE && t >= VISE_LAND - 2 && t < VISE_FREE)
					c = visePoint(t, hand);
				else if (st == REAP && hand == side() && t >= REAP_FROM - 4 && t < REAP_TO + 6)
					c = reapPoint(t, hand);
				else
					c = local(hand == 0 ? HAND_R_AT : HAND_L_AT).add(0, -5, 0);
			}

			// The old and previous positions are copied before moving, so interpolation runs from
			// the last placement.
			p.xo = p.getX(); p.yo = p.getY(); p.zo = p.getZ();
			p.xOld = p.getX(); p.yOld = p.getY(); p.zOld = p.getZ();
			p.setPos(c.x, c.y, c.z);
		}
	}

	/**
	 * Falls back to the leg's rest pose while the gait has not placed this foot yet.
	 */
	private Vec3 footAt(int leg) {
		return gait.foot[leg] != null ? gait.foot[leg] : local(AigorthalGait.REST[leg]);
	}

	/** Where this leg's knee is (world space), solved from hip and foot with two-bone IK. */
	public Vec3 knee(int leg) {
		// The hip is in world space, from the gait's stance-local table.
		Vec3 hip = local(AigorthalGait.HIP[leg][0], AigorthalGait.HIP[leg][1], AigorthalGait.HIP[leg][2]);
		Vec3 foot = footAt(leg);
		Vec3 out = new Vec3(foot.x - hip.x, 0, foot.z - hip.z);
		double dist = out.length();
		// With the foot almost under the hip, the hip-to-foot direction is unstable, so the knee
		// bends away from his centre instead, or to his right if the hip is at the centre.
		if (dist < 2) {
			out = new Vec3(hip.x - getX(), 0, hip.z - getZ());
			if (out.lengthSqr() < 1e-4) out = right();
		}
		out = out.normalize();
		double l1 = THIGH_LEN, l2 = SHIN_LEN;
		double dy = hip.y - foot.y;
		// Clamp the hip-foot distance to what the two bones can span.
		double d = Mth.clamp(Math.sqrt(dist * dist + dy * dy), Math.abs(l1 - l2) + 0.25, (l1 + l2) * 0.998);
		// The thigh angle from straight down is the hip-to-foot angle plus the law-of-cosines
		// angle at the hip, which bends the knee outwards.
		double thigh = Math.atan2(dist, dy) + Math.acos(Mth.clamp((l1 * l1 + d * d - l2 * l2) / (2 * l1 * d), -1, 1));
		// Goes one thigh length out along the horizontal direction and down by the cosine to reach
		// the knee.
		return hip.add(out.scale(l1 * Math.sin(thigh))).add(0, -l1 * Math.cos(thigh), 0);
	}

	/** An interior hitbox point of a limb: shin joints between foot and knee, thigh joints between
	 *  knee and hip, arm joints between shoulder and hand. */
	private Vec3 limbPoint(int i) {
		// Shin joints sit at 0.22, 0.52 and 0.82 of the way from foot to knee. Thigh joints sit at
		// 0.2 and 0.65 of the way from knee to hip. Arm joints sit at 0.3, 0.54 and 0.78 of the
		// way from shoulder to hand.
		Vec3 at;
		if (i < THIGHS) {
			int leg = (i - SHINS) / SHIN_N, j = (i - SHINS) % SHIN_N;
			double w = 0.22 + 0.3 * j;
			at = footAt(leg).lerp(knee(leg), w);
		} else if (i < ARMS) {
			int leg = (i - THIGHS) / THIGH_N, j = (i - THIGHS) % THIGH_N;
			Vec3 hip = local(AigorthalGait.HIP[leg][0], AigorthalGait.HIP[leg][1], AigorthalGait.HIP[leg][2]);
			at = knee(leg).lerp(hip, 0.2 + 0.45 * j);
		} else {
			int arm = (i - ARMS) / ARM_N, j = (i - ARMS) % ARM_N;
			double sgn = arm == 0 ? 1 : -1;
			Vec3 shoulder = bent(new double[]{SHOULDER_AT[0] * sgn, SHOULDER_AT[1], SHOULDER_AT[2]},
					new double[]{SHOULDER_LOW[0] * sgn, SHOULDER_LOW[1], SHOULDER_LOW[2]}, bend(0));
			// Reads the hand part's centre, which placeParts has already updated this tick because
			// the hands come before the arms.
			Vec3 hand = parts[HAND_R + arm].position().add(0, parts[HAND_R + arm].getBbHeight() * 0.5, 0);
			at = shoulder.lerp(hand, 0.3 + 0.24 * j);
		}
		// Part positions are their feet, not their centres.
		return at.add(0, -SPECS[i].h() * 0.5, 0);
	}

	/**
	 * The right shoulder, upright and fully bent. The left one mirrors x.
	 */
	static final double[] SHOULDER_AT = {14.9, 71.7, 34.7}, SHOULDER_LOW = {14.9, 22, 66};

	/** Lend every player near him a little extra reach, and take it back from those who left. */
	private void lendReach(ServerLevel level) {
		// When he is dead or removed, the near set stays empty, so every tracked player loses the
		// bonus below.
		Set<UUID> near = new HashSet<>();
		if (isAlive() && !isRemoved())
			for (ServerPlayer p : level.getPlayers(q -> q.distanceToSqr(this) < 160 * 160)) near.add(p.getUUID());
		for (UUID id : near) {
			Player p = level.getPlayerByUUID(id);
			AttributeInstance attr = p == null ? null : p.getAttribute(Attributes.ENTITY_INTERACTION_RANGE);
			if (attr != null && !attr.hasModifier(REACH_ID))
				attr.addTransientModifier(new AttributeModifier(REACH_ID, REACH_BONUS, AttributeModifier.Operation.ADD_VALUE));
		}
		// Players who were tracked but are no longer within 160 blocks lose the modifier. The set
		// is then replaced by this tick's near set.
		for (UUID id : reaching)
			if (!near.contains(id)) dropReach(level.getServer().getPlayerList().getPlayer(id));
		reaching.clear();
		reaching.addAll(near);
	}

	/**
	 * A null player (logged out) is ignored.
	 */
	private static void dropReach(@Nullable ServerPlayer player) {
		if (player == null) return;
		AttributeInstance attr = player.getAttribute(Attributes.ENTITY_INTERACTION_RANGE);
		if (attr != null) attr.removeModifier(REACH_ID);
	}

	/**
	 * Strips the bonus from every tracked player still online, for removal and unloading.
	 */
	private void dropAllReach() {
		if (level() instanceof ServerLevel sl)
			for (UUID id : reaching) dropReach(sl.getServer().getPlayerList().getPlayer(id));
		reaching.clear();
	}

	/**
	 * Per-leg foot positions, advanced on the server in aiStep and on the client in clientTick. An
	 * entry is null until that leg has been placed.
	 */
	public final AigorthalGait gait = new AigorthalGait();

	@Nullable
	private UUID prey;
	/**
	 * Ticks in the current state, counted by fightTick and arriveTick and reset by setState.
	 */
	private int stateTicks;

	/**
	 * The order matters. Position is recorded before the move logic runs, so the gait gets this
	 * tick's walk as a displacement. Feet are synced after the gait moves them, and parts are
	 * placed last from the final feet and pose.
	 */
	@Override public void aiStep() {
		// Movement is ours; anything left by a stray push is not.
		setDeltaMovement(Vec3.ZERO);
		Vec3 before = position();
		super.aiStep();

		if (level().isClientSide()) { clientTick(); placeParts(); return; }
		ServerLevel sl = (ServerLevel) level();
		// The first server tick stores where he stands as home, which the eclipse and culling box
		// use.
		if (home().equals(BlockPos.ZERO)) entityData.set(DATA_HOME, blockPosition());
		// Periodic jobs use different remainders (health every 10 ticks, reach at 5 of 20, eclipse
		// watch at 3 of 20), so they rarely land on the same tick.
		if (tickCount % 10 == 0) showHealth();
		if (tickCount % 20 == 5) lendReach(sl);
		if (tickCount % 20 == 3 || tickCount == 1) EclipseWatch.seen(sl, this);

		// With no AI he still keeps a valid stance and hitboxes, but never arrives, fights or
		// takes steps.
		if (isNoAi()) {
			// Display mode: he stands still.
			arrived = true;
			if (getState() != IDLE) setState(IDLE);
			gait.tick(this, false, Vec3.ZERO);
			syncFeet();
			placeParts();
			return;
		}

		// Any server tick before arrival starts the descent, including after a reload that saved
		// him unarrived.
		if (!arrived && getState() != ARRIVE && !isDeadOrDying()) startArrive();
		if (getState() == ARRIVE) arriveTick(sl);
		else if (!inIntro() && !isDeadOrDying()) fightTick(sl);

		// The movement made by the move logic this tick. The gait uses it to decide which legs to
		// step.
		Vec3 after = position();
		Vec3 mv = after.subtract(before);
		// Legs hang instead of stepping until tick 206 of the arrival, six ticks before touchdown.
		// The returned mask has one bit per leg that landed.
		int stepped = gait.tick(this, getState() == ARRIVE && stateTicks < ARRIVE_LAND - 6, mv);
		syncFeet();
		if (stepped != 0 && !isDeadOrDying()) footfalls(sl, stepped);

		tickFalls(sl);
		placeParts();
		updateBossBar();
	}

	/**
	 * Also counts the state timer, runs cooldowns and the flare even while staggered, and keeps
	 * his height on the ground except during stabs and phase changes.
	 */
	private void fightTick(ServerLevel sl) {
		stateTicks++;
		cooldowns();
		// Every 20 ticks he may switch to a much closer target, but not during a phase change.
		if (tickCount % 20 == 0 && getState() != PHASE) chooseTarget();

		LivingEntity prey = preyEntity();
		switch (getState()) {
			case IDLE -> idleTick();
			case HUNT -> {
				if (prey == null) { lostTick(); break; }
				lostTicks = 0;
				huntTick(sl, prey);
			}
			case PIERCE -> pierceTick(sl);
			case REAP -> reapTick(sl);
			case GRASP -> graspTick(sl);
			case LASH -> lashTick(sl, prey);
			case VOLLEY -> volleyTick(sl, prey);
			case DEVOUR -> devourTick(sl);
			case FLARE -> flareTick(sl);
			case RISE -> riseTick(sl, prey);
			case RINGS -> ringsTick(sl, prey);
			case SCREAM -> screamTick(sl);
			case FRENZY -> frenzyTick(sl);
			case VISE -> viseTick(sl);
			case REAR -> rearTick(sl);
			case PHASE -> phaseTick(sl);
			case STAGGER -> {
				if (stateTicks == 2) playSound(AosoSounds.AIGORTHAL_HURT.get(), 8, 0.5f);
				if (stateTicks == 22) quake(sl, local(0, 0, 40), 0.6f, false);
				if (stateTicks >= STAGGER_TICKS) toHunt(20);
			}
			default -> {}
		}

		flareTickAlways(sl);

		// PIERCE and FRENZY skip ground following, so a planted leg does not drift as the body
		// rises or sinks.
		if (getState() != PIERCE && getState() != FRENZY && getState() != PHASE) followGround(0.12);

		if (tickCount % 42 == 0) playSound(AosoSounds.AIGORTHAL_CORE.get(), 5, phase() == 3 ? 0.85f : 0.7f);
	}

	/** Attack cooldowns run twice as fast in phase three; the special moves do not. */
	private void cooldowns() {
		// In phase three the attack cooldowns drop twice as fast. With a base step of 1, a pierce
		// cooldown of 90 clears in 45 ticks.
		int step = cdStep(), steps = phase() == 3 ? 2 * step : step;
		if (gap > 0) gap--;
		pierceCd = Math.max(0, pierceCd - steps);
		reapCd = Math.max(0, reapCd - steps);
		graspCd = Math.max(0, graspCd - steps);
		lashCd = Math.max(0, lashCd - steps);
		volleyCd = Math.max(0, volleyCd - steps);
		devourCd = Math.max(0, devourCd - steps);
		flareCd = Math.max(0, flareCd - step);
		riseCd = Math.max(0, riseCd - step);
		ringsCd = Math.max(0, ringsCd - step);
		screamCd = Math.max(0, screamCd - step);
		frenzyCd = Math.max(0, frenzyCd - step);
		viseCd = Math.max(0, viseCd - steps);
		rearCd = Math.max(0, rearCd - step);
		if (scratchMsg > 0) scratchMsg--;
	}

	/** Eases his height towards the ground under him. */
	private void followGround(double rate) {
		// Sample the centre and the edges of his footprint.
		double[] g = new double[7];
		int i = 0;
		// Seven sample points: his centre, 30 ahead and 30 behind, and four around the edge of the
		// footprint.
		for (double[] at : new double[][]{{0, 0}, {0, 30}, {0, -30}, {28, 10}, {-28, 10}, {22, -20}, {-22, -20}}) {
			Vec3 p = local(at[0], 0, at[1]);
			g[i++] = level().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Mth.floor(p.x), Mth.floor(p.z));
		}
		Arrays.sort(g);
		// The median, so one odd sample does not move him.
		double med = g[3];
		// Moves 12% of the way to the median each tick. A ground 10 blocks higher lifts him 1.2
		// blocks on the first tick.
		setPos(getX(), getY() + (med - getY()) * rate, getZ());
	}

	/**
	 * Drops a point onto the ground under it, searching near his own height.
	 */
	private Vec3 onGround(Vec3 p) {
		return new Vec3(p.x, AigorthalGait.ground(level(), p.x, p.z, getY()), p.z);
	}

	// =====================================================================
	// Targeting and movement.
	// =====================================================================

	private void chooseTarget() {
		LivingEntity best = nearestQuarry(SIGHT);
		if (best == null) return;
		LivingEntity cur = preyEntity();
		// Compares squared distances with a 900 margin. A current target at 40 blocks (1600) gives
		// way to one at 20 (400 + 900 = 1300), but not to one at 30 (900 + 900 = 1800).
		if (cur == null || best.distanceToSqr(this) + 30 * 30 < cur.distanceToSqr(this)) {
			prey = best.getUUID();
			setTarget(best);
		}
	}

	/**
	 * Checks only every 10 ticks, and wakes only for quarry within 150 blocks.
	 */
	private void idleTick() {
		if (tickCount % 10 != 0) return;
		LivingEntity best = nearestQuarry(150);
		if (best == null) return;
		prey = best.getUUID();
		setTarget(best);
		setState(HUNT);
	}

	@Nullable private LivingEntity nearestQuarry(double range) {
		// Players come first, measured from 20 blocks above his feet. Bait-tagged entities are
		// searched only when no player qualifies.
		Player p = level().getNearestPlayer(getX(), getY() + 20, getZ(), range, Aigorthal::quarry);
		if (p != null) return p;
		double best = range * range;
		LivingEntity near = null;
		// The box search is square, so the squared-distance check then keeps only bait inside the
		// range.
		for (LivingEntity e : level().getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(range),
				q -> q.getTags().contains("aig_bait"))) {
			double d = e.distanceToSqr(this);
			if (d < best) { best = d; near = e; }
		}
		return near;
	}

	private void lostTick() {
		prey = null;
		setTarget(null);
		// After 400 straight ticks without prey (20 seconds) he gives up and goes idle. Finding
		// prey in HUNT resets the count.
		if (++lostTicks > 400) { lostTicks = 0; setState(IDLE); }
	}

	/**
	 * gap is the pause before the next move can start. Phase three halves it with integer
	 * division, so 15 becomes 7.
	 */
	private void toHunt(int g) {
		setState(HUNT);
		gap = phase() == 3 ? g / 2 : g;
	}

	// =====================================================================
	// Arrive. He descends from the sky onto the spot he was summoned at.
	// =====================================================================

	private double landY;
	/** His facing while a phase change holds him still. */
	private float holdYaw;
	/**
	 * Saved. Once true, the descent never starts again.
	 */
	private boolean arrived;
	/** Whether the skulls and bones around the landing have been placed. */
	private boolean skullsLaid;

	/** A delayed strike: kind 0 is a thorn, kind 1 an eclipse ring. */
	private record Fall(Vec3 from, Vec3 at, long start, long when, int kind) {}
	/**
	 * Pending strikes that tickFalls lands on their game tick. startPhase and die clear them, and
	 * a broken stance clears only the thorns.
	 */
	private final List<Fall> falls = new ArrayList<>();

	/**
	 * Records the landing height before lifting him 150 blocks, so arriveTick can bring him down
	 * to exactly where he was placed.
	 */
	private void startArrive() {
		landY = getY();
		entityData.set(DATA_HOME, blockPosition());
		setState(ARRIVE);
		Player near = level().getNearestPlayer(getX(), landY, getZ(), 200,
				e -> e instanceof Player p && !p.isSpectator());
		if (near != null) {
			faceCine(near);
			prey = near.getUUID();
			setTarget(near);
		}
		setPos(getX(), landY + ARRIVE_HEIGHT, getZ());
	}

	/** Plays the intro for the nearest player, measured from the landing spot. */
	private void arriveIntro() {
		// Searches from the landing spot rather than his raised body, so players on the ground are
		// in range.
		Player near = level().getNearestPlayer(getX(), landY, getZ(), 200, e -> e instanceof Player p && !p.isSpectator());
		if (!(near instanceof ServerPlayer sp)) return;
		faceCine(sp);
		double y = getY();
		// He is moved down for the duration of the intro call only, so it measures from the
		// landing spot, then put back at his descent height.
		setPos(getX(), landY, getZ());
		playIntro(sp);
		setPos(getX(), y, getZ());
	}

	/**
	 * The intro fires on tick 3, after the descent sound on tick 2 has started.
	 */
	private void arriveTick(ServerLevel sl) {
		int t = ++stateTicks;
		if (t == 3) arriveIntro();
		if (t == 2) playSound(AosoSounds.AIGORTHAL_DESCEND.get(), 12, 0.7f);
		if (t == 30) playSound(AosoSounds.AIGORTHAL_WHISPER.get(), 6, 0.8f);
		if (t == 128) {
			// Played above every player in range, so all of them hear it.
			for (ServerPlayer p : sl.getPlayers(q -> q.distanceToSqr(getX(), landY, getZ()) < 400 * 400))
				sl.playSound(null, p.getX(), p.getY() + 30, p.getZ(), AosoSounds.AIGORTHAL_RING.get(), SoundSource.HOSTILE, 3, 0.42f);
			level().broadcastEntityEvent(this, EVENT_QUAKE);
		}
		if (t < ARRIVE_LAND) {
			// Slow at first, then quicker towards the ground.
			float f = Mth.clamp((float) (t - 40) / 172f, 0, 1);
			// A blend of a quadratic ease-in and a cubic ease-out. At tick 126, f = 0.5 gives e ≈
			// 0.531, so he is about 70.3 blocks above the landing.
			float e = f < 0 ? 0 : 0.55f * f * f + 0.45f * (1 - (1 - f) * (1 - f) * (1 - f));
			double y = landY + ARRIVE_HEIGHT * (1 - e);
			setPos(getX(), y, getZ());
			if (t == 40) BossFx.target(sl, 4, new Vec3(getX(), landY, getZ()), 40, 172);
		}
		// Touchdown snaps him exactly onto the landing height and sets off the quake, shockwave
		// and bones.
		if (t == ARRIVE_LAND) {
			setPos(getX(), landY, getZ());
			quake(sl, position(), 1.4f, true);
			Shockwave.startMob(sl, position(), this, 70, 1.6, 12, 5, 1, 1.2, false);
			layBones(sl);
		}
		if (t == 238) playSound(AosoSounds.AIGORTHAL_SCREAM.get(), 14, 0.75f);
		// The arrival holds until tick 280 and then hands over to HUNT with a 30-tick pause.
		if (t >= INTRO_TICKS) {
			arrived = true;
			setState(HUNT);
			gap = 30;
		}
	}

	/** Scatters skulls, and a few bone blocks, on open ground around the landing. Once only. */
	private void layBones(ServerLevel sl) {
		// The flag is saved, so a reload does not scatter skulls a second time.
		if (skullsLaid) return;
		skullsLaid = true;
		for (int i = 0; i < 26; i++) {
			// 26 attempts at a random bearing, 12 to 70 blocks out. Spots that are not air on
			// sturdy ground are skipped, so fewer may be placed.
			double a = random.nextDouble() * Math.PI * 2, d = 12 + random.nextDouble() * 58;
			int x = Mth.floor(getX() + Math.cos(a) * d), z = Mth.floor(getZ() + Math.sin(a) * d);
			int y = sl.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
			BlockPos pos = new BlockPos(x, y, z);
			if (!sl.getBlockState(pos).isAir() || !sl.getBlockState(pos.below()).isFaceSturdy(sl, pos.below(), Direction.UP)) continue;
			// Attempts 0, 7, 14 and 21 place a wither skeleton skull. The rotation is random
			// across the skull's 16 steps.
			sl.setBlockAndUpdate(pos, (i % 7 == 0 ? Blocks.WITHER_SKELETON_SKULL : Blocks.SKELETON_SKULL)
					.defaultBlockState().setValue(SkullBlock.ROTATION, random.nextInt(16)));
			// Every third attempt also tries a bone block one step to the side, under the same air
			// and sturdy-ground test.
			if (i % 3 == 0) {
				BlockPos bp = pos.offset(random.nextInt(3) - 1, 0, random.nextInt(3) - 1);
				if (sl.getBlockState(bp).isAir() && sl.getBlockState(bp.below()).isFaceSturdy(sl, bp.below(), Direction.UP))
					sl.setBlockAndUpdate(bp, Blocks.BONE_BLOCK.defaultBlockState());
			}
		}
	}

	@Override protected void introEnded() {
	}

	// =====================================================================
	// HUNT.
	// =====================================================================

	private int pierceCd = 30, reapCd = 60, graspCd = 90, lashCd = 50, volleyCd = 120, devourCd = 40,
			flareCd = 100, riseCd = 220, ringsCd = 40, screamCd = 80, frenzyCd = 100;
	/**
	 * Starting cooldowns in ticks. cooldowns() counts them down, and each move resets its own when
	 * chosen. None of them is saved.
	 */
	private int viseCd = 140, rearCd = 120;
	/**
	 * Entity ids already hurt by the land or closing hits of the current vise, so each takes those
	 * hits once. The final shut ignores it.
	 */
	private final Set<Integer> viseHit = new HashSet<>();

	/** Set by {@link #debugMove} or a save tag: the next move to start, regardless of cooldowns. */
	private byte forceNext;

	/**
	 * Used per decision as begin, then offer for each ready move, then pick, then used on the
	 * chosen move.
	 */
	private final MoveChooser chooser = new MoveChooser(5, 0.5).patient(1.6);

	/**
	 * gap blocks new moves while above zero. lostTicks counts ticks without prey in HUNT.
	 */
	private int gap, lostTicks;
	/**
	 * scratchMsg is the cooldown of the armour hint. hint counts move warnings sent so far.
	 */
	private int scratchMsg, hint;
	/** The health last shown on his bar; the name is rebuilt only when it changes. */
	private int hpShown = -1;
	/** Ticks left on the current flare. */
	private int flareLeft;
	/**
	 * Countdowns to relighting each snuffed candle. flareTickAlways relights a candle when its
	 * count reaches zero.
	 */
	private int relightR, relightL;
	private int turnTicks;

	/**
	 * The bar's player handling lives in AosoBossBar. This class feeds it the name, visibility and
	 * removals.
	 */
	private final AosoBossBar bossBar = new AosoBossBar(this, BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.NOTCHED_12, true, false, 220);

	/** Turns towards the prey, picks a move when one is ready, and otherwise walks closer. */
	private void huntTick(ServerLevel sl, LivingEntity prey) {
		// Turning speed and walking speed both rise with the phase.
		int p = phase();
		Vec3 hunt = local(0, 0, 32);
		// Range for choosing moves is measured from a point 32 blocks ahead of him, roughly where
		// his front legs reach.
		double dist = prey.position().subtract(hunt).horizontalDistance();
		Vec3 off = prey.position().subtract(position());
		double centre = off.horizontalDistance();
		// atan2 gives the angle from +x. Subtracting 90 turns it into a yaw where 0 faces +z, so
		// prey straight along +z gives 90 - 90 = 0.
		float want = (float) (Mth.atan2(off.z, off.x) * Mth.RAD_TO_DEG) - 90;
		float diff = Mth.wrapDegrees(want - getYRot());
		float turn = p == 3 ? 1.8f : p == 2 ? 1.4f : 1.1f;
		float yaw = Mth.approachDegrees(getYRot(), want, turn);
		setYRot(yaw);
		yHeadRot = yaw;
		yBodyRot = yaw;
		boolean facing = Math.abs(diff) < 30;
		// He counts as pressed when the prey is within 34 blocks of his centre while he is not
		// facing it, or within 18 blocks either way. Pressed prey gets a pierce first.
		boolean pressed = centre < 34 && !facing || centre < 18;

		// A queued debug move bypasses gap, cooldowns and ranges.
		if (forceNext != 0) {
			byte act = forceNext;
			forceNext = 0;
			startForced(act, prey, diff);
			return;
		}

		// Moves are chosen only once the gap has run out. Otherwise he only turns and walks.
		if (gap == 0) {
			if (pressed && pierceCd == 0) {
				startPierce(prey, nearestLeg(prey.position()));
				return;
			}
			// The flare is offered from phase two on, never during a phase change, and only if a
			// candle is lit to burn.
			boolean flare = p >= 2 && phaseTo == 0;
			if (flare && flareCd == 0 && !flaring() && (candleLit(0) || candleLit(1))) {
				startFlare();
				return;
			}

			// Each weight adds the prey's remembered habits to a base. A prey that keeps its
			// distance makes RISE, FRENZY, LASH and VOLLEY likelier.
			CombatMemory.Habits h = habits(prey);
			MoveChooser act = chooser.begin();
			if (flare && riseCd == 0 && dist < 90) act.offer(RISE, 1.4 + 0.8 * h.distance + 0.6 * h.aerial);
			if (flare && facing && devourCd == 0 && dist < 44 && dist > 6) act.offer(DEVOUR, 1.5 + 0.8 * h.pressure + 0.6 * h.guard);
			if (p == 3 && ringsCd == 0 && dist < 110) act.offer(RINGS, 1.8 + 1.0 * h.dodge + 0.6 * h.distance);
			if (p == 3 && facing && screamCd == 0 && dist < 90) act.offer(SCREAM, 1.4 + 1.0 * h.ranged + 0.8 * h.aerial);
			if (p == 3 && facing && frenzyCd == 0 && dist > 14 && dist < 70) act.offer(FRENZY, 1.6 + 1.0 * h.distance + 0.6 * h.dodge);
			if (p >= 2 && facing && rearCd == 0 && dist < 40) act.offer(REAR, 1.3 + 1.0 * h.pressure);
			if (pierceCd == 0 && dist < 34 && Math.abs(diff) < 70) act.offer(PIERCE, 1.4 + 0.8 * h.dodge);
			if (facing && viseCd == 0 && dist > 12 && dist < 40) act.offer(VISE, 1.2 + 1.0 * h.dodge + 0.6 * h.guard);
			if (facing && graspCd == 0 && dist > 10 && dist < 36) act.offer(GRASP, 1.2 + 0.8 * h.distance + 0.6 * h.ranged);
			if (facing && reapCd == 0 && dist < 40) act.offer(REAP, 1.3 + 0.6 * h.pressure + 0.6 * h.guard);
			if (lashCd == 0 && dist > 16 && dist < 64 && Math.abs(diff) < 50) act.offer(LASH, 1.1 + 1.0 * h.distance + 0.6 * h.ranged);
			if (volleyCd == 0 && dist > 26) act.offer(VOLLEY, 1.0 + 1.2 * h.ranged + 1.0 * h.distance);
			// A negative pick means nothing was offered, and he falls through to walking.
			int pick = act.pick(random);
			if (pick >= 0) {
				act.used(pick);
				// Each case aims, sets the state and restarts its own cooldown. Most also warn
				// nearby players.
				switch (pick) {
					case PIERCE -> startPierce(prey, nearestLeg(prey.position()));
					case REAP -> {
						entityData.set(DATA_SIDE, (byte) (random.nextBoolean() ? 0 : 1));
						setState(REAP);
						reapCd = (phase() == 1 ? 220 : 170) + random.nextInt(60);
						tellNear("aoso.aigorthal.reap");
					}
					case GRASP -> {
						// The hand goes on the side the prey is turned towards: a positive angle
						// gap uses side 1.
						int leg = diff > 0 ? 1 : 0;
						aimAt(onGround(prey.position()));
						entityData.set(DATA_SIDE, (byte) leg);
						setState(GRASP);
						graspCd = (phase() == 1 ? 200 : 160) + random.nextInt(60);
						playSound(AosoSounds.AIGORTHAL_REAP.get(), 8, 0.5f);
						tellNear("aoso.aigorthal.grasp");
					}
					case LASH -> {
						aimAt(onGround(prey.position()));
						setState(LASH);
						lashCd = (phase() == 1 ? 180 : 140) + random.nextInt(60);
						playSound(AosoSounds.AIGORTHAL_CHAIN.get(), 8, 0.6f);
					}
					case DEVOUR -> {
						aimAt(onGround(prey.position()));
						setState(DEVOUR);
						devourCd = phase() == 3 ? 340 : 420;
						playSound(AosoSounds.AIGORTHAL_DEVOUR.get(), 8, 0.6f);
						tellNear("aoso.aigorthal.devour");
					}
					case RISE -> {
						setState(RISE);
						riseCd = phase() == 3 ? 520 : 640;
					}
					case RINGS -> {
						aimAt(onGround(prey.position()));
						setState(RINGS);
						ringsCd = 360;
						tellNear("aoso.aigorthal.rings");
					}
					case SCREAM -> {
						setState(SCREAM);
						screamCd = 300;
						tellNear("aoso.aigorthal.scream");
					}
					case FRENZY -> startFrenzy(prey);
					case VISE -> {
						aimAt(onGround(prey.position()));
						viseHit.clear();
						setState(VISE);
						viseCd = (phase() == 1 ? 260 : 200) + random.nextInt(60);
						playSound(AosoSounds.AIGORTHAL_REAP.get(), 8, 0.4f);
						tellNear("aoso.aigorthal.vise");
					}
					case REAR -> {
						setState(REAR);
						rearCd = phase() == 3 ? 240 : 300;
						playSound(AosoSounds.AIGORTHAL_SCREAM.get(), 9, 0.8f);
						tellNear("aoso.aigorthal.rear");
					}
					// The only move left that can be picked here is VOLLEY.
					default -> {
						aimAt(onGround(prey.position()));
						setState(VOLLEY);
						volleyCd = (phase() == 1 ? 260 : 200) + random.nextInt(60);
						tellNear("aoso.aigorthal.volley");
					}
				}
				return;
			}
		}

		// Walk forward while the prey is out of reach and roughly ahead.
		if (dist > 26 && Math.abs(diff) < 60) {
			// Blocks per tick: 0.19, 0.24 and 0.3 by phase, which is 3.8 to 6 blocks a second.
			double sp = p == 3 ? 0.3 : p == 2 ? 0.24 : 0.19;
			Vec3 fwd = fwd();
			setPos(getX() + fwd.x * sp, getY(), getZ() + fwd.z * sp);
		}
	}

	/** Starts a forced move straight away. */
	private void startForced(byte act, LivingEntity prey, float diff) {
		// The aim is set before the switch, so forced moves without a start method still have a
		// target. No cooldown is set.
		aimAt(onGround(prey.position()));
		switch (act) {
			case PIERCE -> startPierce(prey, nearestLeg(prey.position()));
			case GRASP -> {
				entityData.set(DATA_SIDE, (byte) (diff > 0 ? 1 : 0));
				setState(GRASP);
			}
			case REAP -> {
				entityData.set(DATA_SIDE, (byte) (diff > 0 ? 1 : 0));
				setState(REAP);
			}
			case FLARE -> startFlare();
			case FRENZY -> startFrenzy(prey);
			case VISE -> {
				viseHit.clear();
				setState(VISE);
			}
			// LASH, VOLLEY, DEVOUR, RISE, RINGS, SCREAM and REAR start directly from here.
			default -> setState(act);
		}
	}

	/** The leg whose foot or hip is nearest the point; legs whose hip is too far away are penalised. */
	private int nearestLeg(Vec3 to) {
		// Starts at leg 0, so with every hip far away the cheapest of the penalised legs still
		// wins.
		int best = 0;
		double bestDist = Double.MAX_VALUE;
		for (int i = 0; i < AigorthalGait.LEGS; i++) {
			Vec3 h = local(AigorthalGait.HIP[i][0], 0, AigorthalGait.HIP[i][2]);
			Vec3 f = gait.foot[i] != null ? gait.foot[i] : h;
			// Distances are taken at the target's height. The hip distance is weighted by 1.2, so
			// a foot already near the mark is favoured.
			double d = Math.min(to.distanceToSqr(f.x, to.y, f.z), to.distanceToSqr(h.x, to.y, h.z) * 1.2);
			// A hip more than 44 blocks away horizontally adds a million, so that leg is picked
			// only if every leg is that far.
			if (h.distanceToSqr(to.x, h.y, to.z) > 44 * 44) d += 1_000_000;
			if (d < bestDist) { bestDist = d; best = i; }
		}
		return best;
	}

	/** Shows a move warning to nearby players; only the first eleven are shown. */
	private void tellNear(String key) {
		// The hint count rises to 11 and then blocks further warnings. It is not saved, so a
		// reload starts the count again.
		if (!(level() instanceof ServerLevel sl) || hint > 10) return;
		hint++;
		for (ServerPlayer p : sl.getPlayers(q -> q.distanceToSqr(this) < 160 * 160))
			p.sendOverlayMessage(Component.translatable(key).withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD));
	}

	/**
	 * He, his own blood mutants, and creative or spectator players are excluded from every damage
	 * sweep.
	 */
	boolean hittable(LivingEntity e) {
		return e != this && e.isAlive()
				&& !(e instanceof BloodMutant)
				&& !(e instanceof Player p && (p.isCreative() || p.isSpectator()));
	}

	/**
	 * The box extends height blocks above and below the point. Targets are then cut to a true
	 * horizontal circle of the given range.
	 */
	private List<LivingEntity> near(ServerLevel sl, Vec3 at, double range, double height) {
		List<LivingEntity> out = new ArrayList<>();
		for (LivingEntity e : sl.getEntitiesOfClass(LivingEntity.class,
				new AABB(at, at).inflate(range, height, range), this::hittable)) {
			if (e.position().subtract(at).horizontalDistance() <= range) out.add(e);
		}
		return out;
	}

	/**
	 * Pushes straight away from the point horizontally. If the entity is right on top of it, the
	 * push follows his facing instead.
	 */
	private void knock(LivingEntity e, Vec3 from, double str, double up) {
		Vec3 out = e.position().subtract(from).multiply(1, 0, 1);
		Vec3 dir = out.lengthSqr() < 1e-4 ? fwd() : out.normalize();
		e.push(dir.x * str, up, dir.z * str);
		// syncVelocity makes the server send the new velocity to the client.
		e.syncVelocity = true;
	}

	// =====================================================================
	// The moves.
	// =====================================================================

	/** Damage and effects under each foot that just landed. */
	private void footfalls(ServerLevel sl, int steps) {
		// One bit per leg in the step mask from gait.tick. Only legs that landed this tick hurt
		// anything.
		for (int i = 0; i < AigorthalGait.LEGS; i++) {
			if ((steps & 1 << i) == 0) continue;
			// 3.4 blocks below the foot point, which is at ground level.
			Vec3 at = gait.foot[i].add(0, -3.4, 0);
			for (LivingEntity e : near(sl, at, 4.5, 4)) {
				e.hurt(damageSources().mobAttack(this), 16);
				knock(e, at, 1.2, 0.6);
			}
			if (random.nextInt(3) == 0) {
				sl.playSound(null, at.x, at.y, at.z, AosoSounds.AIGORTHAL_STEP.get(), SoundSource.HOSTILE, 5, 0.6f + random.nextFloat() * 0.15f);
				BossFx.ring(sl, 4, at, 1.5, 0.7, 10, 0.7f);
			}
			fx(sl, new BlockParticleOption(ParticleTypes.BLOCK, groundAt(at)), at.x, at.y + 0.3, at.z, 14, 2.5, 0.3, 2.5, 0.2);
		}
	}

	/** Aims a leg stab where the prey will be in six ticks. */
	private void startPierce(LivingEntity prey, int leg) {
		// The side here is the leg index used by stabFoot and hurtPart.
		entityData.set(DATA_SIDE, (byte) leg);
		// Leads horizontal motion by six ticks. Prey moving 0.2 block a tick is aimed 1.2 blocks
		// ahead.
		Vec3 guess = prey.position().add(prey.getDeltaMovement().multiply(6, 0, 6));
		aimAt(onGround(guess));
		setState(PIERCE);
		pierceCd = (phase() == 1 ? 90 : 70) + random.nextInt(40);
		playSound(AosoSounds.AIGORTHAL_PIERCE.get(), 6, 0.5f);
	}

	/**
	 * Warning rings every other tick until the hit, and a glint ten ticks before it, at tick 19.
	 */
	private void pierceTick(ServerLevel sl) {
		int t = stateTicks;
		Vec3 at = target();
		if (t < PIERCE_HIT && t % 2 == 0) markRing(sl, at, 4.5, BLOOD);
		if (t == PIERCE_HIT - 10) poise().glint(at.add(0, 3, 0), true, 14);
		if (t == PIERCE_HIT) stabHit(sl, at, 1);
		if (t > PIERCE_HIT && t < PIERCE_FREE && t % 8 == 0) BossFx.spurt(sl, 4, at, 2);
		if (t >= PIERCE_TICKS) toHunt(16);
	}

	/** A leg driven into the ground: damage falling off with distance, bleeding, and a shockwave. */
	private void stabHit(ServerLevel sl, Vec3 at, float scale) {
		for (LivingEntity e : near(sl, at, 4.5, 5)) {
			double d = e.position().subtract(at).horizontalDistance();
			// Falls off with distance. 34 at the centre, 20.5 at the 4.5-block edge, and times 0.8
			// for frenzy stabs.
			e.hurt(damageSources().mobAttack(this), (34 - (float) d * 3) * scale);
			e.addEffect(new MobEffectInstance(AosoEffects.BLEEDING, 140, 1), this);
			knock(e, at, 1.4, 0.8);
		}
		// The shockwave's size and strength scale with the stab, so frenzy stabs send smaller
		// waves.
		Shockwave.startMob(sl, at, this, 16, 1.0, 9 * scale, 4 * scale, 0.7, 0.8, false);
		sl.playSound(null, at.x, at.y, at.z, AosoSounds.AIGORTHAL_STAB.get(), SoundSource.HOSTILE, 7, 0.6f + random.nextFloat() * 0.1f);
		burst(sl, at, 1.6);
		level().broadcastEntityEvent(this, EVENT_QUAKE);
	}

	/** A hand sweeps a wide arc along the ground in front of him. */
	private void reapTick(ServerLevel sl) {
		// The hand shows up four ticks early and the sweep hurts from tick 24 to 38, then he
		// returns to hunting at 64.
		int t = stateTicks;
		int side = side();
		if (t == REAP_FROM - 18) playSound(AosoSounds.AIGORTHAL_REAP.get(), 9, 0.45f);
		if (t == REAP_FROM - 8) poise().glint(reapPoint(REAP_FROM, side).add(0, 4, 0), true, 26);
		if (t >= REAP_FROM && t <= REAP_TO) {
			Vec3 last = reapPoint(t - 1, side);
			Vec3 p = reapPoint(t, side);
			// Five samples between last tick's and this tick's hand position, so the fast sweep
			// does not skip over anyone.
			for (int i = 0; i <= 4; i++) {
				Vec3 q = last.lerp(p, i / 4.0);
				for (LivingEntity e : near(sl, q, 7, 4)) {
					// Skipping entities still in their hurt cooldown keeps one sweep from hitting
					// repeatedly. Anyone 2.6 blocks above the path has jumped it.
					if (e.invulnerableTime > 10 || e.getY() - q.y > 2.6) continue;
					e.hurt(damageSources().mobAttack(this), 28);
					// Flung sideways, the way the hand is moving
					Vec3 out = right().scale(side == 0 ? -1 : 1);
					e.push(out.x * 2.2, 0.9, out.z * 2.2);
					e.syncVelocity = true;
				}
				if (i % 2 == 0)
					fx(sl, new BlockParticleOption(ParticleTypes.BLOCK, groundAt(q)), q.x, q.y + 0.5, q.z, 8, 2.0, 0.6, 2.0, 0.3);
			}
			BossFx.fireline(sl, 4, onGround(last), onGround(p), 4, 18);
			if (t % 2 == 0) BossFx.spurt(sl, 4, onGround(p), 3);
			if (t == 24 || t == 31) playSound(AosoSounds.AIGORTHAL_REAP.get(), 9, 0.6f);
		}
		if (t == REAP_TO) level().broadcastEntityEvent(this, EVENT_QUAKE);
		if (t >= REAP_TICKS) toHunt(20);
	}

	/** A hand slams down on the target and holds there. */
	private void graspTick(ServerLevel sl) {
		// The ring marks the 8-block slam area, the same radius the hit uses.
		int t = stateTicks;
		Vec3 at = target();
		if (t < GRASP_HIT && t % 2 == 0) markRing(sl, at, 8, BLOOD);
		if (t == GRASP_HIT - 10) poise().glint(at.add(0, 4, 0), true, 14);
		if (t == GRASP_HIT) {
			for (LivingEntity e : near(sl, at, 8, 7)) {
				double d = e.position().subtract(at).horizontalDistance();
				// 38 at the centre, down to 22 at the 8-block edge.
				e.hurt(damageSources().mobAttack(this), 38 - (float) d * 2);
				e.addEffect(new MobEffectInstance(AosoEffects.GRIPPED, 60, 0), this);
				knock(e, at, 0.6, 0.4);
			}
			Shockwave.startMob(sl, at, this, 30, 1.3, 12, 5, 0.9, 1.0, false);
			sl.playSound(null, at.x, at.y, at.z, AosoSounds.AIGORTHAL_GRASP.get(), SoundSource.HOSTILE, 9, 0.55f);
			sl.playSound(null, at.x, at.y, at.z, SoundEvents.MACE_SMASH_GROUND_HEAVY, SoundSource.HOSTILE, 6, 0.4f);
			burst(sl, at, 3);
			level().broadcastEntityEvent(this, EVENT_BIG_QUAKE);
		}
		if (t > GRASP_HIT && t < GRASP_FREE && t % 10 == 0) BossFx.spurt(sl, 4, at, 3);
		if (t == GRASP_FREE) playSound(AosoSounds.AIGORTHAL_REAP.get(), 6, 0.7f);
		if (t >= GRASP_TICKS) toHunt(18);
	}

	/** A chain lashed along the ground to the target, binding and pulling whoever it hits. */
	private void lashTick(ServerLevel sl, @Nullable LivingEntity prey) {
		int t = stateTicks;
		// Tracks the prey until six ticks before the strike, then the aim is fixed so it can be
		// dodged.
		if (t < LASH_HIT - 6 && prey != null) aimAt(onGround(prey.position()));
		if (t == LASH_HIT - 8) {
			playSound(AosoSounds.AIGORTHAL_CHAIN.get(), 9, 0.8f);
			poise().glint(target().add(0, 3, 0), true, 14);
		}
		if (t == LASH_HIT) {
			level().broadcastEntityEvent(this, EVENT_LASH);
			// The chain starts on the ground 20 blocks to one side and 40 ahead.
			Vec3 base = onGround(local(-20, 0, 40)), aim = target();
			Vec3 flat = aim.subtract(base).multiply(1, 0, 1);
			// It reaches 10 blocks past the aim point.
			double range = flat.length() + 10;
			Vec3 dir = flat.lengthSqr() < 1e-4 ? fwd() : flat.normalize();
			sl.playSound(null, aim.x, aim.y, aim.z, AosoSounds.AIGORTHAL_LASH.get(), SoundSource.HOSTILE, 9, 0.6f);
			BossFx.crack(sl, 4, onGround(base), onGround(base.add(dir.scale(range))), 2.4f, 18);
			// Steps of 2 blocks with a 3.2-block radius, so the sample circles overlap along the
			// line.
			for (double d = 0; d < range; d += 2) {
				Vec3 p = onGround(base.add(dir.scale(d)));
				// Particles every other step only.
				if (d % 4 < 2) fx(sl, new BlockParticleOption(ParticleTypes.BLOCK, groundAt(p)), p.x, p.y + 0.4, p.z, 6, 0.8, 0.3, 0.8, 0.25);
				for (LivingEntity e : near(sl, p, 3.2, 3.5)) {
					if (e.invulnerableTime > 10) continue;
					e.hurt(damageSources().mobAttack(this), 24);
					e.addEffect(new MobEffectInstance(AosoEffects.BOUND, 60, 0), this);
					e.addEffect(new MobEffectInstance(AosoEffects.TIME_ROT, 160, 0), this);
					// Pulls each victim towards his centre, not along the chain.
					Vec3 out = position().subtract(e.position()).multiply(1, 0, 1).normalize();
					e.push(out.x * 2.4, 0.7, out.z * 2.4);
					e.syncVelocity = true;
				}
			}
			level().broadcastEntityEvent(this, EVENT_QUAKE);
		}
		if (t >= LASH_TICKS) toHunt(16);
	}

	/** Thorns thrown from the back plates onto and around the prey; every third one leads its movement. */
	private void volleyTick(ServerLevel sl, @Nullable LivingEntity prey) {
		// The plates glow during the first 22 ticks, then thorns are thrown one every other tick.
		int t = stateTicks;
		if (t == 4) playSound(AosoSounds.AIGORTHAL_VOLLEY.get(), 9, 0.6f);
		if (t < 22 && t % 6 == 0) {
			for (double[] a : PLATE_AT) BossFx.flare(sl, 4, local(a[0], a[1] + 4, a[2]), 4);
		}
		// Phase one throws 12 thorns and later phases 18, so the last one leaves by tick 46 or 58,
		// both within the 64-tick move.
		int shots = phase() == 1 ? 12 : 18;
		int first = 22;
		if (t >= first && t < first + shots * 2 && t % 2 == 0) {
			int i = (t - first) / 2;
			Vec3 stand = prey != null ? prey.position() : target();
			// Thorns 0, 3, 6 and so on land where the prey will be if it keeps its horizontal
			// speed 18 ticks longer. The rest scatter up to 17 blocks to either side.
			Vec3 at = i % 3 == 0 && prey != null
					? stand.add(prey.getDeltaMovement().multiply(1, 0, 1).scale(18))
					: stand.add((random.nextDouble() - 0.5) * 34, 0, (random.nextDouble() - 0.5) * 34);
			double[] a = PLATE_AT[random.nextInt(PLATE_AT.length)];
			Vec3 hand = local(a[0] + (random.nextDouble() - 0.5) * 16, a[1] + 6, a[2] + (random.nextDouble() - 0.5) * 10);
			long now = sl.getGameTime();
			// Each thorn lands 28 ticks later in tickFalls, which matches the 28-tick arc drawn
			// here.
			falls.add(new Fall(hand, onGround(at), now, now + 28, 0));
			BossFx.arc(sl, 4, hand, onGround(at), 26, 28);
			if (i % 3 == 0) playSound(AosoSounds.AIGORTHAL_VOLLEY.get(), 5, 1 + random.nextFloat() * 0.3f);
		}
		if (t >= VOLLEY_TICKS) toHunt(14);
	}

	// =====================================================================
	// THE VISE. Both hands land either side of the target, then close on it.
	// =====================================================================

	/** Where this hand is at the given tick: out at {@link #VISE_W}, closing to {@link #VISE_IN}. */
	public Vec3 visePoint(float t, int hand) {
		// The closing distance is squared, so the hands start slow and speed up. At tick 35, w =
		// 0.25 and each hand is 15 - 12.5 * 0.25 = 11.875 blocks out.
		float w = Mth.clamp((t - VISE_LAND) / 10f, 0, 1);
		w = w * w;
		double out = Mth.lerp(w, VISE_W, VISE_IN);
		Vec3 from = target().add(right().scale(out * (hand == 0 ? 1 : -1)));
		return new Vec3(from.x, AigorthalGait.ground(level(), from.x, from.z, getY()) + 1, from.z);
	}

	private void viseTick(ServerLevel sl) {
		// Hand 0 goes on the positive right() side and hand 1 on the negative.
		int t = stateTicks;
		Vec3 at = target();
		if (t < VISE_LAND && t % 2 == 0) {
			// The warning shows where the hands will land, not where they are now.
			Vec3 l = visePoint(VISE_LAND, 0), r = visePoint(VISE_LAND, 1);
			if (t == 2) BossFx.crack(sl, 4, l.add(0, -1, 0), r.add(0, -1, 0), 4, 34);
			markRing(sl, l, 5, BLOOD);
			markRing(sl, r, 5, BLOOD);
		}
		if (t == VISE_LAND - 22) playSound(AosoSounds.AIGORTHAL_REAP.get(), 9, 0.5f);
		if (t == VISE_LAND - 10) poise().glint(at.add(0, 4, 0), true, 24);

		if (t == VISE_LAND) {
			for (int h = 0; h < 2; h++) {
				Vec3 p = visePoint(t, h);
				for (LivingEntity e : near(sl, p, 6.5, 6)) {
					// viseHit lets each entity take the landing blow once, but the knock applies
					// every time.
					if (viseHit.add(e.getId())) e.hurt(damageSources().mobAttack(this), 30);
					knock(e, p, 1, 0.5);
				}
				burst(sl, p, 2);
			}
			sl.playSound(null, at.x, at.y, at.z, AosoSounds.AIGORTHAL_GRASP.get(), SoundSource.HOSTILE, 9, 0.6f);
			level().broadcastEntityEvent(this, EVENT_QUAKE);
		}

		if (t > VISE_LAND && t <= VISE_SHUT) {
			// The hands close, dragging anything near them towards the target.
			for (int h = 0; h < 2; h++) {
				Vec3 p = visePoint(t, h);
				fx(sl, new BlockParticleOption(ParticleTypes.BLOCK, groundAt(p)), p.x, p.y + 0.5, p.z, 10, 2.5, 0.6, 2.5, 0.3);
				if (t % 2 == 0) BossFx.spurt(sl, 4, p.add(0, -1, 0), 2.6f);
				for (LivingEntity e : near(sl, p, 6, 5)) {
					Vec3 to = at.subtract(e.position()).multiply(1, 0, 1);
					if (to.lengthSqr() > 1e-4) {
						Vec3 d = to.normalize();
						// Overwrites horizontal speed to drag victims towards the target while
						// keeping any upward motion, with at least 0.1 up.
						e.setDeltaMovement(d.x * 0.9, Math.max(0.1, e.getDeltaMovement().y), d.z * 0.9);
						e.syncVelocity = true;
					}
					if (viseHit.add(e.getId())) e.hurt(damageSources().mobAttack(this), 22);
				}
			}
			if (t % 3 == 0) playSound(AosoSounds.AIGORTHAL_STEP.get(), 6, 0.5f);
		}

		if (t == VISE_SHUT) {
			for (LivingEntity e : near(sl, at, 6, 6)) {
				// Clearing the hurt cooldown lets the crushing blow land even right after the
				// closing hits.
				e.invulnerableTime = 0;
				e.hurt(damageSources().mobAttack(this), 36);
				e.addEffect(new MobEffectInstance(AosoEffects.GRIPPED, 50, 0), this);
				e.addEffect(new MobEffectInstance(AosoEffects.BLEEDING, 140, 1), this);
			}
			sl.playSound(null, at.x, at.y, at.z, SoundEvents.MACE_SMASH_GROUND_HEAVY, SoundSource.HOSTILE, 7, 0.4f);
			sl.playSound(null, at.x, at.y, at.z, AosoSounds.AIGORTHAL_GRASP.get(), SoundSource.HOSTILE, 10, 0.5f);
			burst(sl, at, 3);
			level().broadcastEntityEvent(this, EVENT_BIG_QUAKE);
		}

		// Blood spurts from both hands on ticks 50 and 60 while they hold shut.
		if (t > VISE_SHUT && t < VISE_FREE && t % 5 == 0) {
			if (t % 10 == 0) for (int h = 0; h < 2; h++) {
				Vec3 p = visePoint(t, h);
				BossFx.spurt(sl, 4, p.add(0, -1, 0), 2.6f);
			}
		}
		if (t == VISE_FREE) playSound(AosoSounds.AIGORTHAL_REAP.get(), 6, 0.7f);
		if (t >= VISE_TICKS) toHunt(18);
	}

	// =====================================================================
	// THE REAR. He rears up and slams his front legs down ahead of him.
	// =====================================================================

	private void rearTick(ServerLevel sl) {
		// The slam point is fixed at 44 blocks ahead on the ground.
		int t = stateTicks;
		Vec3 at = onGround(local(0, 0, 44));
		if (t < REAR_HIT && t > 10 && t % 3 == 0) {
			markRing(sl, at, 18, VOID);
			markRing(sl, at, 9, BLOOD);
		}
		if (t == REAR_HIT - 30) playSound(AosoSounds.AIGORTHAL_SCREAM.get(), 10, 0.9f);
		if (t == REAR_HIT - 12) poise().glint(at.add(0, 6, 0), true, 18);
		if (t == REAR_HIT) {
			// Each front leg (0 and 1) sends its own shockwave from under its foot, or from a
			// fallback point ahead if the foot is not placed.
			for (int i = 0; i < 2; i++) {
				Vec3 foot = gait.foot[i] != null ? gait.foot[i].add(0, -3.4, 0)
						: onGround(local(i == 0 ? 20 : -20, 0, 50));
				Shockwave.startMob(sl, foot, this, 22, 1.1, 12, 5, 0.9, 1.0, false);
				burst(sl, foot, 2.5);
			}
			Shockwave.startMob(sl, at, this, 34, 1.3, 14, 6, 1.0, 1.1, false);
			for (LivingEntity e : near(sl, at, 16, 10)) {
				double d = e.position().subtract(at).horizontalDistance();
				// 40 at the centre, down to 16 at the 16-block edge.
				e.hurt(damageSources().mobAttack(this), 40 - (float) d * 1.5f);
				knock(e, at, 1.6, 1.0);
			}
			quake(sl, at, 1.2f, true);
		}
		if (t >= REAR_TICKS) toHunt(20);
	}

	// =====================================================================
	// DEVOUR. He bends down and bites the ground in front of him, leaving his core open.
	// =====================================================================

	private void devourTick(ServerLevel sl) {
		// mouthPos follows the bend, so the warning ring slides forward as he lowers.
		int t = stateTicks;
		Vec3 maw = mouthPos();
		if (t < DEVOUR_BITE && t % 2 == 0) markRing(sl, onGround(maw), 10, VOID);
		if (t == DEVOUR_BITE - 10) poise().glint(onGround(maw).add(0, 4, 0), true, 14);
		if (t == DEVOUR_BITE) {
			Vec3 at = onGround(maw);
			for (LivingEntity e : near(sl, at, 11, 10)) {
				double d = e.position().subtract(at).horizontalDistance();
				// 46 at the centre, down to 24 at the 11-block edge.
				e.hurt(damageSources().mobAttack(this), 46 - (float) d * 2);
				e.addEffect(new MobEffectInstance(AosoEffects.TIME_ROT, 200, 1), this);
				e.addEffect(new MobEffectInstance(AosoEffects.BLEEDING, 160, 1), this);
				knock(e, at, 1.6, 0.9);
			}
			sl.playSound(null, at.x, at.y, at.z, AosoSounds.AIGORTHAL_DEVOUR.get(), SoundSource.HOSTILE, 10, 0.55f);
			burst(sl, at, 3.5);
			level().broadcastEntityEvent(this, EVENT_BIG_QUAKE);
			tellNear("aoso.aigorthal.down");
		}
		// The core glows while it is open between the bite and tick 98, which hurtPart rewards.
		if (t > DEVOUR_BITE && t < DEVOUR_UP && t % 12 == 0) BossFx.flare(sl, 4, corePos(), 3);
		if (t == DEVOUR_UP) playSound(AosoSounds.AIGORTHAL_HURT.get(), 8, 0.6f);
		if (t >= DEVOUR_TICKS) toHunt(24);
	}

	// =====================================================================
	// FLARE. While either candle burns, time rot builds on everything near him.
	// =====================================================================

	/** Hits left before each candle is snuffed. */
	private final int[] candleHp = new int[2];

	/**
	 * The candle counters and flare timer are set later in flareTick, at tick 18, not when the
	 * move starts.
	 */
	private void startFlare() {
		setState(FLARE);
		flareCd = 900;
		playSound(AosoSounds.AIGORTHAL_FLARE.get(), 10, 0.6f);
		tellNear("aoso.aigorthal.flare");
	}

	private void flareTick(ServerLevel sl) {
		int t = stateTicks;
		// The flare lights at tick 18. It lasts 600 ticks, and each lit candle takes 7 hits while
		// flaring.
		if (t == FLARE_TICKS - 26) {
			flareLeft = FLARE_LAST;
			candleHp[0] = candleLit(0) ? 7 : 0;
			candleHp[1] = candleLit(1) ? 7 : 0;
			setCandles(candleLit(0), candleLit(1), true);
			for (int i = 0; i < 2; i++) {
				BossFx.pillar(sl, 5, candlePos(i).add(0, 2, 0), 12, 1.6f, 22);
				BossFx.flare(sl, 5, candlePos(i).add(0, 4, 0), 4);
			}
		}
		if (t >= FLARE_TICKS) toHunt(10);
	}

	/**
	 * Candle 0 is on the positive-x side, candle 1 mirrors it, and both follow the bend.
	 */
	public Vec3 candlePos(int which) {
		double sgn = which == 0 ? 1 : -1;
		return bent(new double[]{CANDLE_AT[0] * sgn, CANDLE_AT[1], CANDLE_AT[2]},
				new double[]{CANDLE_LOW[0] * sgn, CANDLE_LOW[1], CANDLE_LOW[2]}, bend(0));
	}

	/** Relights snuffed candles on their timers and keeps an active flare burning. */
	private void flareTickAlways(ServerLevel sl) {
		// Relight timers count down on every fight tick, whether flaring or not.
		if (relightR > 0 && --relightR == 0) setCandles(true, candleLit(1), flaring());
		if (relightL > 0 && --relightL == 0) setCandles(candleLit(0), true, flaring());
		if (!flaring()) return;
		// The flare ends when its time runs out or both candles are out. The candles keep their
		// lit state.
		if (--flareLeft <= 0 || (!candleLit(0) && !candleLit(1))) {
			setCandles(candleLit(0), candleLit(1), false);
			return;
		}
		for (int i = 0; i < 2; i++) {
			if (!candleLit(i) || tickCount % 8 != 0) continue;
			BossFx.pillar(sl, 5, candlePos(i).add(0, 3, 0), 7, 1.0f, 12);
		}
		if (tickCount % 20 == 0) {
			int lit = (candleLit(0) ? 1 : 0) + (candleLit(1) ? 1 : 0);
			// Reaches 96 blocks horizontally and 80 up and down from his position.
			for (LivingEntity e : near(sl, position(), 96, 80)) {
				MobEffectInstance rot = e.getEffect(AosoEffects.TIME_ROT);
				// The amplifier climbs every three seconds, capped by how many candles burn.
				int amp = rot == null ? 0 : Math.min(lit + 1, rot.getAmplifier() + (tickCount % 60 == 0 ? 1 : 0));
				// A new victim starts at amplifier 0, and on each 60-tick mark the amplifier rises
				// by one. The cap is lit + 1, so with both candles lit it stops at 2 and with one
				// at 1.
				e.addEffect(new MobEffectInstance(AosoEffects.TIME_ROT, 80, amp), this);
			}
			if (tickCount % 60 == 0) playSound(AosoSounds.AIGORTHAL_FLARE.get(), 4, 1.2f);
		}
	}

	// =====================================================================
	// RISE. Blood mutants rise around the prey.
	// =====================================================================

	private void riseTick(ServerLevel sl, @Nullable LivingEntity prey) {
		// Mutants are raised at tick 26, around the prey's position.
		int t = stateTicks;
		if (t == 8) playSound(AosoSounds.AIGORTHAL_RISE.get(), 10, 0.6f);
		if (t == RISE_TICKS - 30 && prey != null) {
			int present = sl.getEntitiesOfClass(BloodMutant.class, getBoundingBox().inflate(120)).size();
			// Total mutants within 120 blocks are held to ten. With eight present, phase three
			// adds at most two, and with ten or more it adds none.
			int want = Math.min(phase() == 3 ? 5 : 4, 10 - present);
			for (int i = 0; i < want; i++) {
				double a = random.nextDouble() * Math.PI * 2, d = 5 + random.nextDouble() * 6;
				int x = Mth.floor(prey.getX() + Math.cos(a) * d), z = Mth.floor(prey.getZ() + Math.sin(a) * d);
				int y = sl.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
				// Ground more than 8 blocks above or below the prey is skipped, so ledges and pits
				// can leave fewer mutants.
				if (Math.abs(y - prey.getY()) > 8) continue;
				BloodSpray.pool(sl, this, new Vec3(x + 0.5, y, z + 0.5), 2, 160);
				BloodMutant m = AosoEntities.BLOOD_MUTANT.get().create(sl, EntitySpawnReason.MOB_SUMMONED);
				if (m == null) continue;
				m.snapTo(x + 0.5, y, z + 0.5, random.nextFloat() * 360, 0);
				m.finalizeSpawn(sl, sl.getCurrentDifficultyAt(m.blockPosition()), EntitySpawnReason.MOB_SUMMONED, null);
				m.rise();
				m.setPersistenceRequired();
				m.setTarget(prey);
				sl.addFreshEntity(m);
			}
			tellNear("aoso.aigorthal.rise");
		}
		if (t >= RISE_TICKS) toHunt(14);
	}

	// =====================================================================
	// THE ECLIPSE RINGS. Phase three.
	// =====================================================================

	private void ringsTick(ServerLevel sl, @Nullable LivingEntity prey) {
		// Five rings on ticks 10, 22, 34, 46 and 58.
		int t = stateTicks;
		if (t == 4) playSound(AosoSounds.AIGORTHAL_RING.get(), 10, 0.6f);
		// The first ring falls on the prey, and the others fall anywhere within 20 blocks of it.
		if (t >= 10 && t <= 60 && (t - 10) % 12 == 0) {
			int i = (t - 10) / 12;
			Vec3 base = prey != null ? prey.position() : target();
			Vec3 at = onGround(i == 0 ? base : base.add((random.nextDouble() - 0.5) * 40, 0, (random.nextDouble() - 0.5) * 40));
			// Each ring starts at the eclipse height over home, straight above its landing point,
			// and lands 34 ticks later.
			Vec3 shadow = Vec3.atBottomCenterOf(home()).add(0, eclipseHeight(), 0);
			long now = sl.getGameTime();
			falls.add(new Fall(new Vec3(at.x, shadow.y, at.z), at, now, now + 34, 1));
			BossFx.halo(sl, 4, shadow.y, at, 9, 34);
		}
		if (t >= RINGS_TICKS) toHunt(16);
	}

	/**
	 * The eclipse drops to 112 blocks in phase three. Clients ease towards this height in
	 * clientTick.
	 */
	public double eclipseHeight() {
		return phase() == 3 ? ECLIPSE_LOW : ECLIPSE_UP;
	}

	// =====================================================================
	// SCREAM. Phase three. A cone in front of his head.
	// =====================================================================

	private void screamTick(ServerLevel sl) {
		// The cone is checked each tick from 26 to 61.
		int t = stateTicks;
		if (t == SCREAM_FROM - 4) playSound(AosoSounds.AIGORTHAL_SCREAM.get(), 14, 0.7f);
		if (t >= SCREAM_FROM && t < SCREAM_TO) {
			Vec3 mouth = headPos(), fwd = fwd();
			for (LivingEntity e : sl.getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(100, 60, 100), this::hittable)) {
				Vec3 to = e.position().subtract(mouth).multiply(1, 0, 1);
				double d = to.length();
				if (d > 100 || d < 1) continue;
				// A dot product of at least 0.8 keeps targets within about 37 degrees of his
				// facing.
				if (to.normalize().dot(fwd) < 0.8) continue;
				if (t == SCREAM_FROM) {
					// The opening blast deals 22 at the mouth, falling to 11 at 70 blocks. After
					// that, 3 damage lands every 8 ticks.
					e.hurt(damageSources().mobAttack(this), 22 * (float) (1 - d / 140));
					e.addEffect(new MobEffectInstance(AosoEffects.SILENCED, 240, 1), this);
					e.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 120, 0), this);
				}
				if (t % 8 == 0 && t > SCREAM_FROM) e.hurt(damageSources().mobAttack(this), 3);
				// The shove weakens with distance and reaches zero at 120 blocks.
				Vec3 shove = to.normalize().scale(0.35 * (1 - d / 120));
				e.push(shove.x, 0.02, shove.z);
				e.syncVelocity = true;
			}
			if (t % 3 == 0) {
				// Converts his facing back into a yaw for the wave effect.
				float yaw = (float) (Mth.atan2(-fwd.x, fwd.z) * Mth.RAD_TO_DEG);
				BossFx.wave(sl, 4, mouth.add(fwd.scale(6)), yaw, 31, 95, 22);
			}
			if (t == SCREAM_FROM) level().broadcastEntityEvent(this, EVENT_BIG_QUAKE);
		}
		if (t >= SCREAM_TICKS) toHunt(16);
	}

	// =====================================================================
	// FRENZY. Five stabs in a line towards the prey, alternating the front legs.
	// =====================================================================

	private void startFrenzy(LivingEntity prey) {
		// The line is fixed at the start, pointing from ahead of him towards the prey.
		Vec3 hunt = local(0, 0, 40);
		// The stab line is aimed from 40 blocks ahead of him towards the prey, and stays on that
		// yaw for the whole move.
		Vec3 off = prey.position().subtract(hunt);
		entityData.set(DATA_AIM, (float) (Mth.atan2(off.z, off.x) * Mth.RAD_TO_DEG) - 90);
		aimAt(onGround(prey.position()));
		setState(FRENZY);
		frenzyCd = 260;
		tellNear("aoso.aigorthal.frenzy");
	}

	private void frenzyTick(ServerLevel sl) {
		// The start sound comes two ticks before the first slot.
		int t = stateTicks;
		if (t == FRENZY_FROM - 8) playSound(AosoSounds.AIGORTHAL_PIERCE.get(), 8, 0.7f);
		for (int i = 0; i < FRENZY_STABS; i++) {
			// Each mark shows a ring on even ticks for the 13 ticks before its stab.
			int at = FRENZY_FROM + i * FRENZY_EACH + 9;
			Vec3 p = onGround(frenzyMark(i));
			if (t < at && t > at - 14 && t % 2 == 0) markRing(sl, p, 4, BLOOD);
			if (t == at) stabHit(sl, p, 0.8f);
		}
		if (t >= FRENZY_TICKS) toHunt(20);
	}

	// =====================================================================
	// Falling things.
	// =====================================================================

	private void tickFalls(ServerLevel sl) {
		// Ended strikes are removed through the iterator while it walks the list.
		if (falls.isEmpty()) return;
		long now = sl.getGameTime();
		for (Iterator<Fall> it = falls.iterator(); it.hasNext(); ) {
			Fall f = it.next();
			Vec3 at = f.at();
			long left = f.when() - now;
			// Progress from 0 to 1 since the strike was launched.
			float t = 1 - (float) left / (f.when() - f.start());
			if (left > 0) {
				if (f.kind() == 0) {
					if (now % 3 == 0) markRing(sl, at, 3, BLOOD_S);
				} else {
					if (now % 2 == 0) markRing(sl, at, 9, VOID);
				}
				continue;
			}
			// A strike lands on the first tick its game time is reached or passed, then it is
			// gone.
			it.remove();
			if (f.kind() == 0) {
				sl.playSound(null, at.x, at.y, at.z, AosoSounds.AIGORTHAL_THORN.get(), SoundSource.HOSTILE, 4, 0.7f + random.nextFloat() * 0.3f);
				fx(sl, new BlockParticleOption(ParticleTypes.BLOCK, groundAt(at)), at.x, at.y + 0.5, at.z, 14, 1.2, 0.4, 1.2, 0.2);
				BossFx.spurt(sl, 4, at, 1.8f);
				for (LivingEntity e : near(sl, at, 3.5, 3)) {
					e.hurt(damageSources().mobAttack(this), 13);
					e.addEffect(new MobEffectInstance(AosoEffects.BLEEDING, 120, 0), this);
				}
			} else {
				sl.playSound(null, at.x, at.y, at.z, AosoSounds.AIGORTHAL_RING.get(), SoundSource.HOSTILE, 8, 0.9f);
				for (LivingEntity e : near(sl, at, 5, 4)) {
					e.hurt(damageSources().indirectMagic(this, this), 26);
					e.addEffect(new MobEffectInstance(AosoEffects.TIME_ROT, 160, 1), this);
				}
				Shockwave.startMob(sl, at, this, 26, 0.9, 14, 7, 0.9, 1.0, false);
				burst(sl, at, 2);
				level().broadcastEntityEvent(this, EVENT_QUAKE);
			}
		}
	}

	// =====================================================================
	// Effects.
	// =====================================================================

	/** A warning ring on the ground; the seed is stable per spot, radius and boss. */
	private void markRing(ServerLevel sl, Vec3 at, double radius, ParticleOptions dust) {
		// The seed depends only on the floored position, the radius and his id. A ring at x 10.4,
		// z 5.9 with radius 4.5 gives (310 + 85 + 31.5) cast to 426, times 13, plus the id. A zero
		// seed is replaced by 1.
		int seed = (int) (Math.floor(at.x) * 31.0 + Math.floor(at.z) * 17.0 + radius * 7.0) * 13 + getId();
		BossFx.mark(sl, 4, new Vec3(at.x, AigorthalGait.ground(level(), at.x, at.z, at.y), at.z), (float) radius,
				seed == 0 ? 1 : seed);
	}

	/** The block under a point, or blackstone if it is air. */
	private BlockState groundAt(Vec3 at) {
		// Samples half a block under the ground height so the block found is the surface block.
		BlockState state = level().getBlockState(BlockPos.containing(at.x, AigorthalGait.ground(level(), at.x, at.z, at.y) - 0.5, at.z));
		return state.isAir() ? Blocks.BLACKSTONE.defaultBlockState() : state;
	}

	/**
	 * Particle count and spread grow with the scale. A scale of 3 gives 120 block particles.
	 */
	private void burst(ServerLevel sl, Vec3 at, double scale) {
		fx(sl, new BlockParticleOption(ParticleTypes.BLOCK, groundAt(at)), at.x, at.y + 0.5, at.z,
				(int) (40 * scale), 2 * scale, 0.6 * scale, 2 * scale, 0.6);
		BossFx.impact(sl, 4, at, (float) (scale * 0.8));
	}

	/**
	 * A sound pair, block debris, and a client shake whose strength depends on big.
	 */
	private void quake(ServerLevel sl, Vec3 at, float scale, boolean big) {
		sl.playSound(null, at.x, at.y, at.z, AosoSounds.AIGORTHAL_GRASP.get(), SoundSource.HOSTILE, 10 * scale, 0.45f);
		sl.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 6 * scale, 0.4f);
		burst(sl, at, 3 * scale);
		level().broadcastEntityEvent(this, big ? EVENT_BIG_QUAKE : EVENT_QUAKE);
	}

	/** Particles forced to every player within 260 blocks. */
	private void fx(ServerLevel sl, ParticleOptions options, double x, double y, double z, int count, double dx,
			double dy, double dz, double speed) {
		// Particles are sent per player, only to those within 260 blocks of the point.
		for (ServerPlayer p : sl.players()) {
			if (p.distanceToSqr(x, y, z) < 260 * 260) sl.sendParticles(p, options, true, x, y, z, count, dx, dy, dz, speed);
		}
	}

	// =====================================================================
	// Phases. Each change is a cutscene during which he cannot be hurt.
	// =====================================================================

	private int phaseTo;

	/**
	 * phaseTo holds the phase being moved to, and 0 when no change is under way. hurtScaled and
	 * die use it to avoid starting a second change.
	 */
	private void startPhase(int next) {
		phaseTo = next;
		falls.clear();
		LivingEntity near = preyEntity();
		if (near != null) faceCine(near);
		holdYaw = getYRot();
		setState(PHASE);
		Cutscenes.scene(this, "aigorthal_phase" + next, PHASE_TICKS, 220);
		playSound(AosoSounds.AIGORTHAL_HURT.get(), 10, 0.45f);
	}

	private void phaseTick(ServerLevel sl) {
		// Held facing the way he turned at the start.
		setYRot(holdYaw);
		yBodyRot = yHeadRot = holdYaw;
		int t = stateTicks;
		// The phase number itself changes 40 ticks into the cutscene. Phase two relights both
		// candles, and phase three sends the halo event instead.
		if (t == 40) {
			entityData.set(DATA_PHASE, (byte) phaseTo);
			level().broadcastEntityEvent(this, EVENT_BIG_QUAKE);
			if (phaseTo == 3) {
				level().broadcastEntityEvent(this, EVENT_HALO);
				playSound(AosoSounds.AIGORTHAL_RING.get(), 12, 0.5f);
			} else {
				setCandles(true, true, false);
				playSound(AosoSounds.AIGORTHAL_FLARE.get(), 12, 0.5f);
			}
		}
		if (t == 70) playSound(AosoSounds.AIGORTHAL_SCREAM.get(), 14, phaseTo == 3 ? 0.62f : 0.7f);
		if (t == 74) quake(sl, position(), 1, true);
		// At the end of the cutscene the special-move cooldowns are reset, so phase two's flare
		// comes after 60 ticks.
		if (t >= PHASE_TICKS) {
			phaseTo = 0;
			toHunt(10);
			flareCd = phase() == 2 ? 60 : 200;
			ringsCd = 40;
			riseCd = phase() == 2 ? 200 : 300;
			devourCd = 120;
		}
	}

	// =====================================================================
	// Damage.
	// =====================================================================

	/** Damage taken through a part, scaled by which part it is and what he is doing. */
	boolean hurtPart(AigorthalPart part, DamageSource source, float amount) {
		// Parts route damage here on the server only. The client always gets false.
		if (level().isClientSide()) return false;
		int index = part.index;
		byte st = getState();
		int t = stateTicks;
		// He is open while the core is exposed during a devour, and for the whole of a stagger.
		boolean open = st == DEVOUR && t > DEVOUR_BITE && t < DEVOUR_UP || st == STAGGER;
		float mult;
		if (index >= SHINS && index < ARMS) {
			// Shin joints come three per leg from index 23, thigh joints two per leg from 53.
			// Index 30 is leg (30 - 23) / 3 = 2.
			int leg = index < THIGHS ? (index - SHINS) / SHIN_N : (index - THIGHS) / THIGH_N;
			// A leg counts as planted while it is in the ground during a pierce, and for both
			// front legs throughout a frenzy. Planted legs take 1.8 times damage and wear his
			// poise.
			boolean planted = st == PIERCE && leg == side() && t >= PIERCE_HIT && t < PIERCE_FREE || st == FRENZY && leg < 2;
			mult = planted ? 1.8f : 0.9f;
			if (planted) wearBy(source, 0.05f);
		} else if (index >= ARMS) {
			int arm = (index - ARMS) / ARM_N;
			boolean out = st == GRASP && arm == side() && t >= GRASP_HIT && t < GRASP_FREE
					|| st == VISE && t >= VISE_SHUT && t < VISE_FREE || st == REAP && arm == side();
			mult = out ? 1.6f : 0.9f;
		} else if (index < PLATES) {
			boolean planted = st == PIERCE && index == side() && t >= PIERCE_HIT && t < PIERCE_FREE;
			mult = planted ? 2 : 1;
			if (planted) wearBy(source, 0.07f);
		} else if (index < TORSO) {
			mult = 0.7f;
			message(source, "aoso.aigorthal.armoured");
		} else if (index == TORSO || index == CHEST) {
			mult = 1.2f;
		} else if (index == CORE) {
			// The core always takes extra, 2.6 times, and 3.6 while open. Only the devour opening
			// wears poise.
			mult = open ? 3.6f : 2.6f;
			if (st == DEVOUR && open) wearBy(source, 0.05f);
		} else if (index == HEAD) {
			mult = open ? 2.6f : 1.8f;
		} else if (index == CANDLE_R || index == CANDLE_L) {
			int which = index - CANDLE_R;
			mult = 0.3f;
			// Candles take a tiny share of damage, but while flaring each hit on a lit one counts
			// down its seven hits.
			if (flaring() && candleLit(which)) {
				if (--candleHp[which] <= 0) snuff(which);
				else playSound(AosoSounds.AIGORTHAL_SNUFF.get(), 3, 1.5f);
			}
		} else {
			boolean held = st == GRASP && index - HAND_R == side() && t >= GRASP_HIT && t < GRASP_FREE
					|| st == VISE && t >= VISE_SHUT && t < VISE_FREE;
			mult = held ? 2 : 1;
			if (held) wearBy(source, 0.08f);
		}
		// A stagger multiplies on top. A hit on the open core during a stagger is 3.6 * 1.5 = 5.4
		// times.
		if (st == STAGGER) mult *= 1.5f;
		// 10 damage to the core during a stagger becomes 54, and hurtScaled turns that into 4.5
		// real health, shown as 54 true points.
		boolean hit = hurtScaled(source, amount * mult);
		if (hit && level() instanceof ServerLevel sl) {
			BossFx.flare(sl, index == CORE ? 4 : 5, part.position().add(0, part.getBbHeight() * 0.5, 0),
					index == CORE ? 4 : 2.4f);
			if (index == CORE) playSound(AosoSounds.AIGORTHAL_CORE.get(), 6, 1.1f);
		}
		return hit;
	}

	private void wearBy(DamageSource source, float amount) {
		// Only player-caused hits wear his poise, and never during a phase change or the arrival.
		if (source.getEntity() instanceof Player && getState() != PHASE && getState() != ARRIVE) poise().wear(amount);
	}

	@Override
	protected Poise.Config poiseConfig() {
		Poise.Config config = new Poise.Config().parries(99).stagger(30).broken(110).enrage(0);
		config.brokenHarm = 1;
		config.reelHarm = 1;
		return config;
	}

	@Override
	public void onReel(int level) {
		// Only level 2 staggers him, and thorns still falling are cancelled. During a phase
		// change, the arrival or death, the reel is calmed away.
		if (level != 2) return;
		byte st = getState();
		if (st != PHASE && st != ARRIVE && !isDeadOrDying()) {
			falls.removeIf(f -> f.kind() == 0);
			setState(STAGGER);
			tellNear("aoso.aigorthal.broken");
			return;
		}
		poise().calm();
	}

	@Override
	public boolean mayRage() { return false; }

	@Override
	public boolean debugMove(String name, Player player) {
		// Unknown names and calls during the intro, a phase change or the arrival return false and
		// change nothing.
		if (inIntro() || getState() == PHASE || getState() == ARRIVE) return false;
		int move = switch (name) {
			case "pierce" -> PIERCE;
			case "reap" -> REAP;
			case "grasp" -> GRASP;
			case "lash" -> LASH;
			case "volley" -> VOLLEY;
			case "devour" -> DEVOUR;
			case "flare" -> FLARE;
			case "rise" -> RISE;
			case "rings" -> RINGS;
			case "scream" -> SCREAM;
			case "frenzy" -> FRENZY;
			case "vise" -> VISE;
			case "rear" -> REAR;
			default -> 0;
		};
		if (move == 0) return false;
		prey = player.getUUID();
		setTarget(player);
		setState(HUNT);
		// Clearing the gap means the next huntTick starts the queued move through startForced.
		gap = 0;
		forceNext = (byte) move;
		return true;
	}

	/** Puts a candle out; with both out he staggers and the time rot lifts. */
	private void snuff(int which) {
		// Snuffing one candle keeps the other as it was. The flare carries on only while a candle
		// still burns.
		boolean r = which != 0 && candleLit(0);
		boolean l = which != 1 && candleLit(1);
		setCandles(r, l, flaring() && (r || l));
		// A snuffed candle relights after 900 ticks (45 seconds) through flareTickAlways.
		if (which == 0) relightR = 900;
		else relightL = 900;
		level().broadcastEntityEvent(this, which == 0 ? EVENT_SNUFF_R : EVENT_SNUFF_L);
		playSound(AosoSounds.AIGORTHAL_SNUFF.get(), 8, 0.7f);
		if (level() instanceof ServerLevel sl) {
			Vec3 at = candlePos(which);
			fx(sl, ParticleTypes.LARGE_SMOKE, at.x, at.y + 4, at.z, 40, 1, 2, 1, 0.05);
		}
		// With both out, time rot is lifted within 120 blocks and he staggers, unless he is in a
		// phase change.
		if (!r && !l) {
			for (LivingEntity e : level().getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(120), this::hittable))
				e.removeEffect(AosoEffects.TIME_ROT);
			if (isAlive() && getState() != PHASE) {
				setState(STAGGER);
				tellNear("aoso.aigorthal.snuffed");
			}
		}
	}

	/** A hint to the attacking player, at most once every twelve seconds. */
	private void message(DamageSource source, String key) {
		// 240 ticks is twelve seconds. cooldowns() counts it down.
		if (source.getEntity() instanceof ServerPlayer p && scratchMsg == 0) {
			scratchMsg = 240;
			p.sendOverlayMessage(Component.translatable(key).withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
		}
	}

	/** Applies damage scaled down to his true health and starts the next phase at each third. */
	private boolean hurtScaled(DamageSource source, float amount) {
		// Damage that bypasses invulnerability skips every gate and every scale.
		if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return super.hurtServer((ServerLevel) level(), source, amount);
		// He cannot be hurt during the intro, a phase change or the arrival.
		if (inIntro() || getState() == PHASE || getState() == ARRIVE) return false;
		Entity attacker = source.getEntity();
		if (attacker instanceof BloodMutant) return false;
		// A non-creative player who hits him becomes the prey if he has none, and wakes him from
		// idle.
		if (attacker instanceof Player p && !p.isCreative()) {
			if (prey == null) prey = p.getUUID();
			if (getState() == IDLE) setState(HUNT);
		}
		float before = getHealth();
		boolean hurt = super.hurtServer((ServerLevel) level(), source, amount * DAMAGE_SCALE);
		if (hurt && isAlive()) {
			float max = getMaxHealth();
			// Crossing two-thirds health in phase one starts phase two, and crossing one-third in
			// phase two starts phase three.
			if (phase() == 1 && phaseTo == 0 && getHealth() <= max * 2f / 3f) {
				// Health is raised back to just under the threshold, so one big hit cannot carry
				// past it. With 1000 max, dropping to 500 leaves him at about 665.7.
				setHealth(Math.max(getHealth(), max * 2f / 3f - 1));
				startPhase(2);
			} else if (phase() == 2 && phaseTo == 0 && getHealth() <= max / 3f) {
				setHealth(Math.max(getHealth(), max / 3f - 1));
				startPhase(3);
			}
		}
		// Reports a hit only if health actually went down.
		return hurt && getHealth() < before;
	}

	@Override
	public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
		if (level().isClientSide()) return false;
		if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return super.hurtServer(level, source, amount);
		// Hits on the main entity rather than a part are cut to 30% before the health scale. 10
		// damage becomes 3, then 0.25 health.
		return hurtScaled(source, amount * 0.3f);
	}

	@Override
	public void die(DamageSource source) {
		// Before phase three a killing blow only moves him to the next phase.
		if (!level().isClientSide() && phase() < 3 && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
			// Before phase three, a killing blow puts him just under the threshold and returns
			// without dying.
			setHealth(getMaxHealth() * (phase() == 1 ? 0.6666667f : 0.33333334f) - 1);
			// If a change is already under way, no second one starts.
			if (phaseTo == 0) startPhase(phase() + 1);
			return;
		}
		// Pending strikes and the candles stop before the parent's death handling.
		falls.clear();
		setCandles(false, false, false);
		super.die(source);
		bossBar.setProgress(0);
		bossBar.clear();
		if (level() instanceof ServerLevel sl) {
			for (ServerPlayer p : sl.getPlayers(q -> q.distanceToSqr(this) < 200 * 200)) award(p, "korz/sixth_ring");
			// Every blood mutant within 140 blocks is killed with a 1000-point magic hit.
			for (BloodMutant m : sl.getEntitiesOfClass(BloodMutant.class, getBoundingBox().inflate(140)))
				m.hurt(sl.damageSources().magic(), 1000);
			for (LivingEntity e : sl.getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(160), this::hittable))
				e.removeEffect(AosoEffects.TIME_ROT);
		}
	}

	/**
	 * Parts keep being placed through the whole death on both sides, so the hitboxes follow the
	 * sinking body.
	 */
	@Override
	protected void deathTick(int t) {
		placeParts();
		if (!(level() instanceof ServerLevel sl)) return;
		// The core swells from `from` and bursts at `to`.
		int from = 168, to = 220;
		if (t == 2) playSound(AosoSounds.AIGORTHAL_HURT.get(), 12, 0.4f);
		if (t == 30) quake(sl, position(), 1, true);
		if (t == 60) playSound(AosoSounds.AIGORTHAL_SCREAM.get(), 14, 0.55f);
		if (t == 110) {
			level().broadcastEntityEvent(this, EVENT_HALO);
			playSound(AosoSounds.AIGORTHAL_RING.get(), 10, 0.4f);
		}
		if (t == 130) playSound(AosoSounds.AIGORTHAL_CORE.get(), 8, 0.55f);
		if (t == 150) playSound(AosoSounds.AIGORTHAL_WHISPER.get(), 8, 0.7f);
		Vec3 at = burstAt();
		Vec3 ground = onGround(at);
		if (t >= from && t < to) {
			float f = (float) (t - from) / (to - from);
			// The pulses speed up as the burst nears: every 14 ticks at first, 8 at the halfway
			// point, and at least every 2 ticks.
			if ((t - from) % Math.max(2, (int) (14 - 12 * f)) == 0) {
				playSound(AosoSounds.AIGORTHAL_CORE.get(), 8 + 4 * f, 0.55f + 0.9f * f);
				BossFx.flare(sl, 4, at, 4 + 8 * f);
			}
			// Rings start at 80 and 50 blocks and shrink at a rate that brings each to zero on the
			// burst tick.
			if (t == from + 4) BossFx.ring(sl, 4, ground, 80, -80.0 / (to - from - 4), to - from - 4, 6);
			if (t == from + 20) BossFx.ring(sl, 5, ground, 50, -50.0 / (to - from - 20), to - from - 20, 3);
			if (t % 8 == 0) level().broadcastEntityEvent(this, f > 0.6f ? EVENT_BIG_QUAKE : EVENT_QUAKE);
			if (t == to - 10) playSound(AosoSounds.AIGORTHAL_SCREAM.get(), 16, 0.95f);
		}
		if (t == to) {
			sl.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 16, 0.45f);
			sl.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 16, 0.3f);
			sl.playSound(null, at.x, at.y, at.z, SoundEvents.WARDEN_SONIC_BOOM, SoundSource.HOSTILE, 12, 0.45f);
			playSound(AosoSounds.AIGORTHAL_DEATH.get(), 16, 0.6f);
			playSound(AosoSounds.AIGORTHAL_GRASP.get(), 14, 0.4f);
			BossFx.flare(sl, 4, at, 18);
			BossFx.flare(sl, 5, at, 9);
			BossFx.impact(sl, 4, ground, 7);
			BossFx.ring(sl, 4, ground, 4, 2.8, 42, 7);
			BossFx.ring(sl, 5, ground, 2, 1.7, 54, 3.4f);
			BossFx.pillar(sl, 4, ground, 160, 10, 48);
			BossFx.pillar(sl, 5, ground, 120, 4, 36);
			for (int i = 0; i < 56; i++) {
				double a = random.nextDouble() * Math.PI * 2, r = 0.45 + random.nextDouble() * 1.05;
				Vec3 v = new Vec3(Math.cos(a) * r, 0.5 + random.nextDouble() * 1.1, Math.sin(a) * r);
				BossFx.blob(sl, 4, at.add(v.scale(2)), v, 2.6f + random.nextFloat() * 1.6f);
			}
			level().broadcastEntityEvent(this, EVENT_BURST);
			// Pushes everything within 90 blocks away from the burst. Strength is 2.2 at the
			// centre and about 0.12 at 90 blocks.
			for (LivingEntity e : sl.getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(90, 60, 90), this::hittable)) {
				Vec3 off = e.position().subtract(ground).multiply(1, 0, 1);
				double d = off.length();
				if (d > 90) continue;
				Vec3 dir = d < 0.001 ? fwd() : off.scale(1 / d);
				double str = 2.2 * (1 - d / 95);
				e.push(dir.x * str, 0.5 + 0.5 * (1 - d / 95), dir.z * str);
				e.syncVelocity = true;
			}
		}
		// Aftershocks 6, 13 and 21 ticks after the burst, three each, 18 to 58 blocks out.
		if (t == to + 6 || t == to + 13 || t == to + 21) {
			for (int i = 0; i < 3; i++) {
				double a = random.nextDouble() * Math.PI * 2, r = 18 + random.nextDouble() * 40;
				Vec3 p = onGround(ground.add(Math.cos(a) * r, 0, Math.sin(a) * r));
				BossFx.impact(sl, 4, p, 1.6f + random.nextFloat() * 1.4f);
				sl.playSound(null, p.x, p.y, p.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 8, 0.6f + random.nextFloat() * 0.3f);
			}
		}
		// Thirty ticks after the burst, 18 pools are scattered up to 68 blocks out.
		if (t == to + 30) {
			for (int i = 0; i < 18; i++) {
				double a = random.nextDouble() * Math.PI * 2, r = 8 + random.nextDouble() * 60;
				BossFx.pool(sl, 4, onGround(ground.add(Math.cos(a) * r, 0, Math.sin(a) * r)),
						2 + random.nextFloat() * 2.5f, 120 + random.nextInt(60));
			}
		}
		if (t == 350) playSound(AosoSounds.AIGORTHAL_FLARE.get(), 10, 0.5f);
	}

	/**
	 * The core at 90% bend, the pose he has sunk to by then.
	 */
	private Vec3 burstAt() {
		return bent(CORE_AT, CORE_LOW, 0.9f);
	}

	/**
	 * Once the death animation ends he is moved to the ground 44 blocks ahead of where he stood.
	 */
	@Override
	protected void deathEnded(ServerLevel level) {
		Vec3 at = onGround(local(0, 0, 44));
		setPos(at.x, at.y + 1, at.z);
	}

	private static void award(ServerPlayer player, String id) {
		AdvancementHolder holder = player.getServer().getAdvancements().get(Aoso.id(id));
		if (holder == null) return;
		// Grants every remaining criterion, so the advancement completes at once. An unknown id
		// does nothing.
		for (String criterion : player.getAdvancements().getOrStartProgress(holder).getRemainingCriteria())
			player.getAdvancements().award(holder, criterion);
	}

	// =====================================================================
	// Client.
	// =====================================================================

	public final StateClock clock = new StateClock();

	@Nullable
	public Object chainState;

	private int clientShowPhase;

	/** Current height of the eclipse above home. */
	public float eclipseY = 150, eclipseYO = 150;
	/** How open the eclipse is: 1 open, 0 closed. */
	public float eclipseOpen, eclipseOpenO;
	/** Ticks left on each candle's snuff effect. */
	public int snuffR, snuffL;
	public int haloBreak;
	public int lashFlag;

	/**
	 * Client side. These branches set shake, snuff and halo state for rendering. Anything else
	 * goes to the parent.
	 */
	@Override
	public void handleEntityEvent(byte id) {
		switch (id) {
			case EVENT_QUAKE -> Falkreth.shakeHook.accept(1f, position());
			case EVENT_BIG_QUAKE -> Falkreth.shakeHook.accept(2f, position());
			case EVENT_LASH -> lashFlag = 1;
			case EVENT_SNUFF_R -> snuffR = 40;
			case EVENT_SNUFF_L -> snuffL = 40;
			case EVENT_HALO -> haloBreak = 1;
			case EVENT_BURST -> {
				AosoBoss.SKY_FLASH.accept(6);
				Falkreth.shakeHook.accept(3f, position());
			}
			default -> super.handleEntityEvent(id);
		}
	}

	/**
	 * Client tick. It advances the state clock and snuff timers, eases the eclipse, moves the legs
	 * and spawns ambient particles.
	 */
	private void clientTick() {
		byte st = getState();
		clock.tick(st);
		if (snuffR > 0) snuffR--;
		if (snuffL > 0) snuffL--;
		eclipseYO = eclipseY;
		eclipseOpenO = eclipseOpen;
		float wantY = (float) eclipseHeight();
		// Eases 2% of the remaining gap per tick, so the eclipse drifts slowly down when phase
		// three begins.
		eclipseY += (wantY - eclipseY) * 0.02f;
		// While dying, the eclipse closes between 11 and 15.5 seconds in.
		float wantOpen = deathTime > 0 ? 1 - ramp(deathTime / 20f, 11, 15.5f) : 1;
		eclipseOpen += (wantOpen - eclipseOpen) * 0.05f;
		// Horizontal movement since the last tick, for the client's own gait when feet have not
		// been sent.
		Vec3 mv = new Vec3(getX() - xo, 0, getZ() - zo);
		boolean descending = st == ARRIVE && clock.time(0) * 20 < ARRIVE_LAND - 6;
		Vec3[] told = toldFeet();
		// Once every foot has arrived the client follows the server's feet. Before that it steps
		// on its own.
		int stepped = told != null ? gait.follow(told) : gait.tick(this, descending, mv);
		if (stepped != 0 && deathTime == 0) {
			for (int i = 0; i < AigorthalGait.LEGS; i++) {
				if ((stepped & 1 << i) == 0) continue;
				Vec3 at = gait.foot[i].add(0, -3.4, 0);
				level().playLocalSound(at.x, at.y, at.z, AosoSounds.AIGORTHAL_STEP.get(), SoundSource.HOSTILE, 4,
						0.6f + random.nextFloat() * 0.15f, false);
				Falkreth.shakeHook.accept(0.35f, at);
				for (int j = 0; j < 14; j++)
					level().addAlwaysVisibleParticle(new BlockParticleOption(ParticleTypes.BLOCK, groundAt(at)),
							at.x + (random.nextDouble() - 0.5) * 6, at.y + 0.3, at.z + (random.nextDouble() - 0.5) * 6, 0, 0.3, 0);
			}
		}
		// No ambient blood or candle smoke while dying.
		if (deathTime > 0) return;
		if (tickCount % 3 == 0) {
			Vec3 p = local((random.nextDouble() - 0.5) * 40, 30 + random.nextDouble() * 40, 30 + (random.nextDouble() - 0.5) * 20);
			level().addAlwaysVisibleParticle(BLOOD_S, p.x, p.y, p.z, 0, -0.2, 0);
		}
		Vec3 core = local(CORE_AT);
		if (tickCount % 4 == 0)
			level().addAlwaysVisibleParticle(BLOOD_S, core.x + (random.nextDouble() - 0.5) * 6,
					core.y + (random.nextDouble() - 0.5) * 6, core.z + (random.nextDouble() - 0.5) * 6, 0, 0.05, 0);
		for (int i = 0; i < 2; i++) {
			if (!candleLit(i)) continue;
			Vec3 c = candlePos(i);
			if (random.nextInt(flaring() ? 1 : 4) == 0)
				level().addAlwaysVisibleParticle(ParticleTypes.SMOKE, c.x, c.y + 9, c.z, 0, 0.12, 0);
		}
	}

	// =====================================================================
	// Boss bar, lifecycle, sounds and saving.
	// =====================================================================

	/** Shows his true hit points in the bar's name. */
	private void showHealth() {
		// Converts back to true points, rounding up. Real health 500 shows as 6000 of 12000.
		int hp = Mth.ceil(getHealth() / DAMAGE_SCALE);
		if (hp == hpShown) return;
		hpShown = hp;
		bossBar.setName(getDisplayName().copy().append(Component.literal("   \u2764 "))
				.append(Component.translatable("aoso.aigorthal.hp", String.valueOf(hp), String.valueOf(TRUE_HEALTH))));
	}

	private void updateBossBar() {
		// The bar shows only while he is fighting: not in the intro, while idle or during the
		// arrival.
		bossBar.update(!inIntro() && getState() != IDLE && getState() != ARRIVE);
	}

	/**
	 * A player who can no longer see him is taken off the bar.
	 */
	@Override
	public void stopSeenByPlayer(ServerPlayer player) {
		super.stopSeenByPlayer(player);
		bossBar.remove(player);
	}

	/**
	 * Leaving the level on the server clears the bar and the lent reach.
	 */
	@Override
	public void onRemovedFromLevel() {
		super.onRemovedFromLevel();
		if (!level().isClientSide()) {
			bossBar.clear();
			dropAllReach();
		}
	}

	@Override
	public void remove(Entity.RemovalReason reason) {
		bossBar.clear();
		dropAllReach();
		// Only killing, discarding or a dimension change tell the eclipse watch he is gone. Other
		// removals, such as unloading, do not.
		if (level() instanceof ServerLevel sl && (reason == Entity.RemovalReason.KILLED
				|| reason == Entity.RemovalReason.DISCARDED || reason == Entity.RemovalReason.CHANGED_DIMENSION))
			EclipseWatch.gone(sl, getUUID());
		super.remove(reason);
	}

	/**
	 * Forces showHealth to rebuild the bar name with the new name.
	 */
	@Override
	public void setCustomName(@Nullable Component name) {
		super.setCustomName(name);
		hpShown = -1;
	}

	@Override protected SoundEvent getAmbientSound() { return AosoSounds.AIGORTHAL_AMBIENT.get(); }
	@Override public int getAmbientSoundInterval() { return 260; }
	@Override protected SoundEvent getHurtSound(DamageSource source) { return AosoSounds.AIGORTHAL_HURT.get(); }
	@Override protected SoundEvent getDeathSound() { return null; }
	@Override protected void playStepSound(BlockPos pos, BlockState state) {}
	@Override protected float getSoundVolume() { return 8; }
	@Override public float getVoicePitch() { return 0.55f + random.nextFloat() * 0.1f; }

	@Override public boolean requiresCustomPersistence() { return true; }
	@Override public boolean removeWhenFarAway(double dist) { return false; }
	@Override public boolean causeFallDamage(double dist, float mult, DamageSource source) { return false; }
	/**
	 * Rejecting every effect makes him immune to all status effects.
	 */
	@Override public boolean canBeAffected(MobEffectInstance effect) { return false; }

	@Override
	public void addAdditionalSaveData(ValueOutput output) {
		CompoundTag tag = new CompoundTag();
		// Only home, phase, arrival, bones and the landing height are saved. State, cooldowns and
		// pending strikes start fresh on load.
		super.addAdditionalSaveData(output);
		tag.put("Home", NbtUtils.writeBlockPos(home()));
		tag.putByte("Phase", (byte) phase());
		tag.putBoolean("Arrived", arrived);
		tag.putBoolean("Bones", skullsLaid);
		tag.putDouble("Land", landY);
		Nbt.write(output, tag);
	}

	@Override
	public void readAdditionalSaveData(ValueInput input) {
		CompoundTag tag = Nbt.read(input);
		super.readAdditionalSaveData(input);
		NbtUtils.readBlockPos(tag, "Home").ifPresent(pos -> entityData.set(DATA_HOME, pos));
		// Clamped to 1 to 3. A missing tag reads as 0 and becomes phase 1.
		entityData.set(DATA_PHASE, (byte) Mth.clamp(tag.getByteOr("Phase", (byte) 0), 1, 3));
		arrived = tag.getBooleanOr("Arrived", false);
		skullsLaid = tag.getBooleanOr("Bones", false);
		// An unarrived boss is put back at the landing height, so the next tick's startArrive
		// records the right spot.
		if (!arrived && tag.contains("Land")) setPos(getX(), tag.getDoubleOr("Land", 0.0), getZ());
		AttributeInstance attr = getAttribute(Attributes.MAX_HEALTH);
		// The base health is forced back to 1000 after load.
		if (attr != null && attr.getBaseValue() != MAX_HEALTH) attr.setBaseValue(MAX_HEALTH);
		setState(IDLE);
		hpShown = -1;
		// A Force tag skips the arrival and queues that move for the first hunt tick.
		if (tag.contains("Force")) {
			forceNext = tag.getByteOr("Force", (byte) 0);
			arrived = true;
			setState(HUNT);
		}
	}

	@Override
	public SoundEvent presence() { return AosoSounds.KORZ_PRESENCE_GOD.get(); }

	public Aigorthal(EntityType<? extends Aigorthal> type, Level level) {
		super(type, level);
		xpReward = 1500;
		// No physics or gravity. All of his movement is set directly by setPos.
		noPhysics = true;
		noCulling = true;
		setNoGravity(true);

		parts = new AigorthalPart[SPECS.length];
		for (int i = 0; i < SPECS.length; i++)
			parts[i] = new AigorthalPart(this, SPECS[i].name(), i, SPECS[i].w(), SPECS[i].h());
		// Reserves ids for him and every part from the shared counter. If it held v, he takes v +
		// 1 and the parts take v + 2 to v + 80, and the next entity gets v + 81.
		setId(ENTITY_COUNTER.getAndAdd(parts.length + 1) + 1);

		candleHp[0] = candleHp[1] = 1;
	}

	@Override public void setId(int id) {
		super.setId(id);
		// The parent constructor may call setId before the parts exist, so a null array is
		// skipped. Later calls keep the parts numbered id + 1 onward.
		if (parts == null) return;
		for (int i = 0; i < parts.length; i++) parts[i].setId(id + i + 1);
	}
}
