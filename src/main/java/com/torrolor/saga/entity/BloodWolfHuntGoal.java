package com.torrolor.saga.entity;

import com.torrolor.saga.compat.Dmg;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.phys.Vec3;

/**
 * Pack-tactics hunting brain in three phases:
 * <ul>
 *   <li><b>STALK</b> – circle in on the target at a distance until {@link BloodWolf#strikeAt}
 *       is reached, the target gets close or the wolf is hurt.</li>
 *   <li><b>FLANK</b> – run to the wolf's slot on a ring around the target, biting if possible.</li>
 *   <li><b>STRIKE</b> – close in, leap and bite; hold back at a wider ring while other wolves
 *       are on the target and it is facing this wolf.</li>
 * </ul>
 */
class BloodWolfHuntGoal extends Goal {
	/** Flank offsets in radians past the target's facing, picked by {@link BloodWolf#packSlot}. */
	private static final double[] SLOTS = {0.0, 0.75, -0.75, 1.65, -1.65, 2.5, -2.5, Math.PI};

	private enum Phase {STALK, FLANK, STRIKE}

	private final BloodWolf wolf;
	private Phase phase = Phase.STALK;
	private int phaseTicks;
	private int repath;
	private int biteCooldown;
	private int leapCooldown;
	private double ringAngle;
	private int pack;
	private boolean holding;

	BloodWolfHuntGoal(BloodWolf wolf) {
		this.wolf = wolf;
		this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
	}

	private boolean valid(@Nullable LivingEntity entity) {
		return BloodWolf.huntable(entity) && this.wolf.distanceToSqr(entity) < 2304.0; // 48 blocks
	}

	@Override
	public boolean canUse() {
		return this.valid(this.wolf.getTarget());
	}

	@Override
	public boolean canContinueToUse() {
		return this.valid(this.wolf.getTarget());
	}

	@Override
	public boolean requiresUpdateEveryTick() {
		return true;
	}

	@Override
	public void start() {
		// Strike time still ahead? keep stalking. Otherwise line up the strike.
		this.enter(this.wolf.strikeAt > this.wolf.level().getGameTime() ? Phase.STALK : Phase.FLANK);
		this.wolf.setAggressive(true);
		this.biteCooldown = 0;
		this.leapCooldown = 20;
	}

	@Override
	public void stop() {
		this.wolf.setMode((byte) 0);
		this.wolf.setAggressive(false);
		this.wolf.getNavigation().stop();
		// Drop the target once it can no longer be hunted.
		if (!BloodWolf.huntable(this.wolf.getTarget())) {
			this.wolf.setTarget(null);
		}
	}

	private void enter(Phase next) {
		this.phase = next;
		this.phaseTicks = 0;
		this.repath = 0; // re-path immediately
		this.wolf.setMode(next == Phase.STALK ? (byte) 1 : (byte) 2);
		if (next == Phase.FLANK) {
			// Start from the wolf's own pack slot.
			this.ringAngle = SLOTS[this.wolf.packSlot & 7];
		}
	}

