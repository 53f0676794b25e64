/*
 * Runs each shockwave as a ring that grows from a centre point by a fixed step on every server
 * tick, striking each grounded living entity once as the front passes it. start and startMob build
 * a wave, add it to the shared ACTIVE list and draw its rings through BossFx. tick, fed by the
 * server tick event, steps every active wave and drops the ones that report they are finished.
 * Each step paints block dust along the front, works out a damage source from the owner, then
 * damages, pushes and slows targets, scaled by how far they are from the centre.
 */
package com.torrolor.saga.item.weapon;

import com.torrolor.saga.Safe;
import com.torrolor.saga.compat.Nbt;
import com.torrolor.saga.fx.BossFx;
import com.torrolor.saga.registry.AosoEffects;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Vector3f;

/**
 * An expanding ring of impact that damages, pushes and slows grounded entities it passes.
 */
public final class Shockwave {

	/**
	 * Shared by every level and every wave: start and startMob append to it, and tick removes
	 * waves from it.
	 */
	private static final List<Shockwave> ACTIVE = new ArrayList<>();

	/** Shared dust particle options, built once. */
	static final DustParticleOptions BLOOD_DUST = new DustParticleOptions(Nbt.rgb(new Vector3f(0.62F, 0.06F, 0.05F)), 1.8F);
	static final DustParticleOptions EMBER_DUST = new DustParticleOptions(Nbt.rgb(new Vector3f(1.0F, 0.42F, 0.1F)), 1.2F);

	private final ServerLevel level;
	/**
	 * Centre of the ring; y is also the base for the dust's ground search and for the vertical
	 * extent of the hit box.
	 */
	private final Vec3 c;
	/** Null while a mob owns it {@link #mobOwner}. */
	@Nullable
	private final UUID owner;
	/**
	 * Final radius; maxR and speed are in blocks, with speed added to the radius on each step.
	 */
	private final double maxR;
	private final double speed;
	private final double up;
	private final double out;
	/**
	 * Damage is interpolated between these by distance, from dmgCenter at the centre to dmgEdge at
	 * maxR.
	 */
	private final float dmgCenter;
	private final float dmgEdge;
	private final boolean condemn;
	/** Entity id of a mob wielder, or -1. */
	private int mobOwner = -1;
	/**
	 * Entity ids already struck, so each entity is hit at most once per wave; it is seeded with
	 * the wielder's id.
	 */
	private final Set<Integer> hit = new HashSet<>();

	/**
	 * Current radius: starts at 0 and is capped at maxR.
	 */
	private double r;

	private Shockwave(ServerLevel level, Vec3 c, @Nullable Entity owner, double maxR, double speed,
					  float dmgCenter, float dmgEdge, double up, double out, boolean condemn) {
		this.level = level;
		this.c = c;
		// Only the UUID is kept; step looks it up with getPlayerByUUID, so only a player owner is
		// credited as the attacker.
		this.owner = owner == null ? null : owner.getUUID();
		this.maxR = maxR;
		this.speed = speed;
		this.dmgCenter = dmgCenter;
		this.dmgEdge = dmgEdge;
		this.up = up;
		this.out = out;
		this.condemn = condemn;
		if (owner != null) hit.add(owner.getId()); // the wielder never takes their own wave
	}

	static void start(ServerLevel level, Vec3 c, @Nullable Entity owner, double maxR, double speed,
					  float dmgCenter, float dmgEdge, double up, double out, boolean condemn) {
		ACTIVE.add(new Shockwave(level, c, owner, maxR, speed, dmgCenter, dmgEdge, up, out, condemn));
		// Draws the default four rings.
		draw(level, c, maxR, speed, 4);
	}

	/**
	 * Start a ring owned by a {@link LivingEntity} (a mob). Damage credits the mob as
	 * the melee attacker and skips itself and its allies.
	 */
	public static void startMob(ServerLevel level, Vec3 c, LivingEntity wielder, double maxR, double speed,
								float dmgCenter, float dmgEdge, double up, double out, boolean condemn) {
		startMob(level, c, wielder, maxR, speed, dmgCenter, dmgEdge, up, out, condemn, 4);
	}

	public static void startMob(ServerLevel level, Vec3 c, LivingEntity wielder, double maxR, double speed,
								float dmgCenter, float dmgEdge, double up, double out, boolean condemn, int rings) {
		// The owner passed is null, so the UUID stays null and the mob is tracked by its entity id
		// instead.
		Shockwave w = new Shockwave(level, c, null, maxR, speed, dmgCenter, dmgEdge, up, out, condemn);
		w.mobOwner = wielder.getId();
		w.hit.add(wielder.getId());
		ACTIVE.add(w);
		draw(level, c, maxR, speed, rings);
	}

	private static void draw(ServerLevel level, Vec3 c, double maxR, double speed, int rings) {
		// Lifetime is ceil(maxR / speed) + 1, with speed floored at 0.05; for maxR 8 and speed 0.5
		// that is 17. The size is 0.9 + 0.04·maxR clamped to 1.0–3.2, so maxR 8 gives 1.22.
		BossFx.ring(level, rings, c, 0.0, speed, (int) Math.ceil(maxR / Math.max(0.05, speed)) + 1,
				(float) Mth.clamp(0.9 + maxR * 0.04, 1.0, 3.2));
	}

