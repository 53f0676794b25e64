package com.torrolor.saga.entity;

import com.torrolor.saga.compat.Nbt;
import com.torrolor.saga.registry.AosoEntities;
import com.torrolor.saga.registry.AosoSounds;
import com.torrolor.saga.registry.AosoWorld;
import com.torrolor.saga.world.WhisperSectorLayout;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.animal.FlyingAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * A raven of the Whisper Sector. It perches on leaves and logs, caws, hops about, and takes off when a
 * player comes close, when hurt, or on its own after a while; in the air it circles a centre point
 * (biased toward the water) and eventually lands on a new perch.
 *
 * <p>It also reacts to whisperers: one that comes close makes the raven fly off and disappear. A silent
 * whisperer is noticed from farther away and also keeps nearby ravens from cawing.
 *
 * <p>All behaviour runs on the server; the client only animates from the synced flying flag and the
 * caw/hop/take-off entity events. Flocks are spawned around players by {@link #onLevelTick}.
 */
public class Raven extends PathfinderMob implements FlyingAnimal {
    private static final EntityDataAccessor<Boolean> FLYING =
            SynchedEntityData.defineId(Raven.class, EntityDataSerializers.BOOLEAN);

    /** Entity events broadcast to clients for the caw, hop and take-off animations. */
    public static final byte EVENT_CAW = 60;
    public static final byte EVENT_HOP = 61;
    public static final byte EVENT_TAKEOFF = 62;

    // --- modes -------------------------------------------------------------------------------------
    private static final int PERCH = 0;   // standing on the ground or a perch
    private static final int CIRCLE = 1;  // orbiting the centre point
    private static final int LAND = 2;    // flying down onto the perch
    private static final int VANISH = 3;  // flying off, then discarded

    /**
     * The switch treats any value other than PERCH, CIRCLE or LAND as VANISH.
     */
    private int mode = PERCH;
    private int modeTime;

    // circle / vanish steering
    private int circleFor;
    private int vanishFor;
    private Vec3 center = Vec3.ZERO;      // orbit centre (or fly-to point when vanishing)
    private double orbitR = 9.0;
    private double orbitDir = 1.0;        // ±1: orbit direction
    private double alt = 80.0;            // orbit altitude
    private double speed;                 // server's smoothed flight speed (blocks/tick)
    private float headingYaw;             // server's commanded heading
    private float climb;                  // server's commanded pitch, degrees (+ = nose up)

    // perch
    @Nullable
    private BlockPos perch;
    private boolean silenced;             // near a silent whisperer (no ambient caws)

    // --- client animation (polled from synced data + transient events) -------------------------------
    private float flight, flightO;        // 0 = standing/perched … 1 = airborne
    private float flapPhase, flapPhaseO;  // accumulated wing-flap phase (radians)
    private float flapAmp, flapAmpO;      // 0 = wings folded … 1 = full flap
    private float bank, bankO;            // roll in turns (rad)
    private float pitch, pitchO;          // nose up/down in flight (rad)
    private int cawTicks, hopTicks;       // visual cues running out
    private int burst;                    // a few hard wing-snaps of a take-off, then a glide
    private int tiltTimer;
    private float tilt, tiltO, tiltTarget; // side-to-side head scan while perched

    public Raven(EntityType<? extends Raven> type, Level level) {
        super(type, level);
        this.xpReward = 1;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 3.0)
                .add(Attributes.MOVEMENT_SPEED, 0.2)
                .add(Attributes.FLYING_SPEED, 0.4)
                .add(Attributes.FOLLOW_RANGE, 24.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(FLYING, false);
    }

    @Override
    protected void registerGoals() {
        // All movement is the server's state machine; goals only add ambient head behaviour.
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(1, new LookAtPlayerGoal(this, Player.class, 24.0F, 0.9F));
        this.goalSelector.addGoal(2, new RandomLookAroundGoal(this));
    }

    // --- flight & movement --------------------------------------------------------------------------

    public boolean isFlying() {
        return this.entityData.get(FLYING);
    }

    /**
     * The synced flag and no-gravity always change together here.
     */
    private void setFlying(boolean flying) {
        this.entityData.set(FLYING, flying);
        this.setNoGravity(flying);
    }

    @Override
    public int getMaxHeadYRot() {
        return this.isFlying() ? 4 : 110; // stiff in the air, head-twisties on the ground
    }

    @Override
    public boolean causeFallDamage(double fallDistance, float multiplier, DamageSource source) {
        // Never takes fall damage.
        return false;
    }

    @Override
    protected void checkFallDamage(double y, boolean onGround, BlockState state, BlockPos pos) {
        // No-op.
    }

    @Override
    public boolean removeWhenFarAway(double distSq) {
        return true;
    }

    @Override
    public boolean isPushable() {
        // Not pushable while flying.
        return !this.isFlying();
    }

    // --- sound --------------------------------------------------------------------------------------

    @Override
    @Nullable
    protected SoundEvent getAmbientSound() {
        // No caws while a silent whisperer is near.
        return this.silenced ? null : AosoSounds.RAVEN_CAW.get();
    }

    @Override
    public int getAmbientSoundInterval() {
        return 260; // about once every 13 seconds, plus the usual jitter: sparse
    }

    @Override
    public void playAmbientSound() {
        if (this.silenced) return;
        super.playAmbientSound();
        this.level().broadcastEntityEvent(this, EVENT_CAW); // caw animation on clients
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return AosoSounds.RAVEN_HURT.get();
    }

    @Override
    protected SoundEvent getDeathSound() {
        return AosoSounds.RAVEN_DEATH.get();
    }

    @Override
    protected float getSoundVolume() {
        return 0.8F;
    }

    @Override
    public float getVoicePitch() {
        // Slight random variation on each call.
        return 1.0F + (this.random.nextFloat() - 0.5F) * 0.12F;
    }

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        // No footstep sounds.
    }

    // --- server AI ----------------------------------------------------------------------------------

    @Override
    protected void customServerAiStep(ServerLevel level) {
        super.customServerAiStep(level);
        // Counted before the mode step, so a mode entered this tick reads 1 on its next tick.
        this.modeTime++;
        // Whisperers are checked only every 10 ticks to limit entity searches.
        if (this.tickCount % 10 == 0) this.senseWhisperers();
        switch (this.mode) {
            case PERCH -> this.perchTick();
            case CIRCLE -> this.circleTick();
            case LAND -> this.landTick();
            default -> this.vanishTick();
        }
    }

    /** Vanishes when a whisperer comes within 12 blocks, or 24 for a silent one; silent ones within 40 mute it. */
    private void senseWhisperers() {
        // The flag is cleared on every check and is never set while vanishing.
        this.silenced = false;
        if (this.mode == VANISH) return; // already gone
        List<Mob> nearby = this.level().getEntitiesOfClass(Mob.class, this.getBoundingBox().inflate(40.0),
                Raven::isWhisperer);
        for (Mob whisperer : nearby) {
            // The search box is a 40-block inflation, so a silent whisperer anywhere in it mutes
            // the raven even beyond the vanish range.
            double dist = whisperer.distanceTo(this);
            if (whisperer instanceof SilentWhisperer) {
                this.silenced = true;
            }
            double range = whisperer instanceof SilentWhisperer ? 24.0 : 12.0;
            if (dist < range && whisperer.isAlive()) {
                this.vanish(whisperer.position());
                return;
            }
        }
    }

    public static boolean isWhisperer(Entity entity) {
        return entity instanceof RuinWhisperer || entity instanceof ArmoredWhisperer
                || entity instanceof EchoWhisperer || entity instanceof SilentWhisperer;
    }

    // --- perch --------------------------------------------------------------------------------------

    private void perchTick() {
        // Clears the flying state left over from landing paths or a load.
        if (this.isFlying()) this.setFlying(false);
        // Falling off the perch: take off instead.
        if (!this.onGround() && this.getDeltaMovement().y < -0.25) {
            this.takeOff(null);
            return;
        }

        // A nearby player flushes it; sneaking lets the player get closer, and sneaking in creative never
        // flushes it.
        Player nearest = this.level().getNearestPlayer(this, 7.0);
        if (nearest != null && !nearest.isSpectator()
                && !(nearest.isCreative() && nearest.isShiftKeyDown())) {
            // The 7-block search radius covers both wariness ranges.
            double wariness = nearest.isShiftKeyDown() ? 2.5 : 6.0;
            if (nearest.distanceTo(this) < wariness) {
                this.takeOff(nearest.position());
                return;
            }
        }

        // After a while, take off for no reason at all.
        if (this.modeTime > 600 + this.random.nextInt(2000)) {
            if (this.random.nextInt(40) == 0) {
                this.takeOff(null);
                return;
            }
        }
        if (this.onGround() && this.random.nextInt(260) == 0) {
            // Small hop in a random direction.
            float yaw = this.random.nextFloat() * (float) (Math.PI * 2);
            this.setDeltaMovement(Mth.cos(yaw) * 0.08, 0.26, Mth.sin(yaw) * 0.08);
            this.level().broadcastEntityEvent(this, EVENT_HOP);
        }
    }

    // --- take off -----------------------------------------------------------------------------------

    private void takeOff(@Nullable Vec3 threat) {
        this.mode = CIRCLE;
        this.modeTime = 0;
        // Circling lasts 260..779 ticks before the first perch search.
        this.circleFor = 260 + this.random.nextInt(520);
        this.perch = null;
        this.setFlying(true);
        Vec3 pos = this.position();

        // Away from the threat, or in a random direction if there is none.
        Vec3 away;
        if (threat == null) {
            away = Vec3.directionFromRotation(0.0F, this.random.nextFloat() * 360.0F);
        } else {
            away = new Vec3(pos.x - threat.x, 0.0, pos.z - threat.z).normalize();
        }
        // A threat directly at or above the raven leaves no horizontal direction, so +x is used
        // instead.
        if (away.lengthSqr() < 1.0E-4) away = new Vec3(1.0, 0.0, 0.0);
        // The yaw follows the game's convention, where heading yaw moves along (-sin yaw, cos
        // yaw), hence the 90-degree offset from atan2. For example, away = (0, 0, 1) gives
        // atan2(1, 0) = 90°, so yaw 0, and fly() then moves toward +z.
        this.headingYaw = (float) (Mth.atan2(away.z, away.x) * Mth.RAD_TO_DEG) - 90.0F;
        this.climb = 38.0F;
        this.speed = 0.2;
        this.setDeltaMovement(away.x * 0.18, 0.36, away.z * 0.18);

        // Orbit a point ahead, pulled toward the water.
        this.center = this.towardWater(pos.add(away.scale(threat == null ? 10.0 : 18.0)));
        this.orbitR = 8.0 + this.random.nextDouble() * 8.0;
        this.orbitDir = this.random.nextBoolean() ? 1.0 : -1.0;
        // The orbit altitude is 12..20 blocks above the ground at the centre.
        this.alt = this.groundAt(this.center) + 12.0 + this.random.nextDouble() * 8.0;

        this.playSound(AosoSounds.RAVEN_FLAP.get(), 0.7F, 0.95F + this.random.nextFloat() * 0.15F);
        this.level().broadcastEntityEvent(this, EVENT_TAKEOFF);
    }

    private Vec3 towardWater(Vec3 point) {
        if (this.level() instanceof ServerLevel level && level.dimension() == AosoWorld.WHISPER_SECTOR) {
            var coast = WhisperSectorLayout.DOMAINS[1];
            // The dock keeps the point's own y, so only the horizontal position is pulled.
            Vec3 dock = new Vec3(coast.x() + 0.5, point.y, coast.z() + 0.5);
            double dist = dock.distanceTo(point);
            // Points within 12 blocks or beyond 1600 blocks are left unchanged.
            if (dist < 1600.0 && dist > 12.0) {
                // Shift the point part of the way toward the domain, stopping short of it.
                Vec3 toward = dock.subtract(point).normalize();
                // The shift is capped at dist - 8, so the point stops at least 8 blocks short of
                // the dock. For example, at dist 20 the bias is min(12, 22..40) = 12, which leaves
                // the point 8 blocks away.
                double bias = Math.min(dist - 8.0, 22.0 + this.random.nextDouble() * 18.0);
                return point.add(toward.scale(bias));
            }
        }
        return point;
    }

    private double groundAt(Vec3 point) {
        return this.level().getHeight(Heightmap.Types.MOTION_BLOCKING, Mth.floor(point.x), Mth.floor(point.z));
    }

    // --- circle -------------------------------------------------------------------------------------

    private void circleTick() {
        Vec3 pos = this.position();
        Vec3 out = new Vec3(pos.x - this.center.x, 0.0, pos.z - this.center.z);
        double dist = out.length();
        // Within half a block of the centre the radial direction is taken from the heading, to
        // avoid dividing by a near-zero distance.
        Vec3 radial = dist < 0.5 ? Vec3.directionFromRotation(0.0F, this.headingYaw) : out.scale(1.0 / dist);
        // Tangent = radial rotated 90° in the flight direction, nudged inward/outward to hold the ring.
        Vec3 tangent = this.orbitDir > 0.0 ? new Vec3(-radial.z, 0.0, radial.x) : new Vec3(radial.z, 0.0, -radial.x);
        // The inward pull grows with the distance from the ring and is capped at ±1.2. For
        // example, with orbitR 10 and dist 15 it is 0.6, which bends the tangent toward the
        // centre; when inside the ring it bends outward.
        tangent = tangent.subtract(radial.scale(Mth.clamp((dist - this.orbitR) * 0.12, -1.2, 1.2))).normalize();

        // Never fly into the canopies or a wall: aim well above whatever lies ahead.
        double floorY = this.groundAt(pos);
        floorY = Math.max(floorY, this.groundAt(pos.add(tangent.scale(6.0))));
        floorY = Math.max(floorY, this.groundAt(pos.add(tangent.scale(12.0))));
        // The sine bob of ±1.8 blocks is phased by entity id, so members of a flock don't rise and
        // fall in step. The target is never less than 5 blocks above the highest of the three
        // ground samples.
        double targetY = Math.max(this.alt + Math.sin(this.tickCount * 0.018 + this.getId()) * 1.8,
                floorY + 5.0);
        // This runs every tick while blocked, and the raised altitude is kept afterwards.
        if (this.horizontalCollision) this.alt += 2.0; // blocked: climb higher

        this.fly(new Vec3(pos.x + tangent.x * 10.0, targetY, pos.z + tangent.z * 10.0), 0.30, 5.0F);

        // Occasionally move the centre, pulled toward the water.
        if (this.modeTime % 220 == 219 && this.random.nextInt(3) == 0) {
            this.center = this.towardWater(this.center.add((this.random.nextDouble() - 0.5) * 30.0, 0.0,
                    (this.random.nextDouble() - 0.5) * 30.0));
            // The new altitude drifts by up to ±2 but never drops below 11 blocks above the ground
            // at the new centre.
            this.alt = Math.max(this.groundAt(this.center) + 11.0, this.alt + (this.random.nextDouble() - 0.5) * 4.0);
        }

        if (this.modeTime > this.circleFor) {
            BlockPos perch = this.findPerch();
            if (perch != null) {
                this.perch = perch;
                this.mode = LAND;
                this.modeTime = 0;
            } else {
                // Since modeTime keeps counting, a failed search is retried every 100 ticks until
                // the 2400-tick limit.
                this.circleFor += 100; // no perch found: keep flying a while
                if (this.modeTime > 2400) this.discard(); // two minutes without a perch: give up quietly
            }
        }
    }

    /** The air block above a random leaves or log top near the centre with two blocks of air, or null. */
    @Nullable
    private BlockPos findPerch() {
        RandomSource random = this.random;
        for (int i = 0; i < 24; i++) {
            // Samples fall within orbitR + 10 of the centre on each axis. For example, orbitR 12
            // gives ±22 blocks.
            int x = Mth.floor(this.center.x + (random.nextDouble() - 0.5) * 2.0 * (this.orbitR + 10.0));
            int z = Mth.floor(this.center.z + (random.nextDouble() - 0.5) * 2.0 * (this.orbitR + 10.0));
            int surface = this.level().getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
            // The MOTION_BLOCKING height is the first y above the top blocking block, so one below
            // it is that top block.
            BlockPos branch = new BlockPos(x, surface - 1, z);
            BlockState state = this.level().getBlockState(branch);
            if (!(state.is(BlockTags.LEAVES) || state.is(BlockTags.LOGS))) continue;
            if (this.level().getBlockState(branch.above()).isAir()
                    && this.level().getBlockState(branch.above(2)).isAir()) {
                return branch.above();
            }
        }
        return null;
    }

    // --- land ---------------------------------------------------------------------------------------

    private void landTick() {
        // After a reset, circling lasts the existing circleFor again before the next landing
        // attempt.
        if (this.perch == null || !this.level().getBlockState(this.perch).isAir()) {
            this.mode = CIRCLE; // perch gone or blocked
            this.modeTime = 0;
            return;
        }
        Vec3 target = Vec3.atBottomCenterOf(this.perch);
        Vec3 toPerch = target.subtract(this.position());
        double horizontal = Math.sqrt(toPerch.x * toPerch.x + toPerch.z * toPerch.z);
        double dist = toPerch.length();

        // The approach point sits 1 + 0.3 × horizontal blocks above the perch, capped at 5. For
        // example, at 10 blocks out it is 4 blocks up, and from about 13.3 blocks out it is 5.
        if (horizontal > 5.0) {
            // Approach from above.
            this.fly(target.add(0.0, Math.min(5.0, 1.0 + horizontal * 0.3), 0.0), 0.26, 6.0F);
        } else {
            // Settle onto it.
            double step = Mth.clamp(dist * 0.09, 0.05, 0.2);
            Vec3 wanted = dist < 0.001 ? Vec3.ZERO : toPerch.scale(step / dist);
            // Blending 30% toward the wanted velocity each tick avoids a sudden stop when
            // switching from fly().
            Vec3 next = this.getDeltaMovement().lerp(wanted, 0.3);
            if (this.horizontalCollision) next = next.add(0.0, 0.12, 0.0);
            this.setDeltaMovement(next);
            // Speed is kept in step so that fly() resumes smoothly if landing is abandoned.
            this.speed = next.length();
            if (next.horizontalDistanceSqr() > 1.0E-4) {
                float desiredYaw = (float) (Mth.atan2(next.z, next.x) * Mth.RAD_TO_DEG) - 90.0F;
                this.headingYaw = Mth.approachDegrees(this.headingYaw, desiredYaw, 12.0F);
                this.face(this.headingYaw);
            }
        }
        // The raven snaps onto the perch within 0.4 blocks, or within 1.2 blocks once it touches
        // ground.
        if (dist < 0.4 || (dist < 1.2 && this.onGround())) {
            this.setPos(target.x, target.y, target.z);
            this.setDeltaMovement(Vec3.ZERO);
            this.setFlying(false);
            this.mode = PERCH;
            this.modeTime = 0;
            this.playSound(AosoSounds.RAVEN_FLAP.get(), 0.35F, 1.25F);
        } else if (this.modeTime > 500) {
            this.mode = CIRCLE; // wouldn't settle: fly another loop and try again
            this.modeTime = 0;
        }
    }

    // --- vanish (a whisperer is near) ----------------------------------------------------------------

    /** Flies off away from {@code threat}, heading 60 blocks out and 30 up, then disappears. */
    public void vanish(Vec3 threat) {
        // Repeated calls are ignored, so the fly-to point is fixed once at the start of the
        // vanish.
        if (this.mode == VANISH) return;
        this.mode = VANISH;
        this.vanishFor = 60 + this.random.nextInt(30); // ~3-4.5 s, then gone
        this.modeTime = 0;
        // A perched raven has stale steering values, so the heading, climb and speed are seeded
        // here before fly() takes over.
        if (!this.isFlying()) {
            // Flushed from the perch: start with a take-off heading and climb.
            Vec3 takeoff = new Vec3(this.getX() - threat.x, 0.0, this.getZ() - threat.z);
            if (takeoff.lengthSqr() < 1.0E-4) takeoff = new Vec3(1.0, 0.0, 0.0);
            takeoff = takeoff.normalize();
            this.headingYaw = (float) (Mth.atan2(takeoff.z, takeoff.x) * Mth.RAD_TO_DEG) - 90.0F;
            this.climb = 35.0F;
            this.speed = 0.25;
        }
        this.setFlying(true);
        // Head away from the threat and upward.
        Vec3 away = new Vec3(this.getX() - threat.x, 0.0, this.getZ() - threat.z);
        if (away.lengthSqr() < 1.0E-4) away = new Vec3(1.0, 0.0, 0.0);
        away = away.normalize();
        this.center = this.position().add(away.scale(60.0)).add(0.0, 30.0, 0.0);
    }

    private void vanishTick() {
        this.fly(this.center, 0.5, 8.0F);
        if (this.modeTime > this.vanishFor) this.discard();
    }

    // --- flight shaping -----------------------------------------------------------------------------

    /**
     * Steer toward {@code target} with capped turn rates, capped climb/dive rates, a pitch schedule (climbing
     * slows the bird, diving speeds it up) and slew-limited acceleration — then fly the motion directly.
     */
    private void fly(Vec3 target, double cruiseSpeed, float turnRateDeg) {
        Vec3 delta = target.subtract(this.position());
        double horizontal = Math.sqrt(delta.x * delta.x + delta.z * delta.z);
        if (horizontal > 0.05) {
            float desiredYaw = (float) (Mth.atan2(delta.z, delta.x) * Mth.RAD_TO_DEG) - 90.0F;
            this.headingYaw = Mth.approachDegrees(this.headingYaw, desiredYaw, turnRateDeg);
        }
        float desiredClimb = (float) Mth.clamp(
                Mth.atan2(delta.y, Math.max(horizontal, 1.5)) * Mth.RAD_TO_DEG, -32.0, 40.0);
        this.climb = Mth.approach(this.climb, desiredClimb, 3.0F);

        // Cruise-speed schedule off the commanded pitch: climbing loses speed, diving gains it.
        double target0 = cruiseSpeed * (1.0 - 0.25 * Math.max(0.0F, this.climb) / 40.0
                + 0.20 * Math.max(0.0F, -this.climb) / 32.0);
        // Speed changes by at most +0.012 or -0.015 per tick, so braking is quicker than
        // accelerating.
        this.speed += Mth.clamp(target0 - this.speed, -0.015, 0.012);

        float yaw = this.headingYaw * Mth.DEG_TO_RAD;
        float pitch = this.climb * Mth.DEG_TO_RAD;
        double horizontalSpeed = Mth.cos(pitch) * this.speed;
        // The velocity is split by pitch so that its total length always equals speed.
        this.setDeltaMovement(-Mth.sin(yaw) * horizontalSpeed, Mth.sin(pitch) * this.speed,
                Mth.cos(yaw) * horizontalSpeed);
        this.face(this.headingYaw);
    }

    /**
     * Body and head are locked to the heading, which overrides the look goals while steering.
     */
    private void face(float yBodyRot) {
        this.setYRot(yBodyRot);
        this.yBodyRot = yBodyRot;
        this.yHeadRot = yBodyRot;
    }

    // --- hurt ---------------------------------------------------------------------------------------

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        boolean hurt = super.hurtServer(level, source, amount);
        // Only live, non-vanishing ravens react on the server; a vanishing one keeps its course
        // away from the whisperer.
        if (hurt && !this.level().isClientSide() && this.isAlive() && this.mode != VANISH) {
            Entity attacker = source.getEntity();
            // Without an attacker, a small random offset stands in as the threat, so the raven
            // flees in a random direction.
            this.takeOff(attacker != null ? attacker.position() : this.position().add(
                    this.random.nextGaussian(), 0.0, this.random.nextGaussian()));
        }
        return hurt;
    }

    @Override
    public void die(DamageSource source) {
        super.die(source);
        // Gravity is restored so the body drops even though the flying flag stays set.
        this.setNoGravity(false);
    }

    // --- travel -------------------------------------------------------------------------------------

    @Override
    public void travel(Vec3 movement) {
        // While flying, the set velocity is applied unchanged, with no gravity or air drag from
        // the normal travel. This is what lets fly() and the landing code fully control the
        // motion. A dead raven falls back to normal travel.
        if (this.isFlying() && this.isAlive()) {
            this.move(MoverType.SELF, this.getDeltaMovement());
            this.calculateEntityAnimation(false);
            return;
        }
        super.travel(movement);
    }

    // --- client wing animation ----------------------------------------------------------------------
    // Each client steps this state off the synced flying flag, the entity's own movement and the
    // caw/hop/take-off events; no extra data is synced for it.

    @Override
    public void tick() {
        super.tick();
        if (this.level().isClientSide()) this.clientAnim();
    }

    private void clientAnim() {
        this.flightO = this.flight;
        this.flapPhaseO = this.flapPhase;
        this.flapAmpO = this.flapAmp;
        this.bankO = this.bank;
        this.pitchO = this.pitch;
        this.tiltO = this.tilt;

        boolean airborne = this.isFlying() && this.isAlive();
        this.flight = Mth.approach(this.flight, airborne ? 1.0F : 0.0F, airborne ? 0.25F : 0.15F);

        double velX = this.getX() - this.xo;
        double velY = this.getY() - this.yo;
        double velZ = this.getZ() - this.zo;
        double horizontal = Math.sqrt(velX * velX + velZ * velZ);

        float wantFlap;
        float wantSpeed;
        if (!airborne) {
            wantFlap = this.hopTicks > 0 ? 0.45F : 0.0F;
            wantSpeed = 1.2F;
        } else {
            // Flapping counts as rising faster than 0.02 or moving slower than 0.14 horizontally.
            // Velocity is taken from the position change since the last tick.
            boolean flapping = velY > 0.02 || horizontal < 0.14;
            if (this.burst > 0) {
                this.burst--; // take-off snap: hold full flap a few ticks
            } else if (this.random.nextInt(60) == 0) {
                // The occasional stroke during a glide has a 1-in-60 chance per tick and lasts
                // 8..13 ticks.
                this.burst = 8 + this.random.nextInt(6); // occasional stroke during a glide
            }
            wantFlap = flapping || this.burst > 0 ? 1.0F : (velY < -0.04 ? 0.04F : 0.10F);
            wantSpeed = flapping ? 1.10F : 0.95F;
        }
        if (this.cawTicks > 0) this.cawTicks--;
        if (this.hopTicks > 0) this.hopTicks--;
        this.flapAmp = Mth.approach(this.flapAmp, wantFlap, 0.12F);
        // The phase still advances with the wings folded. For example, standing gives 1.2 × 0.4 =
        // 0.48 rad per tick, and full flap gives 1.10.
        this.flapPhase += wantSpeed * (0.4F + 0.6F * this.flapAmp);

        // Roll into turns, pitch off the vertical speed; brief side-to-side head scans.
        float turn = Mth.wrapDegrees(this.getYRot() - this.yRotO);
        // Bank is scaled by flight, so it is zero on the ground. For example, a turn of 2° per
        // tick gives -0.4 rad, and turns of 4° or more reach the 0.8 limit.
        float wantBank = Mth.clamp(-turn * 0.2F, -0.8F, 0.8F);
        this.bank += (wantBank * this.flight - this.bank) * 0.12F;
        // Pitch is positive when descending and is limited to ±0.5 rad.
        float wantPitch = horizontal > 0.001 ? (float) Math.atan2(-velY, horizontal) : 0.0F;
        this.pitch += (Mth.clamp(wantPitch, -0.5F, 0.5F) * this.flight - this.pitch) * 0.12F;

        if (--this.tiltTimer <= 0) {
            this.tiltTimer = 20 + this.random.nextInt(60);
            // One in three scans returns to centre; the others pick a tilt within ±0.45.
            this.tiltTarget = this.random.nextInt(3) == 0 ? 0.0F : (this.random.nextFloat() - 0.5F) * 0.9F;
        }
        this.tilt += (this.tiltTarget - this.tilt) * 0.3F;
    }

    @Override
    public void handleEntityEvent(byte id) {
        switch (id) {
            case EVENT_CAW -> this.cawTicks = 10;
            case EVENT_HOP -> this.hopTicks = 8;
            case EVENT_TAKEOFF -> this.burst = 24;
            default -> super.handleEntityEvent(id);
        }
    }

    /** 0 = standing or perched … 1 = airborne. */
    public float flight(float partialTick) {
        return Mth.lerp(partialTick, this.flightO, this.flight);
    }

    /** Accumulated wing-flap phase in radians. */
    public float flapPhase(float partialTick) {
        return Mth.lerp(partialTick, this.flapPhaseO, this.flapPhase);
    }

    public float flapAmp(float partialTick) {
        return Mth.lerp(partialTick, this.flapAmpO, this.flapAmp);
    }

    public float bank(float partialTick) {
        return Mth.lerp(partialTick, this.bankO, this.bank);
    }

    public float pitch(float partialTick) {
        return Mth.lerp(partialTick, this.pitchO, this.pitch);
    }

    public float tilt(float partialTick) {
        return Mth.lerp(partialTick, this.tiltO, this.tilt);
    }

    /** 0→1→0 pulse while a caw is showing. */
    public float caw(float partialTick) {
        if (this.cawTicks <= 0) return 0.0F;
        // The pulse spans the 10 ticks set by EVENT_CAW. For example, at cawTicks 5 with
        // partialTick 0, progress is 0.5 and the pulse peaks at 1.
        float progress = (10 - this.cawTicks + partialTick) / 10.0F;
        return Mth.sin(Mth.clamp(progress, 0.0F, 1.0F) * (float) Math.PI);
    }

    // --- persistence --------------------------------------------------------------------------------

    @Override
    public void addAdditionalSaveData(ValueOutput output) {
        CompoundTag tag = new CompoundTag();
        super.addAdditionalSaveData(output);
        // A raven saved mid-vanish is stored as circling, since vanishFor is not saved; on reload
        // it circles again instead of being discarded.
        tag.putInt("Mode", this.mode == VANISH ? CIRCLE : this.mode);
        tag.putDouble("Cx", this.center.x);
        tag.putDouble("Cy", this.center.y);
        tag.putDouble("Cz", this.center.z);
        tag.putDouble("Alt", this.alt);
        Nbt.write(output, tag);
    }

    @Override
    public void readAdditionalSaveData(ValueInput input) {
        CompoundTag tag = Nbt.read(input);
        super.readAdditionalSaveData(input);
        this.mode = tag.getIntOr("Mode", 0);
        this.center = new Vec3(tag.getDoubleOr("Cx", 0.0), tag.getDoubleOr("Cy", 0.0), tag.getDoubleOr("Cz", 0.0));
        // Saves without "Alt" fall back to 12 blocks above the loaded position.
        this.alt = tag.contains("Alt") ? tag.getDoubleOr("Alt", 0.0) : this.getY() + 12.0;
        if (this.mode == LAND) this.mode = CIRCLE; // re-derive the landing: the perch BlockPos isn't saved
        // The FLYING flag is not saved on its own, so it and the no-gravity state are rebuilt from
        // the loaded mode.
        this.setFlying(this.mode != PERCH);
        if (this.mode == CIRCLE) this.circleFor = 200; // fresh enough not to immediately land
        // Flight resumes along the saved facing at a moderate speed, because heading and speed are
        // not saved.
        this.headingYaw = this.getYRot();
        this.speed = 0.2;
    }

    // --- the sector flock ---------------------------------------------------------------------------

    /**
     * Every 50 ticks in the Whisper Sector, each non-spectator player with fewer than 16 ravens around
     * has a one-in-two chance of getting a flock spawned nearby.
     */
    public static void onLevelTick(LevelTickEvent.Post post) {
        if (!(post.getLevel() instanceof ServerLevel level)
                || level.dimension() != AosoWorld.WHISPER_SECTOR
                || level.getGameTime() % 50L != 0L) {
            return;
        }
        for (Player player : level.players()) {
            if (player.isSpectator()) continue;
            AABB around = player.getBoundingBox().inflate(96.0, 72.0, 96.0);
            if (level.getEntitiesOfClass(Raven.class, around).size() >= 16) continue;
            if (level.getRandom().nextInt(2) != 0) continue;
            spawnFlock(level, player);
        }
    }

    private static void spawnFlock(ServerLevel level, Player player) {
        RandomSource random = level.getRandom();
        double angle = random.nextDouble() * (Math.PI * 2.0);
        // Flocks appear 24..64 blocks from the player.
        double distance = 24.0 + random.nextDouble() * 40.0;
        double x = player.getX() + Math.cos(angle) * distance;
        double z = player.getZ() + Math.sin(angle) * distance;
        // Not over the void or the plaza.
        var zone = WhisperSectorLayout.zone(x, z);
        if (zone == WhisperSectorLayout.Zone.VOID
                || zone == WhisperSectorLayout.Zone.PLAZA) {
            return;
        }
        // No flock near a whisperer.
        if (!level.getEntitiesOfClass(Mob.class,
                new AABB(x - 20, level.getMinY(), z - 20, x + 20, level.getMaxY() + 1, z + 20),
                Raven::isWhisperer).isEmpty()) {
            return;
        }

        // A flock has 3..6 ravens, each scattered with a spread (sigma) of 6 blocks.
        int count = 3 + random.nextInt(4);
        for (int i = 0; i < count; i++) {
            int px = Mth.floor(x + random.nextGaussian() * 6.0);
            int pz = Mth.floor(z + random.nextGaussian() * 6.0);
            // Columns in unloaded chunks are skipped, so a flock may come out smaller.
            if (!level.hasChunkAt(new BlockPos(px, 64, pz))) continue;
            int surface = level.getHeight(Heightmap.Types.MOTION_BLOCKING, px, pz);
            BlockState top = level.getBlockState(new BlockPos(px, surface - 1, pz));
            // create may return null, in which case that raven is skipped.
            Raven raven = AosoEntities.RAVEN.get().create(level, EntitySpawnReason.NATURAL);
            if (raven == null) continue;
            raven.setYRot(random.nextFloat() * 360.0F);
            // All ravens of a flock share the flock's middle point as their centre.
            raven.center = new Vec3(x, surface, z);

            boolean treetop = top.is(BlockTags.LEAVES) || top.is(BlockTags.LOGS);
            // Two thirds of treetop spots with free air above get a perched raven.
            if (treetop && level.getBlockState(new BlockPos(px, surface, pz)).isAir() && random.nextInt(3) != 0) {
                raven.snapTo(px + 0.5, surface, pz + 0.5, raven.getYRot(), 0.0F);
                raven.mode = PERCH;
            } else {
                // Otherwise start already circling overhead.
                raven.snapTo(px + 0.5, surface + 12 + random.nextInt(8), pz + 0.5, raven.getYRot(), 0.0F);
                raven.mode = CIRCLE;
                raven.setFlying(true);
                raven.circleFor = 200 + random.nextInt(400);
                raven.orbitR = 8.0 + random.nextDouble() * 8.0;
                raven.orbitDir = random.nextBoolean() ? 1.0 : -1.0;
                raven.alt = surface + 11.0 + random.nextDouble() * 8.0;
                raven.headingYaw = raven.getYRot();
                raven.speed = 0.25;
            }
            raven.finalizeSpawn(level, level.getCurrentDifficultyAt(raven.blockPosition()),
                    EntitySpawnReason.NATURAL, null);
            level.addFreshEntity(raven);
        }
    }

    @Override
    public boolean checkSpawnObstruction(LevelReader level) {
        // Only requires the spawn space to be free of colliding blocks and entities.
        return level.isUnobstructed(this);
    }

    @Override
    public boolean canBeLeashed() {
        return false;
    }

    @Override
    protected void doPush(Entity entity) {
        // The raven never shoves players, though players can still push it while it is not flying.
        if (!(entity instanceof Player)) super.doPush(entity);
    }

    @Override
    public boolean isAlliedTo(Entity entity) {
        // Ravens count as allies of each other.
        return entity instanceof Raven || super.isAlliedTo(entity);
    }

    @Override
    public SoundSource getSoundSource() {
        return SoundSource.NEUTRAL;
    }
}
