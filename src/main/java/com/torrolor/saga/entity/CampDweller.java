package com.torrolor.saga.entity;

import com.torrolor.saga.compat.Nbt;
import com.torrolor.saga.registry.AosoItems;
import com.torrolor.saga.registry.AosoSounds;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MoveTowardsRestrictionGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

/**
 * Hostile camp inhabitant. Dwellers fight in small rotating groups, throw stones or bones
 * from range, call the rest of the camp when they spot a player, eat after killing a wolf
 * or victim, and panic when the camp is losing.
 */
public class CampDweller extends Monster {
	public static final int SKINS = 5;
	private static final EntityDataAccessor<Integer> SKIN =
			SynchedEntityData.defineId(CampDweller.class, EntityDataSerializers.INT);

	/** Five-digit number used as the custom name and to derive the voice pitch. */
	private int number;
	/** Ticks left of eating after a kill; heals when it runs out. */
	private int eating;
	/** Melee swings taken in the current turn; at two the dweller steps back. */
	private int strikes;
	/** Tick count until which the dweller is afraid and flees. */
	private int fearUntil;
	private int throwCd = 40;
	private int shoutCd;
	private int attackCd;

	public CampDweller(EntityType<? extends CampDweller> type, Level level) {
		super(type, level);
		this.xpReward = 6;
	}

	public static AttributeSupplier.Builder createAttributes() {
		return Monster.createMonsterAttributes()
				.add(Attributes.MAX_HEALTH, 30.0D)
				.add(Attributes.MOVEMENT_SPEED, 0.27D)
				.add(Attributes.ATTACK_DAMAGE, 4.0D)
				.add(Attributes.ARMOR, 2.0D)
				.add(Attributes.FOLLOW_RANGE, 28.0D);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(SKIN, 0);
	}

	public int getSkin() {
		return this.entityData.get(SKIN);
	}

