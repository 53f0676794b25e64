/*
 * Defines a fast hostile mob that twist spawns in place of a slain entity. A synced state byte and
 * start tick are advanced by the server, and the client feeds them to StateClock for animation.
 * aiStep runs the rise countdown, returns expired states to STALK and counts down the cooldowns.
 * The inner Hunt goal reads the state, its elapsed ticks and the distance to choose a slash,
 * pounce, screech-then-rush or twitch, or else paths to the prey or to a flank point set by
 * takeSide. frenzy scales speed and cooldowns when a Thalaghor is within 24 blocks.
 */
package com.torrolor.saga.entity;

import com.torrolor.saga.anim.StateClock;
import com.torrolor.saga.combat.Strikes;
import com.torrolor.saga.compat.Dmg;
import com.torrolor.saga.compat.Nbt;
import com.torrolor.saga.registry.AosoEffects;
import com.torrolor.saga.registry.AosoEntities;
import com.torrolor.saga.registry.AosoSounds;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

/**
 * Blood mutant: a host twisted into a fast, swarming monster allied with
 * Thalaghor. Frailer than a boss but quick, and it flanks together with
 * other mutants hunting the same prey.
 */
public class BloodMutant extends Monster {

    // states (server-authoritative, synced for animation)
    public static final byte STALK = 0;    // brisk approach
    public static final byte SCREECH = 1;  // screech before rushing
    public static final byte RUSH = 2;     // dash-close on the prey
    public static final byte SLASH = 3;    // short claw arc
    public static final byte POUNCE = 4;   // leaping lunge
    public static final byte FLINCH = 5;   // brief stagger when battered
    public static final byte TWITCH = 6;   // brief twitch in place

    /**
     * Duration in ticks of each state, indexed by the state byte. STALK's 0 is never used because
     * aiStep skips STALK, so SLASH, for example, returns to STALK after 16 ticks.
     */
    public static final int[] LEN = {0, 12, 44, 16, 22, 10, 8};
    /**
     * Tick within SLASH when the arc strikes; before it the mutant keeps turning to face the prey.
     */
    public static final int SLASH_HIT = 8;
    /**
     * Tick within POUNCE when the leap velocity is set; contact is checked from the next tick
     * until LEN[POUNCE].
     */
    public static final int POUNCE_JUMP = 7;

    /** Ticks of the emergence, during which it is inert. */
    public static final int RISE_TICKS = 30;

    /**
     * Remaining rise ticks, synced so the client can animate through getRise, and saved under
     * "Rise".
     */
    private static final EntityDataAccessor<Integer> DATA_RISE =
        SynchedEntityData.defineId(BloodMutant.class, EntityDataSerializers.INT);

    private static final EntityDataAccessor<Byte> DATA_STATE =
            SynchedEntityData.defineId(BloodMutant.class, EntityDataSerializers.BYTE);
    /**
     * tickCount at which the current state began; stateTime subtracts it.
     */
    private static final EntityDataAccessor<Integer> DATA_STATE_AT =
            SynchedEntityData.defineId(BloodMutant.class, EntityDataSerializers.INT);

    /**
     * Cooldowns in ticks, decremented once per server aiStep; the nonzero starting values delay
     * the first rush, pounce and twitch after spawning.
     */
    private int rushCd = 40, pounceCd = 60, slashCd, twitchCd = 40;
    /**
     * A negative value forces frenzy to compute on its first call.
     */
    private float frenzyCache = -1;
    /** 0 = close, +/- flank offset from target->mutant axis when paired. */
    private float flank;
    /**
     * Cleared at the leap and set by the first damaging contact, so one pounce hits at most once.
     */
    private boolean pinned; // pounce hit-once

    public final StateClock clock = new StateClock();

