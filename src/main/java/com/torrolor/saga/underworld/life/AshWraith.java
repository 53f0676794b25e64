package com.torrolor.saga.underworld.life;

import com.torrolor.saga.compat.Dmg;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Ash Wraith — a hostile flying mob that drifts without gravity, trailing ash
 * and smoke.
 *
 * Behaviour:
 *  <ul>
 *    <li><b>Swoop</b> — a plunge at the target. Each strike that lands blinds
 *        and weakens whatever it catches for a few seconds.</li>
 *    <li><b>Dissolve</b> — when hurt, it may burst into ash and reform a few
 *        metres away, higher or lower.</li>
 *    <li><b>Shriek</b> — when close to its target it may let out a long scream
 *        that slows nearby players. It rests between shrieks, so it can't
 *        shriek constantly.</li>
 *  </ul>
 */
public class AshWraith extends Monster {

    public AshWraith(EntityType<? extends AshWraith> type, Level level) {
        super(type, level);
        // The true flag makes the control hover where it stops rather than sink; with gravity off
        // as well, travel() is the only thing that moves it.
        this.moveControl = new FlyingMoveControl(this, 20, true);
        this.setNoGravity(true);
        this.xpReward = 8;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 18.0)
                .add(Attributes.ATTACK_DAMAGE, 4.0)
                .add(Attributes.MOVEMENT_SPEED, 0.30)
                .add(Attributes.FLYING_SPEED, 0.55)
                .add(Attributes.FOLLOW_RANGE, 28.0);
    }

    /// Server: rest ticks between shrieks, so the wail isn't constant.
    private static final int SHRIEK_COOLDOWN = 220;
    /// Length of the shriek wind-up + howl, in ticks; see {@link #shrieking()}.
    public static final int SHRIEK_TICKS = 26;
    /// Length of the strike lunge animation, in ticks; see {@link #strike(float)}.
    public static final int STRIKE_TICKS = 10;
    /// Event id for broadcasting an attack swing to the client.
    private static final byte EVENT_STRIKE = 70;
    /// Synced flag: true while it is winding up / howling a shriek, so the
    /// client can show it.
    private static final EntityDataAccessor<Boolean> DATA_SHRIEK =
            SynchedEntityData.defineId(AshWraith.class, EntityDataSerializers.BOOLEAN);

    /// Server: earliest tick it may dissolve again (so it can't zip forever).
    private long nextDissolve;
    /// Server: earliest tick it may shriek again.
    private long nextShriek;
    /// Ticks of strike animation left (drives the lunge render).
    private int strikeAnim;

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_SHRIEK, false);
    }

    @Override
    protected PathNavigation createNavigation(Level level) {
        FlyingPathNavigation nav = new FlyingPathNavigation(this, level);
        nav.setCanOpenDoors(false);
        nav.setCanFloat(true);
        nav.setCanPassDoors(true);
        return nav;
    }

    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(1, new ShriekGoal(this));
        this.goalSelector.addGoal(2, new SwoopGoal(this));
        this.goalSelector.addGoal(5, new DriftGoal(this));
        this.goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 16.0f));

        this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    // --- queries & render drivers -------------------------------------------------------

    /// Whether it is currently inhaling / howling a shriek (drives the pose).
    public boolean shrieking() {
        return this.entityData.get(DATA_SHRIEK);
    }

    /// Strike-lunge animation progress in {@code [0,1]} for the renderer (0 = idle).
    public float strike(float partialTick) {
        if (strikeAnim <= 0) return 0f;
        // The lunge runs from 0 to 1 over STRIKE_TICKS. With 10 ticks left and partialTick 0.5 it
        // gives 0.05; with 1 tick left it gives 0.95.
        return Mth.clamp((STRIKE_TICKS - strikeAnim + partialTick) / STRIKE_TICKS, 0f, 1f);
    }

    // --- free flight + no fall --------------------------------------------------------

    @Override
    protected void checkFallDamage(double fallDistance, boolean onGround, BlockState state, BlockPos pos) {
        // Weightless: never takes fall damage.
    }

    @Override
    public boolean causeFallDamage(double fallDistance, float damageMultiplier, DamageSource source) {
        return false;
    }

    @Override
    public void travel(Vec3 travelVector) {
        // Only the side that owns the movement integrates it. Velocity is kept at 0.88 per tick,
        // so a push falls to about half after 5 ticks.
        if (this.isControlledByLocalInstance()) {
            this.moveRelative(this.getSpeed(), travelVector);
            this.move(MoverType.SELF, this.getDeltaMovement());
            this.setDeltaMovement(this.getDeltaMovement().scale(0.88f));
        }
        // This runs on every side, so the limb animation also advances on clients that don't move
        // the entity. The false argument leaves vertical motion out of it.
        this.calculateEntityAnimation(false);
    }

    // --- the living presence --------------------------------------------------------

    @Override
    public void tick() {
        super.tick();
        // The lunge counter runs down on both sides. The server sets it in doHurtTarget and
        // clients set it from EVENT_STRIKE.
        if (strikeAnim > 0) strikeAnim--;
        if (level().isClientSide()) {
            if (random.nextInt(2) == 0) {
                level().addParticle(ParticleTypes.ASH,
                        getRandomX(0.7), getY() + random.nextDouble() * 1.6, getRandomZ(0.7),
                        0.0, -0.02, 0.0);
            }
            if (random.nextInt(6) == 0) {
                level().addParticle(ParticleTypes.SMOKE,
                        getRandomX(0.5), getY() + 0.1, getRandomZ(0.5),
                        0.0, -0.01, 0.0);
            }
            // A faint strain of pale ash bleeds as it screams.
            if (shrieking() && random.nextInt(2) == 0) {
                level().addParticle(ParticleTypes.WHITE_ASH,
                        getRandomX(2.0), getY() + random.nextDouble() * 2.0, getRandomZ(2.0),
                        0.0, 0.0, 0.0);
            }
        }
    }

    // --- attack: broadcast the swing for the lunge animation and land the blow ----------

    @Override
    public void handleEntityEvent(byte id) {
        // Any other id goes to super, so EVENT_STRIKE must not reuse an id the parent classes
        // handle.
        if (id == EVENT_STRIKE) {
            strikeAnim = STRIKE_TICKS;
        } else {
            super.handleEntityEvent(id);
        }
    }

    @Override
    public boolean doHurtTarget(ServerLevel level, Entity target) {
        // Tell clients to play the lunge animation.
        level().broadcastEntityEvent(this, EVENT_STRIKE);
        // The server sets its own counter directly, alongside the event sent to clients.
        strikeAnim = STRIKE_TICKS;
        boolean hit = super.doHurtTarget(level, target);
        if (hit && target instanceof LivingEntity living) {
            living.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 40, 0), this);
            living.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 80, 0), this);
            this.playSound(UnderworldLife.ASH_WRAITH_STRIKE.get(), 1.0f, 0.9f + random.nextFloat() * 0.2f);
        }
        return hit;
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        boolean result = super.hurtServer(level, source, amount);
        // The check runs after super.hurt, so a fatal hit never teleports a dying wraith.
        // nextDissolve starts at 0, so the first hit may already dissolve it, with a 40% chance
        // per landed hit.
        if (result && isAlive() && !level().isClientSide()
                && level().getGameTime() >= nextDissolve
                && random.nextFloat() < 0.40f) {
            dissolve();
        }
        return result;
    }

    /// Burst into a wind of ash and reform metres away — at a new height — if a
    /// free spot is found within a few tries.
    private void dissolve() {
        if (!(level() instanceof ServerLevel sl)) return;
        // If all 12 spots collide, nothing happens and nextDissolve is left as it was, so the next
        // hit can try again.
        for (int attempt = 0; attempt < 12; attempt++) {
            double angle = random.nextDouble() * Math.PI * 2.0;
            double dist = 4.0 + random.nextDouble() * 4.0;
            double nx = getX() + Math.cos(angle) * dist;
            double nz = getZ() + Math.sin(angle) * dist;
            // The vertical shift ranges from -0.75 to +1.75 blocks, so it leans upward. The
            // horizontal distance is 4 to 8 blocks.
            double ny = getY() + (random.nextDouble() - 0.3) * 2.5; // loft it, high or low
            Vec3 dest = new Vec3(nx, ny, nz);
            // The current hitbox is shifted by the move offset, so the test uses the wraith's real
            // size at the destination.
            if (!sl.noCollision(this, getBoundingBox().move(dest.subtract(position())))) continue;
            // Erupt into ash at the old site…
            sl.sendParticles(ParticleTypes.ASH, getX(), getY(0.5), getZ(), 40, 0.4, 0.7, 0.4, 0.05);
            sl.sendParticles(ParticleTypes.LARGE_SMOKE, getX(), getY(0.5), getZ(), 10, 0.3, 0.6, 0.3, 0.02);
            playSound(UnderworldLife.ASH_WRAITH_DISSOLVE.get(), 1.0f, 0.9f + random.nextFloat() * 0.2f);
            // …and reform on the far side.
            this.teleportTo(nx, ny, nz);
            // Old momentum is dropped so it doesn't slide on from the new spot.
            this.setDeltaMovement(Vec3.ZERO);
            sl.sendParticles(ParticleTypes.ASH, nx, ny + 1.0, nz, 30, 0.4, 0.7, 0.4, 0.03);
            // Cooldown of 60 ticks (3 s), set only after a successful reform.
            this.nextDissolve = sl.getGameTime() + 60;
            return;
        }
    }

    // --- sound ------------------------------------------------------------------------

    @Override
    protected SoundEvent getAmbientSound() {
        return UnderworldLife.ASH_WRAITH_AMBIENT.get();
    }

    @Override
    public int getAmbientSoundInterval() {
        return 140;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return UnderworldLife.ASH_WRAITH_HURT.get();
    }

    @Override
    protected SoundEvent getDeathSound() {
        return UnderworldLife.ASH_WRAITH_DEATH.get();
    }

    @Override
    public void die(DamageSource source) {
        super.die(source);
        if (level() instanceof ServerLevel sl) {
            sl.sendParticles(ParticleTypes.ASH, getX(), getY(0.5), getZ(), 80, 0.5, 0.8, 0.5, 0.06);
            sl.sendParticles(ParticleTypes.LARGE_SMOKE, getX(), getY(0.5), getZ(), 16, 0.4, 0.7, 0.4, 0.03);
        }
    }

    @Override
    protected void tickDeath() {
        // Vanilla removes the body after 20 ticks and puffs its own particles. Here the body goes
        // after 8 ticks and die() supplies the ash instead. Only the server removes it.
        if (++deathTime >= 8 && !level().isClientSide() && !isRemoved()) {
            remove(Entity.RemovalReason.KILLED);
        }
    }

    /// Y just above the first solid block under (x, startY, z) — used to park the
    /// wraith hovering above real ground during drift.
    static double groundBelow(Level level, double x, double startY, double z) {
        // The scan starts 2 blocks above startY and covers at most 24 blocks, stopping above the
        // minimum build height. If nothing solid is found, it returns startY - 3.
        BlockPos.MutableBlockPos pos = BlockPos.containing(x, startY + 2, z).mutable();
        for (int i = 0; i < 24 && pos.getY() > level.getMinY(); i++) {
            if (!level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()) {
                return pos.getY() + 1.0; // top of the solid block
            }
            pos.move(0, -1, 0);
        }
        return startY - 3.0;
    }

    // --- AI: swoop at the prey, hit, peel away ----------------------------------------

    static final class SwoopGoal extends Goal {
        private final AshWraith mob;
        private int cooldown;
        private int retreat;
        private Vec3 away = Vec3.ZERO;

        SwoopGoal(AshWraith mob) {
            this.mob = mob;
            // ShriekGoal claims the same MOVE and LOOK flags at a higher priority, so starting a
            // shriek stops the swoop.
            this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            LivingEntity target = mob.getTarget();
            return target != null && target.isAlive() && !mob.shrieking();
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            // Ticking every game tick keeps cooldown and retreat counted in real ticks.
            return true;
        }

        @Override
        public void tick() {
            LivingEntity target = mob.getTarget();
            // The target can be cleared between canUse and tick.
            if (target == null) return;
            mob.getLookControl().setLookAt(target, 30.0f, 30.0f);
            // Cooldown also counts down during the retreat. After a hit, 16 retreat ticks take it
            // from 30 to 14, leaving 14 ticks of slow approach with no strike.
            if (cooldown > 0) cooldown--;

            if (retreat > 0) {
                retreat--;
                mob.getMoveControl().setWantedPosition(away.x, away.y, away.z, 1.0);
                return;
            }

            Vec3 aim = target.position().add(0, target.getBbHeight() * 0.55, 0);
            double speed = cooldown > 0 ? 0.6 : 1.25; // close in hard, then settle
            // It aims 0.6 below a point at 55% of the target's height, so it comes in level with
            // the body rather than overhead.
            mob.getMoveControl().setWantedPosition(aim.x, aim.y - 0.6, aim.z, speed);

            // Reach is the hitbox grown by 0.9 sideways and 0.4 vertically.
            if (cooldown <= 0 && mob.getBoundingBox().inflate(0.9, 0.4, 0.9).intersects(target.getBoundingBox())) {
                Dmg.attack(mob, target); // lunges via handleEntityEvent + applies the effects
                cooldown = 30;
                retreat = 16;
                // Peel away laterally-high so the next plunge comes from another angle.
                Vec3 out = mob.position().subtract(target.position()).multiply(1, 0, 1);
                // Directly above the target the horizontal offset is zero and cannot be
                // normalized, so +X is used instead.
                if (out.lengthSqr() < 0.001) out = new Vec3(1, 0, 0);
                out = out.normalize();
                double sway = (mob.random.nextDouble() - 0.5) * 1.2;
                // This adds a perpendicular of up to ±0.6, turning the escape direction by up to
                // about 31°.
                Vec3 side = new Vec3(out.x - out.z * sway, 0, out.z + out.x * sway).normalize();
                // The retreat point is 5.5 blocks out and 2.5 up from the target's feet.
                away = target.position().add(side.scale(5.5)).add(0, 2.5, 0);
            }
        }
    }

    // --- AI: shriek when close to the target -------------------------------------------

    static final class ShriekGoal extends Goal {
        private final AshWraith mob;
        private int ticks;

        ShriekGoal(AshWraith mob) {
            this.mob = mob;
            this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            LivingEntity target = mob.getTarget();
            if (target == null || !target.isAlive()) return false;
            // The shriek needs the cooldown to be over and the target within 10 blocks, then
            // passes only 1 in 40 checks. nextShriek starts at 0.
            return mob.level().getGameTime() >= mob.nextShriek
                    && mob.distanceTo(target) < 10.0
                    && mob.random.nextInt(40) == 0; // it chooses; it doesn't cry on cue
        }

        @Override
        public boolean canContinueToUse() {
            // The shriek ends only when its counter runs out. This goal doesn't ask for every-tick
            // updates, so the counter advances at the goal selector's rate.
            return ticks > 0;
        }

        @Override
        public void start() {
            ticks = SHRIEK_TICKS;
            mob.entityData.set(DATA_SHRIEK, true);
            // During the howl it rises 0.6 blocks slowly. Volume 2.5 carries the scream well
            // beyond normal range.
            mob.getMoveControl().setWantedPosition(mob.getX(), mob.getY() + 0.6, mob.getZ(), 0.3);
            mob.playSound(UnderworldLife.ASH_WRAITH_SHRIEK.get(), 2.5f, 0.95f + mob.random.nextFloat() * 0.1f);
        }

        @Override
        public void stop() {
            mob.entityData.set(DATA_SHRIEK, false);
            // The rest lasts 220 to 339 ticks from whenever the shriek stops.
            mob.nextShriek = mob.level().getGameTime() + SHRIEK_COOLDOWN + mob.random.nextInt(120);
        }

        @Override
        public void tick() {
            ticks--;
            LivingEntity target = mob.getTarget();
            if (target != null) mob.getLookControl().setLookAt(target, 30.0f, 30.0f);

            // At the peak of the howl, slow every player in range (not creative or spectator).
            if (ticks == SHRIEK_TICKS - 8 && mob.level() instanceof ServerLevel sl) {
                // The range is a box 9 blocks out on every side, not a sphere. It applies Slowness
                // II for 70 ticks (3.5 s), and the equality check makes it happen only once per
                // shriek.
                List<Player> bound = sl.getEntitiesOfClass(Player.class, mob.getBoundingBox().inflate(9.0));
                for (Player p : bound) {
                    if (!p.isCreative() && !p.isSpectator()) {
                        p.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 70, 1), mob);
                    }
                }
                sl.sendParticles(ParticleTypes.ASH, mob.getX(), mob.getY(0.6), mob.getZ(),
                        60, 2.5, 0.8, 2.5, 0.05);
            }
        }
    }

    // --- AI: drift lazily above the land when idle ------------------------------------

    static final class DriftGoal extends Goal {
        private final AshWraith mob;

        DriftGoal(AshWraith mob) {
            this.mob = mob;
            this.setFlags(EnumSet.of(Flag.MOVE));
        }

        @Override
        public boolean canUse() {
            // This only runs when idle with no pending move target, 1 time in 30. It is one-shot:
            // start() sets the destination and the goal ends at once, freeing MOVE.
            return mob.getTarget() == null && !mob.getMoveControl().hasWanted() && mob.random.nextInt(30) == 0;
        }

        @Override
        public boolean canContinueToUse() {
            return false;
        }

        @Override
        public void start() {
            double angle = mob.random.nextDouble() * Math.PI * 2.0;
            // The destination is 3 to 12 blocks away, 1.2 to 4.0 blocks above the ground found
            // there.
            double dist = 3.0 + mob.random.nextDouble() * 9.0;
            double nx = mob.getX() + Math.cos(angle) * dist;
            double nz = mob.getZ() + Math.sin(angle) * dist;
            // Hover a little above the ground beneath the chosen spot.
            double ny = groundBelow(mob.level(), nx, mob.getY(), nz) + 1.2 + mob.random.nextDouble() * 2.8;
            // A height more than 40 above the surface means groundBelow found nothing, so the
            // current height is kept instead.
            if (ny > mob.level().getHeight(Heightmap.Types.MOTION_BLOCKING, (int) nx, (int) nz) + 40) {
                ny = mob.getY(); // far above the terrain — keep the current height
            }
            mob.getMoveControl().setWantedPosition(nx, ny, nz, 0.6);
        }
    }
}