	@Override
	protected void registerGoals() {
		this.goalSelector.addGoal(0, new FloatGoal(this));
		this.goalSelector.addGoal(2, new PackFight());
		this.goalSelector.addGoal(4, new MoveTowardsRestrictionGoal(this, 1.0D));
		this.goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 0.7D));
		this.goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 12.0F));
		this.goalSelector.addGoal(8, new RandomLookAroundGoal(this));

		// Retaliate together with the camp, then hunt players and blood wolves.
		this.targetSelector.addGoal(1, new HurtByTargetGoal(this, CampDweller.class).setAlertOthers());
		this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
		this.targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(this, BloodWolf.class, true));
	}

	public static int newNumber(net.minecraft.util.RandomSource random) {
		// The range is 10000 to 99999 inclusive, so the number always has five digits.
		return 10000 + random.nextInt(90000);
	}

	@Override
	@Nullable
	public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
	                                    EntitySpawnReason reason, @Nullable SpawnGroupData data) {
		var random = level.getRandom();
		this.number = newNumber(random);
		this.setCustomName(Component.literal(String.valueOf(this.number)));
		this.setCustomNameVisible(false);
		this.entityData.set(SKIN, random.nextInt(SKINS));
		// There are seven equal outcomes. Case 6 leaves the hand empty, and case 5 gives a blood
		// sword one time in six, which is 1 in 42 overall.
		this.setItemSlot(EquipmentSlot.MAINHAND, switch (random.nextInt(7)) {
			case 0 -> new ItemStack(Items.IRON_AXE);
			case 1 -> new ItemStack(Items.STONE_AXE);
			case 2 -> new ItemStack(Items.IRON_SWORD);
			case 3 -> new ItemStack(Items.STONE_SWORD);
			case 4 -> new ItemStack(Items.BONE);
			// Rarely a blood sword instead of an iron one.
			case 5 -> random.nextInt(6) == 0 ? new ItemStack(AosoItems.BLOOD_SWORD.get()) : new ItemStack(Items.IRON_SWORD);
			default -> ItemStack.EMPTY;
		});
		this.setDropChance(EquipmentSlot.MAINHAND, 0.06F);
		// Never despawns.
		this.setPersistenceRequired();
		return super.finalizeSpawn(level, difficulty, reason, data);
	}

	@Override
	public boolean doHurtTarget(ServerLevel level, Entity target) {
		boolean hit = super.doHurtTarget(level, target);
		if (hit && this.getMainHandItem().is(Items.BONE)) {
			// A bone club deals one extra point of damage.
			target.invulnerableTime = 0;
			target.hurt(this.damageSources().mobAttack(this), 1.0F);
		}
		return hit;
	}

	@Override
	public void awardKillScore(Entity entity, net.minecraft.world.damagesource.DamageSource damageSource) {
		super.awardKillScore(entity, damageSource);
		// Killing a wolf or a victim starts a meal.
		if (entity instanceof BloodWolf || entity instanceof CampVictim) {
			// For 80 ticks PackFight cannot run, and navigation is stopped every tick until the
			// meal ends.
			this.eating = 80;
		}
	}

	@Override
	public void aiStep() {
		super.aiStep();
		if (this.eating > 0 && !this.level().isClientSide() && this.level() instanceof ServerLevel sl) {
			this.eating--;
			this.getNavigation().stop();
			// Counting down from 80, effects fire at 72, 64 and so on down to 0, ten times in all.
			// The heal comes on the last one.
			if (this.eating % 8 == 0) {
				sl.sendParticles(new net.minecraft.core.particles.ItemParticleOption(
								net.minecraft.core.particles.ParticleTypes.ITEM,
								AosoItems.RAW_BLOOD_WOLF_MEAT.get()),
						this.getX(), this.getEyeY() - 0.2, this.getZ(), 6, 0.15, 0.1, 0.15, 0.05);
				this.playSound(net.minecraft.sounds.SoundEvents.GENERIC_EAT.value(), 0.8F, 0.75F + this.random.nextFloat() * 0.2F);
			}
			if (this.eating == 0) this.heal(10.0F);
		}
	}

	/**
	 * On first targeting a player the dweller shouts (at most every 200 ticks) and sets the
	 * same target on idle dwellers within 24 blocks.
	 */
	@Override
	public void setTarget(@Nullable LivingEntity target) {
		LivingEntity previous = this.getTarget();
		super.setTarget(target);
		// This fires only when the target goes from none to a player. Switching from another
		// target to a player does not shout.
		if (target instanceof Player && previous == null && this.shoutCd <= 0
				&& this.level() instanceof ServerLevel sl) {
			this.shoutCd = 200;
			this.playSound(AosoSounds.CAMP_DWELLER_ALERT.get(), 1.8F, this.getVoicePitch());
			for (CampDweller ally : sl.getEntitiesOfClass(CampDweller.class,
					this.getBoundingBox().inflate(24.0),
					a -> a != this && a.getTarget() == null && a.isAlive())) {
				// Setting the cooldown first makes the ally's own setTarget skip this block, so
				// the alert does not spread past the shouter's 24 blocks.
				ally.shoutCd = 200;
				ally.setTarget(target); // cooldown already set, so they don't shout again
			}
		}
	}

	private boolean afraid() {
		return this.tickCount < this.fearUntil;
	}

	@Override
	public void die(DamageSource cause) {
		super.die(cause);
		if (this.level() instanceof ServerLevel sl) {
			java.util.List<CampDweller> others = sl.getEntitiesOfClass(
					CampDweller.class, this.getBoundingBox().inflate(16.0),
					o -> o != this && o.isAlive());
			long wounded = others.stream().filter(o -> o.getHealth() < o.getMaxHealth() * 0.5F).count();
			// Survivors panic only when few are left or at least half of them are badly hurt.
			if (others.size() > 2 && wounded * 2 < others.size()) return;
			for (CampDweller ally : others) {
				if (ally.random.nextFloat() < 0.75F) {
					// Fear lasts 160 to 259 ticks, counted from the ally's own tickCount.
					ally.fearUntil = ally.tickCount + 160 + ally.random.nextInt(100);
					if (ally.random.nextBoolean()) {
						ally.playSound(AosoSounds.CAMP_DWELLER_COWER.get(), 1.2F, ally.getVoicePitch());
					}
				}
			}
		}
	}

	/**
	 * Group fighting: the two nearest eligible dwellers melee the target, each stepping back
	 * after two swings; the rest circle at a distance and throw stones or bones.
	 */
	private final class PackFight extends Goal {
		private int repath;
		private float side = 1.0F;

		PackFight() {
			this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
		}

		@Override
		public boolean canUse() {
			LivingEntity target = CampDweller.this.getTarget();
			// No fighting during a meal. A running fight also stops once eating starts.
			return target != null && target.isAlive() && CampDweller.this.eating <= 0;
		}

		@Override
		public boolean canContinueToUse() {
			return this.canUse();
		}

		@Override
		public void start() {
			this.side = CampDweller.this.random.nextBoolean() ? 1.0F : -1.0F;
		}

		@Override
		public void stop() {
			CampDweller.this.getNavigation().stop();
		}

		@Override
		public boolean requiresUpdateEveryTick() {
			return true;
		}

		/** True if this dweller is one of the two closest unafraid attackers with swings left,
		 * or if fewer than two are available. */
		private boolean myTurn(CampDweller me, LivingEntity target) {
			if (me.strikes >= 2) return false;
			java.util.List<CampDweller> eager = me.level().getEntitiesOfClass(CampDweller.class,
					target.getBoundingBox().inflate(14.0),
					a -> a.isAlive() && a.getTarget() == target && !a.afraid()
							&& a.strikes < 2);
			// The list is sorted nearest first, and only the first two may melee.
			eager.sort(java.util.Comparator.comparingDouble(a -> a.distanceToSqr(target)));
			for (int i = 0; i < Math.min(2, eager.size()); i++) {
				if (eager.get(i) == me) return true;
			}
			// A dweller beyond the 14-block search is not in the list, so it also gets a turn
			// whenever fewer than two others qualify.
			return eager.size() < 2;
		}

		/**
		 * Afraid dwellers flee; dwellers whose turn it is close in and melee; the others
		 * circle the target and throw.
		 */
		@Override
		public void tick() {
			CampDweller self = CampDweller.this;
			LivingEntity target = self.getTarget();
			if (target == null || !(self.level() instanceof ServerLevel sl)) return;
			// These cooldowns, and shoutCd, count down only while PackFight runs. A dweller out of
			// combat keeps whatever time it had left.
			if (self.throwCd > 0) self.throwCd--;
			if (self.attackCd > 0) self.attackCd--;
			if (self.shoutCd > 0) self.shoutCd--;

			self.getLookControl().setLookAt(target, 30.0F, 30.0F);
			double dist = self.distanceTo(target);

			if (self.afraid()) {
				if (--this.repath <= 0) {
					this.repath = 10;
					// Head home, or 8 blocks away from the target without a home;
					// within 10 blocks, run 6 blocks straight away first.
					Vec3 toHome = self.hasHome() ? Vec3.atBottomCenterOf(self.getHomePosition())
							: self.position().add(self.position().subtract(target.position())
							.normalize().scale(8.0));
					Vec3 away = self.position().subtract(target.position()).multiply(1.0, 0.0, 1.0);
					// The length check avoids normalizing a zero vector when the dweller stands on
					// the target.
					Vec3 dest = dist < 10.0 && away.lengthSqr() > 1.0E-4
							? self.position().add(away.normalize().scale(6.0)) : toHome;
					self.getNavigation().moveTo(dest.x, dest.y, dest.z, 1.2);
				}
				return; // no attacks or throws while afraid
			}

			if (this.myTurn(self, target)) {
				if (dist > 2.4) {
					if (--this.repath <= 0) {
						this.repath = 5;
						self.getNavigation().moveTo(target, 1.2);
					}
				} else {
					self.getNavigation().stop();
					if (self.attackCd <= 0 && self.hasLineOfSight(target)) {
						self.attackCd = 20;
						self.swing(InteractionHand.MAIN_HAND, net.minecraft.world.item.component.SwingAnimation.DEFAULT, false);
						if (self.doHurtTarget(sl, target)) {
							self.strikes++;
						} else {
							// A missed blow still uses up the turn.
							self.strikes++;
						}
					}
				}
				return;
			}

			// Not this dweller's turn: once far enough away after its two swings it may
			// rejoin; meanwhile circle the target at 6 blocks and throw.
			if (self.strikes >= 2 && dist > 4.0) self.strikes = 0;
			if (self.random.nextInt(80) == 0) this.side = -this.side;
			if (--this.repath <= 0) {
				this.repath = 8;
				Vec3 from = self.position().subtract(target.position()).multiply(1.0, 0.0, 1.0);
				// This is the fallback direction when the dweller stands right on the target.
				if (from.lengthSqr() < 1.0E-4) from = new Vec3(1.0, 0.0, 0.0);
				// Turning the outward direction by 0.6 radians (about 34 degrees) on each re-path
				// makes the dweller walk around the ring. side picks the direction and flips about
				// once every 80 ticks.
				Vec3 ring = target.position().add(from.normalize().yRot(0.6F * this.side).scale(6.0));
				self.getNavigation().moveTo(ring.x, ring.y, ring.z, dist < 4.0 ? 1.15 : 1.0);
			}

			if (self.throwCd <= 0 && dist > 4.0 && dist < 14.0 && self.hasLineOfSight(target)) {
				self.throwCd = 50 + self.random.nextInt(50);
				net.minecraft.world.item.ItemStack ammo = self.random.nextInt(3) == 0
						? new net.minecraft.world.item.ItemStack(Items.BONE)
						: new net.minecraft.world.item.ItemStack(Items.COBBLESTONE);
				CampStone thrown = new CampStone(sl, self, ammo);
				Vec3 aim = target.getEyePosition().subtract(thrown.position());
				// Aim higher by 12% of the horizontal distance to offset the drop. A target 10
				// blocks away is aimed 1.2 blocks higher.
				double lift = Math.sqrt(aim.x * aim.x + aim.z * aim.z) * 0.12;
				// Speed is 1.1 with a spread of 6.
				thrown.shoot(aim.x, aim.y + lift, aim.z, 1.1F, 6.0F);
				sl.addFreshEntity(thrown);
				self.swing(InteractionHand.MAIN_HAND, net.minecraft.world.item.component.SwingAnimation.DEFAULT, false);
				self.playSound(AosoSounds.CAMP_DWELLER_THROW.get(), 1.0F, self.getVoicePitch());
			}
		}
	}

	@Override
	protected net.minecraft.sounds.SoundEvent getAmbientSound() {
		return this.afraid() ? AosoSounds.CAMP_DWELLER_COWER.get() : AosoSounds.CAMP_DWELLER_MUTTER.get();
	}

	@Override
	protected net.minecraft.sounds.SoundEvent getHurtSound(DamageSource source) {
		return AosoSounds.CAMP_DWELLER_HURT.get();
	}

	@Override
	protected net.minecraft.sounds.SoundEvent getDeathSound() {
		return AosoSounds.CAMP_DWELLER_DEATH.get();
	}

	/** Fixed per-dweller pitch derived from its number. */
	public float getVoicePitch() {
		// number * 7919 stays below the int limit for five-digit numbers, at most about 792
		// million. The remainder of 0 to 22 gives a pitch of 0.90 to 1.12. For example, 10000
		// gives remainder 11 and pitch 1.01, and a number of 0 gives 0.9.
		return 0.9F + (this.number * 7919) % 23 / 100.0F;
	}

	@Override
	public void addAdditionalSaveData(ValueOutput output) {
		CompoundTag extra = new CompoundTag();
		// The finally block writes the extra tag even if the super call throws, possibly with only
		// some of its keys set.
		try {
			super.addAdditionalSaveData(output);
			extra.putInt("Number", this.number);
			extra.putInt("Skin", this.getSkin());
		} finally {
			Nbt.write(output, extra);
		}
	}

	@Override
	public void readAdditionalSaveData(ValueInput input) {
		CompoundTag extra = Nbt.read(input);
		super.readAdditionalSaveData(input);
		// Missing keys read as 0, which gives pitch 0.9 and skin 0.
		this.number = extra.getIntOr("Number", 0);
		this.entityData.set(SKIN, extra.getIntOr("Skin", 0));
	}

	/** Restricts this dweller to the given home position and radius. */
	public void keepTo(net.minecraft.core.BlockPos home, int slack) {
		this.setHomeTo(home, slack);
	}

	/** Other camp dwellers and blood mutants count as allies. */
	@Override
	protected boolean considersEntityAsAlly(Entity other) {
		return other instanceof CampDweller || other instanceof BloodMutant
				|| super.considersEntityAsAlly(other);
	}

	/** When recently hit, one in four drops one or two raw blood wolf meat. */
	@Override
	protected void dropCustomDeathLoot(ServerLevel level, DamageSource damageSource, boolean recentlyHit) {
		super.dropCustomDeathLoot(level, damageSource, recentlyHit);
		if (recentlyHit && this.random.nextInt(4) == 0) {
			com.torrolor.saga.compat.Dmg.drop(this, new ItemStack(AosoItems.RAW_BLOOD_WOLF_MEAT.get(), 1 + this.random.nextInt(2)));
		}
	}
}