	static void tick(ServerTickEvent.Post event) {
		if (ACTIVE.isEmpty()) return;
		// Iterates over a copy because waves are removed from ACTIVE inside the loop. done starts
		// true, so a wave is dropped unless step returns false.
		for (Shockwave wave : List.copyOf(ACTIVE)) {
			boolean[] done = {true};
			Safe.run("a shockwave", () -> done[0] = wave.step());
			if (done[0]) ACTIVE.remove(wave);
		}
	}

	/** Paint the ring, knock things out of it. Returns true once it has spent itself. */
	private boolean step() {
		double last = this.r;
		// For maxR 5 and speed 2 the radius goes 2, 4, 5, and the wave ends on the third step.
		this.r = Math.min(maxR, r + speed);
		double r = this.r;

		// Block dust along the front of the ring
		int pts = 8 + (int) (r * 7);
		// A random offset each step moves the dust points around the ring from tick to tick.
		double spin = level.getRandom().nextDouble();
		for (int i = 0; i < pts; i++) {
			double ang = (i + spin) * Math.PI * 2 / pts;
			double x = c.x + Math.cos(ang) * r;
			double z = c.z + Math.sin(ang) * r;
			// The search starts 1.5 above the centre and checks 7 blocks down, so dust follows
			// uneven floors.
			BlockPos floor = groundBelow(level, x, c.y + 1.5, z, 4);
			if (floor == null) continue;
			BlockState state = level.getBlockState(floor);
			double y = floor.getY() + 1.02;
			if (i % 2 == 0) level.sendParticles(new BlockParticleOption(
					ParticleTypes.BLOCK, state), x, y, z, 2, 0.18, 0.05, 0.18, 0.18);
		}

		// Both owners are looked up again on each step; if neither can be found, the damage source
		// is generic.
		Player owner = this.owner == null ? null : level.getPlayerByUUID(this.owner);
		LivingEntity mob = mobOwner >= 0 && level.getEntity(mobOwner) instanceof LivingEntity le ? le : null;
		DamageSource src = owner != null ? level.damageSources().playerAttack(owner)
				: mob != null ? level.damageSources().mobAttack(mob)
				: level.damageSources().generic();
		// Pads the ring by one block on each side and spans 3 below to 4 above the centre.
		AABB box = new AABB(
				c.x - r - 1, c.y - 3, c.z - r - 1, c.x + r + 1, c.y + 4, c.z + r + 1);
		for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box,
				e -> e.isAlive() && !e.isSpectator())) {
			if (hit.contains(e.getId())) continue;
			if (owner != null && e.isAlliedTo(owner)) continue;
			// Mob waves also pass over the mob's allies and creative players.
			if (mob != null && (e.isAlliedTo(mob) || e instanceof Player p && p.isCreative())) continue;
			double dist = Math.sqrt(Mth.square(e.getX() - c.x) + Mth.square(e.getZ() - c.z));
			// Hits only the band between the previous radius minus 1 and the new radius plus 0.5.
			// For last = 2 and r = 4, distances 1 to 4.5 count.
			if (dist > r + 0.5 || dist < last - 1) continue; // not on the new ring yet
			// An airborne entity is not put in hit, so it can still be struck on a later step
			// while the band covers it.
			if (!grounded(e)) continue; // airborne targets are skipped
			hit.add(e.getId());
			// For maxR 8 and dist 2, fall = 0.75; with dmgCenter 10 and dmgEdge 4 the damage is 4
			// + 6·0.75 = 8.5.
			float fall = (float) Mth.clamp(1.0 - dist / maxR, 0, 1); // hardest where it started
			e.hurt(src, dmgEdge + (dmgCenter - dmgEdge) * fall);
			Abilities.push(e, c, out * (0.55 + 0.45 * fall), up * (0.65 + 0.35 * fall));
			LivingEntity attacker = owner != null ? owner : mob;
			// Slowness for 50 ticks at amplifier 1; attacker is null on a generic wave.
			e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 50, 1), attacker);
			if (condemn) e.addEffect(new MobEffectInstance(AosoEffects.CONDEMNED, 200, 0), attacker);
		}
		// The step that reaches maxR still applies hits before the wave reports done.
		return this.r >= maxR;
	}

	/** On the ground, or close enough above it to take a stomp. */
	public static boolean grounded(LivingEntity e) {
		// Otherwise it counts if standing within 0.9 blocks of the top of a solid block no more
		// than 5 blocks below.
		if (e.onGround()) return true;
		BlockPos under = groundBelow(e.level(), e.getX(), e.getY() + 0.1, e.getZ(), 2);
		return under != null && e.getY() - (under.getY() + 1) < 0.9;
	}

	/** The first solid block at or below a point, searching {@code tolerance + 2} blocks down. */
	@Nullable
	public static BlockPos groundBelow(Level level, double x, double y, double z, int tolerance) {
		// Starts in the block containing the point, so a point inside a solid block returns that
		// block.
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(Mth.floor(x), Mth.floor(y), Mth.floor(z));
		for (int i = 0; i <= tolerance + 2; i++) {
			BlockState state = level.getBlockState(pos);
			// A block counts only if it is not air and has a collision shape, so blocks with no
			// collision are passed through.
			if (!state.isAir() && !state.getCollisionShape(level, pos).isEmpty())
				return pos.immutable();
			pos.move(0, -1, 0);
		}
		// Null when nothing solid lies within tolerance + 3 checked positions.
		return null;
	}
}