	@Override
	public void tick() {
		LivingEntity target = this.wolf.getTarget();
		if (target == null) return;
		long now = this.wolf.level().getGameTime();
		double dist = this.wolf.distanceTo(target);

		this.wolf.getLookControl().setLookAt(target, 30.0F, 30.0F);
		this.phaseTicks++;
		if (this.biteCooldown > 0) this.biteCooldown--;
		if (this.leapCooldown > 0) this.leapCooldown--;

		switch (this.phase) {
			case STALK -> {
				if (now >= this.wolf.strikeAt || dist < 4.0 || this.wolf.hurtTime > 0) {
					this.wolf.strikeNow(target);
					this.enter(Phase.FLANK);
					return;
				}
				if (--this.repath <= 0) {
					this.repath = 10;
					// This is the angle from the target toward the wolf, in the same convention as
					// around(). The aim point therefore lies on the wolf's side of the target, 10
					// blocks out, turned 0.35 radians (about 20 degrees).
					double facing = Math.atan2(-(this.wolf.getX() - target.getX()), this.wolf.getZ() - target.getZ());
					// Approach at a slight side angle, alternating by pack slot.
					double angle = facing + ((this.wolf.packSlot & 1) == 0 ? 1 : -1) * 0.35;
					Vec3 aim = around(target, angle, 10.0);
					this.wolf.getNavigation().moveTo(aim.x, aim.y, aim.z, 0.7);
				}
			}
			case FLANK -> {
				// Run to the wolf's slot on the ring; strike once it is reached, the
				// target is close, or the phase has run 40 ticks.
				Vec3 slot = ring(target, this.ringAngle, 3.2);
				// The slot test uses squared distance, about 1.4 blocks, while the target test
				// uses plain distance, 2 blocks.
				if (this.phaseTicks > 40 || this.wolf.distanceToSqr(slot) < 2.0 || dist < 2.0) {
					this.enter(Phase.STRIKE);
					return;
				}
				if (--this.repath <= 0) {
					this.repath = 5;
					this.wolf.getNavigation().moveTo(slot.x, slot.y, slot.z, 1.25);
				}
				this.tryBite(target);
			}
			case STRIKE -> {
				// Recount the other wolves on this target every 10 ticks; while some are
				// there and the target faces this wolf, hold at a wider ring instead of biting.
				if (this.phaseTicks % 10 == 1) {
					this.pack = this.packAround(target);
				}
				// A facing value above 0.75 means the target is looking within about 41 degrees of
				// this wolf.
				boolean surround = this.pack > 0 && facing(target, this.wolf) > 0.75;
				if (surround != this.holding) {
					this.holding = surround;
					// Switching between holding and closing in re-paths on this same tick to the
					// other ring radius.
					this.repath = 0;
				}
				if (--this.repath <= 0) {
					// Re-path every 4 to 7 ticks.
					this.repath = 4 + this.wolf.getRandom().nextInt(4);
					Vec3 slot = ring(target, this.ringAngle, surround ? 2.8 : 1.25);
					if (!this.wolf.getNavigation().moveTo(slot.x, slot.y, slot.z, 1.3)) {
						// No path to the ring slot; go straight for the target.
						this.wolf.getNavigation().moveTo(target, 1.3);
					}
				}
				if (surround) {
					// Holding: no bites or leaps, just an occasional sound.
					if (this.wolf.getRandom().nextInt(40) == 0) this.wolf.playAmbientSound();
					return;
				}
				// Leap in from mid range when the target is in sight, then bite.
				if (this.leapCooldown <= 0 && this.wolf.onGround()
						&& (dist > 2.5 && dist < 6.0) && this.wolf.getRandom().nextInt(6) == 0
						&& this.wolf.getSensing().hasLineOfSight(target)) {
					this.leap(target);
				}
				if (this.tryBite(target)) {
					// Sometimes swing a quarter turn around and flank again after a bite.
					if (this.wolf.getRandom().nextFloat() < 0.35F) {
						this.ringAngle += (this.wolf.getRandom().nextBoolean() ? 1 : -1) * Math.PI / 2;
						// The phase is set directly rather than through enter(), so the
						// just-rotated ringAngle is kept instead of being reset to the pack slot,
						// and the mode stays 2.
						this.phase = Phase.FLANK;
						this.phaseTicks = 0;
						this.repath = 0;
					}
				}
			}
		}
	}

	/** Other living wolves near the target that are hunting it too. */
	private int packAround(LivingEntity target) {
		return this.wolf.level().getEntitiesOfClass(
				BloodWolf.class, target.getBoundingBox().inflate(9.0),
				w -> w != this.wolf && w.isAlive() && w.getTarget() == target
		).size();
	}

	private boolean tryBite(LivingEntity target) {
		if (this.biteCooldown > 0 || !this.wolf.isWithinMeleeAttackRange(target)
				|| !this.wolf.getSensing().hasLineOfSight(target)) {
			return false;
		}
		// Higher adaptation shortens the bite cooldown, down to 8 ticks.
		this.biteCooldown = Math.max(8, 14 - this.wolf.getAdaptation());
		this.wolf.swing(InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT, false);
		// Slowness needs a landed attack and the target turned away from the wolf by more than
		// about 107 degrees.
		if (Dmg.attack(this.wolf, target) && facing(target, this.wolf) < -0.3) {
			// Bitten from behind: briefly slowed.
			target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 30, 0), this.wolf);
		}
		return true;
	}

	/**
	 * Returns the cosine of the horizontal angle between from's look and the direction to toward.
	 * 1 means looking straight at it, -1 means its back is turned, and 0 means either vector is
	 * near zero, as with a straight-up look or a shared position.
	 */
	private static double facing(LivingEntity from, LivingEntity toward) {
		Vec3 look = from.getLookAngle().multiply(1, 0, 1);
		Vec3 dir = toward.position().subtract(from.position()).multiply(1, 0, 1);
		return look.lengthSqr() < 1.0E-6 || dir.lengthSqr() < 1.0E-6
				? 0.0 : look.normalize().dot(dir.normalize());
	}

	private void leap(LivingEntity target) {
		this.leapCooldown = 50;
		Vec3 toward = new Vec3(target.getX() - this.wolf.getX(), 0, target.getZ() - this.wolf.getZ()).normalize();
		// Pushes 0.8 horizontally toward the target plus 0.45 upward. The 50-tick cooldown spaces
		// out leaps.
		this.wolf.setDeltaMovement(toward.x * 0.8, 0.45, toward.z * 0.8);
	}

	private static Vec3 ring(LivingEntity anchor, double offsetRadians, double distance) {
		// Yaw is in degrees. Because the game's look direction is (-sin, cos), offset 0 is
		// straight in front of the anchor and pi is directly behind it.
		return around(anchor, Math.toRadians(anchor.getYRot()) + offsetRadians, distance);
	}

	private static Vec3 around(LivingEntity anchor, double angleRadians, double distance) {
		return new Vec3(
				anchor.getX() - Math.sin(angleRadians) * distance,
				anchor.getY(),
				anchor.getZ() + Math.cos(angleRadians) * distance
		);
	}
}