    public BloodMutant(EntityType<? extends BloodMutant> type, Level level) {
        super(type, level);
        this.xpReward = 8;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
            .add(Attributes.MAX_HEALTH, 40.0)
            .add(Attributes.MOVEMENT_SPEED, 0.29)
            .add(Attributes.ATTACK_DAMAGE, 7.0)
            .add(Attributes.ARMOR, 4.0)
            .add(Attributes.FOLLOW_RANGE, 40.0)
            .add(Attributes.KNOCKBACK_RESISTANCE, 0.30);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_STATE, STALK);
        builder.define(DATA_STATE_AT, 0);
        builder.define(DATA_RISE, 0);
    }

    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(2, new Hunt());
        this.goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 0.8));
        this.goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 10.0F));
        this.goalSelector.addGoal(8, new RandomLookAroundGoal(this));

        // Strikes back at attackers, ignoring damage from Thalaghor and other mutants.
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this, Thalaghor.class, BloodMutant.class));
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
        this.targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(this, AbstractVillager.class, true));
    }

    public byte state() { return entityData.get(DATA_STATE); }

    /**
     * Example: a state started at tick 100, read at tick 108 with partialTick 0.5, gives 8.5.
     */
    public float stateTime(float partialTick) {
        return (tickCount - entityData.get(DATA_STATE_AT)) + partialTick;
    }

    /**
     * Sets both values together, so restarting the same state also resets its clock.
     */
    private void start(byte state) {
        entityData.set(DATA_STATE, state);
        entityData.set(DATA_STATE_AT, tickCount);
    }

    /** Spawn a mutant where a victim fell: the host becomes a mutant. */
    public static void twist(ServerLevel level, LivingEntity source, @Nullable Entity killer, @Nullable String dutyName) {
        // If creation fails, nothing spawns and no effects play.
        BloodMutant m = AosoEntities.BLOOD_MUTANT.get().create(level, EntitySpawnReason.CONVERSION);
        if (m == null) return;
        m.snapTo(source.getX(), source.getY(), source.getZ(), source.getYRot(), 0.0F);
        m.finalizeSpawn(level, level.getCurrentDifficultyAt(m.blockPosition()),
                EntitySpawnReason.CONVERSION, null);
        m.setPersistenceRequired();
        // A duty name takes precedence over the source's own custom name.
        if (dutyName != null) {
            m.setCustomName(Component.translatable("entity.aoso.blood_mutant.of", dutyName));
        } else if (source.hasCustomName()) {
            m.setCustomName(source.getCustomName());
        }
        // Non-player sources are removed and replaced outright, facing the same way. Players stay,
        // and the mutant spends RISE_TICKS emerging.
        if (!(source instanceof Player)) {
            m.setYRot(source.getYRot());
            source.discard();
        } else {
            // players are not removed; the mutant emerges slowly instead
            m.rise();
        }
        level.addFreshEntity(m);
        level.sendParticles(Thalaghor.BLOOD,
            m.getX(), m.getY(0.5), m.getZ(), 40, 0.4, 0.8, 0.4, 0.0);
        level.sendParticles(ParticleTypes.DAMAGE_INDICATOR,
            m.getX(), m.getY(0.6), m.getZ(), 6, 0.3, 0.4, 0.3, 0.1);
        m.playSound(AosoSounds.BLOOD_MUTANT_RISE.get(), 1.5F, 0.9F + level.getRandom().nextFloat() * 0.2F);
    }

    /** Begin the emergence: inert and motionless until it has risen. */
    public void rise() {
        entityData.set(DATA_RISE, RISE_TICKS);
    }

    public boolean isRising() {
        return entityData.get(DATA_RISE) > 0;
    }

    /** 0 = just begun, 1 = risen. */
    public float getRise(float partialTick) {
        // Example: 15 ticks left with partialTick 0.5 gives 1 - 14.5 / 30 ≈ 0.52; the clamp keeps
        // the result within 0 to 1.
        int left = entityData.get(DATA_RISE);
        if (left <= 0) return 1.0F;
        return Mth.clamp(1.0F - (left - partialTick) / RISE_TICKS, 0.0F, 1.0F);
    }

    @Override
    public void aiStep() {
        super.aiStep();

        // the twisting: motionless until it has taken shape
        int rise = entityData.get(DATA_RISE);
        // Both sides freeze movement while rising, but only the server decrements the count, and
        // the synced value drives the client. Particles appear when the remaining count is a
        // multiple of 3.
        if (rise > 0) {
            setDeltaMovement(0.0, 0.0, 0.0);
            getNavigation().stop();
            if (!level().isClientSide()) {
                entityData.set(DATA_RISE, rise - 1);
                if (rise % 3 == 0 && level() instanceof ServerLevel sl) {
                    sl.sendParticles(Thalaghor.DARK_BLOOD,
                        getX(), getY() + 0.05, getZ(), 6, 0.5, 0.02, 0.5, 0.0);
                }
            }
        } else if (level().isClientSide() && random.nextInt(8) == 0) {
            level().addParticle(ParticleTypes.DRIPPING_LAVA,
                getRandomX(0.6), getY(0.4 + random.nextDouble() * 0.4), getRandomZ(0.6),
                0, 0, 0);
        }

        // The client only advances the animation clock; all state changes and cooldowns are
        // server-side.
        if (level().isClientSide()) {
            clock.tick(state());
            return;
        }
        byte s = state();
        // Example: a POUNCE started at tick 200 returns to STALK at tick 222.
        if (s != STALK && stateTime(0) >= LEN[s]) start(STALK);
        if (rushCd > 0) rushCd--;
        if (pounceCd > 0) pounceCd--;
        if (slashCd > 0) slashCd--;
        if (twitchCd > 0) twitchCd--;
    }

    /** Frenzy multiplier near Thalaghor: faster movement, shorter cooldowns. Refreshed once a second. */
    private float frenzy() {
        // Recomputes every 20 ticks, or on the first call. The first Thalaghor within the inflated
        // box decides the value: 1.35 if it is below half health or enraged, 1.15 otherwise, and
        // 1.0 if none is found.
        if (tickCount % 20 == 0 || frenzyCache < 0) {
            float m = 1.0F;
            List<Thalaghor> boss = level().getEntitiesOfClass(Thalaghor.class,
                getBoundingBox().inflate(24.0));
            if (!boss.isEmpty()) {
                Thalaghor p = boss.get(0);
                m = (p.getHealth() < p.getMaxHealth() * 0.5f || p.poise().enraged()) ? 1.35f : 1.15f;
            }
            frenzyCache = m;
        }
        return frenzyCache;
    }

    @Override
    public boolean isImmobile() {
        // mutants stand inert until they have fully risen
        return isRising() || super.isImmobile();
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // invulnerable while rising
        if (isRising() && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;
        // allies can't hurt it
        if (source.getEntity() instanceof Thalaghor) return false;
        // Thalaghor is matched as the responsible entity, but Priest only as the direct one.
        if (source.getDirectEntity() instanceof Priest) return false;
        boolean dmg = super.hurtServer(level, source, amount);
        byte s = state();
        // A landed hit of at least 6 while stalking or rushing has a 45% chance to flinch, which
        // also cuts a rush short.
        if (dmg && isAlive() && amount >= 6 && (s == STALK || s == RUSH) && random.nextFloat() < 0.45f) {
            start(FLINCH);
            getNavigation().stop();
        }
        return dmg;
    }

    @Override
    public boolean doHurtTarget(ServerLevel level, Entity target) {
        boolean hit = super.doHurtTarget(level, target);
        // landed hits cause bleeding for 5s
        if (hit && target instanceof LivingEntity le) {
            // 100 ticks is the 5 seconds, at amplifier 0, credited to this mutant.
            le.addEffect(new MobEffectInstance(AosoEffects.BLEEDING, 100, 0), this);
        }
        return hit;
    }

    @Override
    public boolean isAlliedTo(Entity other) {
        // The strike filters in Hunt use this, so arcs and pounces pass over Thalaghor, Priests
        // and other mutants.
        return other instanceof Thalaghor || other instanceof BloodMutant
                || other instanceof Priest || super.isAlliedTo(other);
    }

    /** When 2+ mutants hunt one prey, they spread out to its flanks. */
    private void takeSide(LivingEntity prey) {
        // Only living mutants targeting this prey within 14 blocks of its box count. If this
        // mutant is not among them, idx is -1, giving ring 0 and no flank.
        List<BloodMutant> pack = level().getEntitiesOfClass(BloodMutant.class,
            prey.getBoundingBox().inflate(14),
            m -> m.isAlive() && m.getTarget() == prey);
        if (pack.size() < 2) { flank = 0; return; }
        // Sorting by id gives each pack member the same order from every mutant's view, so sides
        // stay stable. Indices 0 through 4 give flank 0, +0.95, -0.95, +1.9 and -1.9 radians, and
        // the ring cap holds the largest at ±2.85.
        pack.sort(Comparator.comparingInt(Entity::getId));
        int idx = pack.indexOf(this);
        int ring = (idx + 1) / 2;          // rings 0,1,1,2,2
        int dir = (idx % 2 == 1) ? 1 : -1; // one team each side
        flank = dir * Math.min(ring, 3) * 0.95f;
    }

    /** Hunt controller: approach, gap-close, swarm, opportunistic attacks. */
    private final class Hunt extends Goal {
        /**
         * repath counts ticks to the next path request; sideAt is the tick at which takeSide runs
         * next.
         */
        private int repath, sideAt;
        Hunt() { this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK)); }

        @Override
        public boolean canUse() {
            LivingEntity t = BloodMutant.this.getTarget();
            // Rising mutants never hunt. canContinueToUse repeats this check, so the goal ends
            // when the target dies or is cleared.
            return t != null && t.isAlive() && !BloodMutant.this.isRising();
        }

        @Override
        public boolean canContinueToUse() { return canUse(); }

        @Override
        public void stop() { BloodMutant.this.getNavigation().stop(); }

        @Override
        public boolean requiresUpdateEveryTick() { return true; }

        @Override
        public void tick() {
            BloodMutant m = BloodMutant.this;
            LivingEntity prey = m.getTarget();
            if (prey == null || !(m.level() instanceof ServerLevel level)) return;
            m.getLookControl().setLookAt(prey, 30.0F, 30.0F);
            byte st = m.state();
            // Rounded elapsed ticks; the exact-tick checks below rely on the goal running every
            // tick.
            int t = Math.round(m.stateTime(0));
            double d = m.distanceTo(prey);
            float host = m.frenzy();

            switch (st) {
                case SCREECH -> {
                    m.getNavigation().stop();
                    // RUSH starts at tick 11, one tick before aiStep would expire SCREECH at 12.
                    if (t == LEN[SCREECH] - 1) {
                        m.start(RUSH);
                        m.getNavigation().moveTo(prey, 1.75 * host);
                    }
                }
                case RUSH -> {
                    // Repaths every 5 ticks at 1.75 × frenzy. The rush breaks into a slash once
                    // within 2.6 blocks with the slash ready; otherwise it expires after 44 ticks.
                    if (t % 5 == 0) m.getNavigation().moveTo(prey, 1.75 * host);
                    if (d < 2.6 && m.slashCd <= 0) slash(m);
                }
                case SLASH -> {
                    m.getNavigation().stop();
                    if (t < SLASH_HIT) m.faceTo(prey);
                    if (t == SLASH_HIT) {
                        m.playSound(AosoSounds.BLOOD_MUTANT_SLASH.get(), 1.0F, 0.9F + m.random.nextFloat() * 0.2F);
                        // Damages each non-allied entity that Strikes.arc returns, once, at the
                        // hit tick.
                        for (LivingEntity v : Strikes.arc(level, m, m.position(), m.getYRot(),
                                2.9, 60.0, -0.3, 2.4, e -> !m.isAlliedTo(e) && e != m)) {
                            Dmg.attack(m, v);
                        }
                    }
                }
                case POUNCE -> {
                    if (t < POUNCE_JUMP) { m.getNavigation().stop(); m.faceTo(prey); }
                    if (t == POUNCE_JUMP) {
                        // Horizontal aim at the prey, at 0.24 speed per block capped at 1.25: 5
                        // blocks gives 1.2, and 6 gives 1.25. The 0.1 floor on hv keeps the
                        // division finite when the two stand on the same spot.
                        Vec3 v = prey.position().subtract(m.position()).multiply(1, 0, 1);
                        double hv = Math.max(0.1, v.length());
                        double spd = Math.min(1.25, 0.24 * hv);
                        Vec3 mv = v.scale(spd / hv);
                        m.setDeltaMovement(mv.x, 0.42, mv.z);
                        // Pushes the new velocity to clients straight away.
                        m.syncVelocity = true;
                        m.pinned = false;
                        m.playSound(AosoSounds.BLOOD_MUTANT_POUNCE.get(), 1.1F, 0.9F + m.random.nextFloat() * 0.2F);
                    }
                    // Sweeps a 0.55-radius capsule along this tick's motion. The first damaging
                    // contact slows, knocks back and pins the prey, then cuts the leap to a fifth
                    // of its speed.
                    if (t > POUNCE_JUMP && t < LEN[POUNCE] && !m.pinned) {
                        for (LivingEntity v : Strikes.capsule(level, m, m.position(),
                                m.position().add(m.getDeltaMovement()), 0.55,
                                e -> !m.isAlliedTo(e) && e != m)) {
                            if (Dmg.attack(m, v)) {
                                v.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 30, 3), m);
                                Strikes.knock(v, m.position(), 0.25, 0.05);
                                m.pinned = true;
                                // slow down after landing on the prey
                                m.setDeltaMovement(m.getDeltaMovement().scale(0.2));
                            }
                        }
                    }
                }
                case FLINCH, TWITCH -> { m.getNavigation().stop(); }
                default -> {
                    // Flank sides are refreshed every 20 ticks.
                    if (m.tickCount >= sideAt) { sideAt = m.tickCount + 20; m.takeSide(prey); }
                    boolean see = m.hasLineOfSight(prey);
                    // Checks run in priority order: slash, pounce, rush, twitch, then repath.
                    // Between 5 and 7 blocks a ready pounce wins over a rush.
                    if (d < 2.4 && m.slashCd <= 0) {
                        slash(m);
                    } else if (see && d > 3.6 && d < 7.0 && m.pounceCd <= 0 && m.onGround()) {
                        // The roll runs 70 to 109 ticks, divided by frenzy; a roll of 70 at 1.35
                        // gives 52.
                        m.pounceCd = Math.round((70 + m.random.nextInt(40)) / host);
                        m.start(POUNCE);
                        m.getNavigation().stop();
                    } else if (see && d > 5 && d < 16 && m.rushCd <= 0) {
                        m.rushCd = Math.round((140 + m.random.nextInt(80)) / host);
                        m.start(SCREECH);
                        m.playSound(AosoSounds.BLOOD_MUTANT_SCREECH.get(), 1.6F, 0.9F + m.random.nextFloat() * 0.2F);
                        m.getNavigation().stop();
                    } else if (m.twitchCd <= 0 && d > 4 && m.random.nextInt(30) == 0) {
                        // occasionally twitch in place
                        m.twitchCd = 50 + m.random.nextInt(70);
                        m.start(TWITCH);
                        m.playSound(AosoSounds.BLOOD_MUTANT_TWITCH.get(), 0.8F, 0.8F + m.random.nextFloat() * 0.4F);
                        m.getNavigation().stop();
                    } else if (--repath <= 0) {
                        repath = 6;
                        // when flanking and not yet close, path to a point beside the prey
                        Vec3 goal = prey.position();
                        // The point lies along the prey-to-mutant direction rotated by flank
                        // radians, min(3, 0.6 d) from the prey: 10 blocks away gives 3, and 4
                        // gives 2.4. Unit x stands in when the two overlap.
                        if (m.flank != 0 && d > 3.0) {
                            Vec3 toPrey = m.position().subtract(prey.position()).multiply(1, 0, 1);
                            if (toPrey.lengthSqr() < 1.0e-4) toPrey = new Vec3(1, 0, 0);
                            Vec3 side = toPrey.normalize().yRot(m.flank).scale(Math.min(3.0, d * 0.6));
                            goal = prey.position().add(side);
                        }
                        // Runs faster beyond 8 blocks, both speeds scaled by frenzy.
                        m.getNavigation().moveTo(goal.x, goal.y, goal.z,
                                (d > 8 ? 1.25 : 1.1) * host);
                    }
                }
            }
        }

        private void slash(BloodMutant m) {
            // 22 ticks at no frenzy, 19 at 1.15, 16 at 1.35.
            m.slashCd = Math.round(22f / m.frenzy());
            m.start(SLASH);
            m.getNavigation().stop();
        }
    }

    private void faceTo(Entity e) {
        double dx = e.getX() - getX(), dz = e.getZ() - getZ();
        // Skipped when the two are nearly on the same spot, where the angle has no meaning.
        if (dx * dx + dz * dz < 1.0e-4) return;
        // Subtracting 90 degrees turns the atan2 angle into Minecraft yaw. Body and head are set
        // too, so the turn shows at once.
        float yaw = (float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90.0f;
        this.setYRot(yaw);
        this.yBodyRot = yaw;
        this.yHeadRot = yaw;
    }

    @Override
    public void die(DamageSource cause) {
        super.die(cause);
        if (level() instanceof ServerLevel level) {
            level.sendParticles(Thalaghor.BLOOD,
                getX(), getY(0.5), getZ(), 30, 0.3, 0.6, 0.3, 0.0);
        }
    }

    @Override protected SoundEvent getAmbientSound() { return AosoSounds.BLOOD_MUTANT_AMBIENT.get(); }
    @Override protected SoundEvent getHurtSound(DamageSource source) { return AosoSounds.BLOOD_MUTANT_HURT.get(); }
    @Override protected SoundEvent getDeathSound() { return AosoSounds.BLOOD_MUTANT_DEATH.get(); }
    @Override protected void playStepSound(BlockPos pos, BlockState state) {
        this.playSound(SoundEvents.ZOMBIE_STEP, 0.15F, 0.7F);
    }

    @Override
    public void addAdditionalSaveData(ValueOutput output) {
        CompoundTag tag = new CompoundTag();
        super.addAdditionalSaveData(output);
        // Only the rise count is written, so a mutant saved mid-emergence resumes it on load.
        tag.putInt("Rise", entityData.get(DATA_RISE));
        Nbt.write(output, tag);
    }

    @Override
    public void readAdditionalSaveData(ValueInput input) {
        CompoundTag tag = Nbt.read(input);
        super.readAdditionalSaveData(input);
        // A missing key reads as 0, meaning already risen.
        entityData.set(DATA_RISE, tag.getIntOr("Rise", 0));
    }
}
