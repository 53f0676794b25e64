/*
 * Runs a server-side vortex entity whose synced life and scale feed a 0..1 power curve from
 * power(), and every effect scales by that power. On each server tick, tick() looks up the owner
 * from its stored UUID, pulls and hurts filtered entities through drawn() and swallow(), and
 * erases surface blocks through peel(). peel() turns those blocks into block displays through
 * lift(), and whirl() moves the displays toward the core. The debris list is state this entity
 * owns: whirl() prunes it, and both the collapse step and onRemovedFromLevel() discard whatever is
 * left. On the client, tick() only spawns particles.
 */
package com.torrolor.saga.hope;

import com.torrolor.saga.compat.CullBox;
import com.torrolor.saga.compat.Dmg;
import com.torrolor.saga.compat.Nbt;
import com.torrolor.saga.entity.Arash;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ColorParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.PartEntity;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The Black Hole: pulls nearby entities in and damages or removes those that reach its core,
 * strips surface blocks below it and spins them as block displays toward the core, then
 * collapses after its lifetime.
 */
public class BlackHoleEntity extends Entity implements CullBox {
    /** Depth below the eye from which the client smoke rises. */
    public static final double HEIGHT = 40.0;

    /** Ticks the hole takes to form and reach power. */
    public static final int FORM = 60;
    /** Default ticks the hole stays active before it collapses. */
    public static final int LIFE = 20 * 60;
    /** Ticks the collapse takes. */
    public static final int END = 60;

    /** Block-display shards alive at once. */
    static final int MAX_DEBRIS = 380;

    /**
     * Stays null unless setOwner or setup is called, and then nothing is exempted as the owner.
     */
    @Nullable private UUID owner;
    /**
     * Filled only on the server by lift; entries can be removed by other means before whirl sees
     * them, which is why whirl drops removed shards.
     */
    private final List<Display.BlockDisplay> debris = new ArrayList<>();

    /**
     * Synced so that the client's power() reads the same lifetime as the server and its particles
     * fade on the same ticks.
     */
    private static final EntityDataAccessor<Integer> DATA_LIFE = SynchedEntityData.defineId(BlackHoleEntity.class, EntityDataSerializers.INT);
    /**
     * Multiplies the swallow radius, the pull rim and the peel front; defaults to 1.
     */
    private static final EntityDataAccessor<Float> DATA_SCALE = SynchedEntityData.defineId(BlackHoleEntity.class, EntityDataSerializers.FLOAT);

    /**
     * Damage dealt on each tick to each living entity inside the core; setup replaces the default
     * of 60.
     */
    private float bite = 60.0F;

    public BlackHoleEntity(EntityType<? extends BlackHoleEntity> type, Level level) {
        super(type, level);
        noPhysics = true;
        setNoGravity(true);
    }

    void setOwner(Player player) {
        this.owner = player.getUUID();
    }

    /**
     * Sets everything the tick reads: the owner for exemptions and damage attribution, the
     * lifetime and scale as synced data, and the per-tick core damage.
     */
    public void setup(Entity summoner, int life, float scale, float bite) {
        this.owner = summoner.getUUID();
        entityData.set(DATA_LIFE, life);
        entityData.set(DATA_SCALE, scale);
        this.bite = bite;
    }

    public int life() {
        return entityData.get(DATA_LIFE);
    }

    public float scale() {
        return entityData.get(DATA_SCALE);
    }

    /** Formation and dissolution as a 0..1 multiplier. */
    public float power(float partial) {
        // With the default life of 1200, age 30 gives form 0.5 and power 0.5, and power is 1 from
        // age 60 to 1200; at age 1230 dissolve is 0.5, so power is 0.5, and at 1260 power reaches
        // 0, the age at which tick() discards the hole.
        float age = tickCount + partial;
        int life = life();
        float form = Mth.clamp(age / (float) FORM, 0.0F, 1.0F);
        float dissolve = age > life ? Mth.clamp((float) (age - life) / END, 0.0F, 1.0F) : 0.0F;
        return form * (1.0F - dissolve);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_LIFE, LIFE);
        builder.define(DATA_SCALE, 1.0F);
    }

    @Override
    public void tick() {
        super.tick();
        int age = tickCount;
        // Partial tick 0 because tick runs on whole ticks; the client calls the same method, so
        // both sides agree.
        float power = power(0.0F);

        if (level().isClientSide()) {
            clientParticles(power);
            return;
        }

        ServerLevel level = (ServerLevel) level();
        // Null when no owner was set or the owner is not loaded in this level; drawn then exempts
        // nobody, and the damage source carries no owner.
        Entity owner = this.owner == null ? null : level.getEntity(this.owner);
        float scale = scale();
        int life = life();

        // Swallow radius and pull radius, both growing with power.
        double radius = (5.0 + 6.5 * power) * scale;
        // At power 1 and scale 1 the core is 11.5 blocks and the rim 70; at power 0 they are 5 and
        // 18.
        double rim = (18.0 + 52.0 * power) * scale;

        // ---- pull entities in and swallow those that reach the core ----
        for (Entity target : level.getEntities(this, getBoundingBox().inflate(rim), e -> drawn(e, owner))) {
            // Aims at the target's vertical middle rather than its feet, so tall and short
            // entities are drawn to the same point.
            Vec3 mass = target.position().add(0.0, target.getBbHeight() * 0.5, 0.0);
            Vec3 toward = position().subtract(mass);
            double distance = toward.length();
            // The query box is a cube, so corners beyond the rim sphere are skipped; a near-zero
            // distance is skipped to avoid dividing by it below.
            if (distance > rim || distance < 0.001) continue;
            Vec3 in = toward.scale(1.0 / distance);
            Vec3 swirl = in.cross(new Vec3(0.0, 1.0, 0.0));
            // Straight above or below the core, the cross product with the up vector vanishes, so
            // the x axis is used instead.
            if (swirl.lengthSqr() < 1.0E-4) swirl = new Vec3(1.0, 0.0, 0.0);
            swirl = swirl.normalize();
            double fade = 1.0 - distance / rim;
            // Example at power 1: a target halfway to the rim has fade 0.5 and is pulled 0.06 +
            // 0.55 × 0.25 = 0.1975 blocks per tick inward, plus half that sideways.
            double pull = (0.06 + 0.55 * fade * fade) * power;
            // Scaling the old velocity by 0.9 damps it, so repeated pulls settle instead of piling
            // up; syncVelocity sends the change to clients, and clearing fallDistance keeps the
            // drag from causing fall damage.
            target.setDeltaMovement(target.getDeltaMovement().scale(0.9).add(in.scale(pull)).add(swirl.scale(pull * 0.5)));
            target.syncVelocity = true;
            target.fallDistance = 0.0;
            // Half the width is added, so wide entities are swallowed as soon as their edge, not
            // their centre, enters the core.
            if (distance < radius + target.getBbWidth() * 0.5) {
                swallow(level, target, owner);
            }
        }

        // ---- strip the ground below, starting 30 ticks in ----
        if (age > 30 && age < life) {
            // Peeling stops at life, so during the collapse the hole only pulls and winds in
            // debris that already exists.
            peel(level, age, power);
        }

        // ---- spin the lifted debris toward the hole ----
        whirl(level, power, radius);

        // ---- spawn, ambient and collapse sounds ----
        if (age == 1) {
            // Played once, at age 1; a null player sends the sound to everyone in range, owner
            // included.
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.END_PORTAL_SPAWN,
                    SoundSource.PLAYERS, 12.0F, 0.5F);
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.ENDER_DRAGON_GROWL,
                    SoundSource.PLAYERS, 10.0F, 0.4F);
        }
        // Every 40 ticks while active; the heartbeat below falls on ages 30, 90, 150 and so on.
        if (age % 40 == 0 && age < life) {
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.BEACON_AMBIENT,
                    SoundSource.PLAYERS, 12.0F, 0.5F);
        }
        if (age % 60 == 30 && age < life) {
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.WARDEN_HEARTBEAT,
                    SoundSource.PLAYERS, 10.0F, 0.5F);
        }
        // Exact equality, so this fires once, on the tick dissolving begins.
        if (age == life) {
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.WARDEN_SONIC_BOOM,
                    SoundSource.PLAYERS, 12.0F, 0.5F);
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.GENERIC_EXPLODE.value(),
                    SoundSource.PLAYERS, 12.0F, 0.4F);
        }

        // ---- collapse ----
        if (age >= life + END) {
            // Reached on the first tick where age is at least life + END, when power() has dropped
            // to 0.
            level.sendParticles(ColorParticleOption.create(ParticleTypes.FLASH, -1), getX(), getY(), getZ(), 3, 1.0, 1.0, 1.0, 0.0);
            level.sendParticles(ParticleTypes.END_ROD, getX(), getY(), getZ(), 200, 3.0, 3.0, 3.0, 0.6);
            for (Display.BlockDisplay shard : debris) shard.discard();
            debris.clear();
            discard();
        }
    }

    /**
     * Whether an entity is pulled in: never displays, other holes, rends, part entities, an
     * Arash, creative or spectator players, nor the owner, its mounts and its owned pets.
     */
    private boolean drawn(Entity e, @Nullable Entity owner) {
        if (!e.isAlive() || e instanceof Display || e instanceof BlackHoleEntity
                || e instanceof RendEntity || e instanceof PartEntity<?>) {
            return false;
        }
        if (e instanceof Arash) return false;
        if (e instanceof Player p && (p.isCreative() || p.isSpectator())) return false;
        // Owner exemptions apply only when the owner is loaded; the vehicle checks cover riding,
        // being ridden and sharing a vehicle.
        if (owner != null) {
            if (e == owner || e.hasPassenger(owner) || owner.getVehicle() == e
                    || e.isPassengerOfSameVehicle(owner)) return false;
            // Pets are excluded when Dmg.owner returns the owner's UUID; equals is called on the
            // owner's UUID, so a null result simply does not match.
            if (e instanceof OwnableEntity ownable
                    && owner.getUUID().equals(Dmg.owner(ownable))) return false;
        }
        return true;
    }

    /** The core of the hole: damage the living, discard everything else. */
    private void swallow(ServerLevel level, Entity target, @Nullable Entity owner) {
        if (target instanceof LivingEntity living) {
            // Clearing the invulnerability timer lets the hit land every tick instead of being
            // absorbed by the cooldown left from the previous tick's damage.
            living.setInvulnerableTime(0);
            living.hurt(damageSources().indirectMagic(this, owner), bite);
            // Particles go out every third tick, while damage is applied on every tick.
            if (tickCount % 3 == 0) {
                level.sendParticles(ParticleTypes.REVERSE_PORTAL, living.getX(), living.getY(0.5), living.getZ(), 12, 0.4, 0.4, 0.4, 0.2);
            }
        } else {
            // Non-living entities such as items, projectiles or minecarts are removed outright.
            target.discard();
        }
    }

    /**
     * Removes random surface blocks within a radius that grows with age (capped), below the
     * hole. Removed blocks become flying debris (capped) and sometimes burst into particles.
     */
    private void peel(ServerLevel level, int age, float power) {
        // Example at scale 1: age 100 gives 6 + 5.5 = 11.5 blocks, and the 42-block cap is reached
        // near age 655.
        double front = Math.min(42.0, 6.0 + age * 0.055) * scale();
        // At power 1 this asks for 12 blocks per tick, trying at most 48 random columns, so the
        // loop stays bounded when most columns are rejected.
        int want = (int) (3.0F + 9.0F * power);
        int made = 0;
        for (int i = 0; i < want * 4 && made < want; i++) {
            double angle = random.nextDouble() * Math.PI * 2.0;
            // The square root of a uniform value spreads picks evenly over the disc's area instead
            // of bunching them at the centre.
            double dist = front * Math.sqrt(random.nextDouble());
            int x = Mth.floor(getX() + Math.cos(angle) * dist);
            int z = Mth.floor(getZ() + Math.sin(angle) * dist);
            // WORLD_SURFACE gives the first free height above the column, so one less is the top
            // block.
            int surface = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z) - 1;
            // Columns near the world floor, or whose top comes within 3 blocks of the hole, are
            // left alone.
            if (surface < level.getMinY() + 3 || surface > getY() - 3.0) continue;
            BlockPos pos = new BlockPos(x, surface, z);
            BlockState state = level.getBlockState(pos);
            // A negative destroy speed marks unbreakable blocks; blocks holding a block entity are
            // skipped, so their contents are not erased with them.
            if (state.isAir() || !state.getFluidState().isEmpty() || state.is(Blocks.BEDROCK)
                    || state.getDestroySpeed(level, pos) < 0.0F || level.getBlockEntity(pos) != null) continue;

            // Erased, never dropped as items.
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
            made++;
            // Past MAX_DEBRIS the block is still erased, just without a shard.
            if (debris.size() < MAX_DEBRIS) lift(level, pos, state);
            if (random.nextInt(3) == 0) {
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state),
                        x + 0.5, surface + 0.5, z + 0.5, 6, 0.3, 0.3, 0.3, 0.1);
            }
        }
    }

    /**
     * Spawns a randomly rotated block display of the torn block at its position, to be moved
     * toward the hole by {@link #whirl}.
     */
    private void lift(ServerLevel level, BlockPos pos, BlockState state) {
        // If creation returns null, the block is already gone and no shard appears.
        Display.BlockDisplay shard = EntityTypes.BLOCK_DISPLAY.create(level, EntitySpawnReason.EVENT);
        if (shard == null) return;
        CompoundTag tag = new CompoundTag();
        ListTag at = new ListTag();
        at.add(DoubleTag.valueOf(pos.getX()));
        at.add(DoubleTag.valueOf(pos.getY()));
        at.add(DoubleTag.valueOf(pos.getZ()));
        // The shard sits at the block's minimum corner, matching the block it replaces; whirl adds
        // 0.5 to find its centre.
        tag.put("Pos", at);
        tag.put("block_state", NbtUtils.writeBlockState(state));
        // Lets clients interpolate the per-tick setPos moves from whirl over 3 ticks.
        tag.putInt("teleport_duration", 3);
        Quaternionf spin = new Quaternionf().rotateXYZ(random.nextFloat() * 6.28F, random.nextFloat() * 6.28F, random.nextFloat() * 6.28F);
        Vector3f center = new Vector3f(0.5F, 0.5F, 0.5F);
        Vector3f spun = spin.transform(new Vector3f(center));
        CompoundTag transform = new CompoundTag();
        transform.put("left_rotation", floats(spin.x, spin.y, spin.z, spin.w));
        transform.put("right_rotation", floats(0.0F, 0.0F, 0.0F, 1.0F));
        // Translating by the centre minus the rotated centre makes the random rotation pivot on
        // the block's middle instead of its corner, so the shard stays in its cell.
        transform.put("translation", floats(center.x - spun.x, center.y - spun.y, center.z - spun.z));
        transform.put("scale", floats(1.0F, 1.0F, 1.0F));
        tag.put("transformation", transform);
        Nbt.loadEntity(shard, tag);
        level.addFreshEntity(shard);
        debris.add(shard);
    }

    private static ListTag floats(float... values) {
        ListTag list = new ListTag();
        for (float v : values) list.add(FloatTag.valueOf(v));
        return list;
    }

    /**
     * Moves the torn debris in a spiral toward the core; shards that reach the swallow radius
     * are discarded. Once the hole starts collapsing the pace jumps.
     */
    private void whirl(ServerLevel level, float power, double swallowRadius) {
        Vec3 core = position();
        Iterator<Display.BlockDisplay> it = debris.iterator();
        // Read on every call, so the debris speeds up from the first tick at or after life.
        boolean collapsing = tickCount >= life();
        while (it.hasNext()) {
            Display.BlockDisplay shard = it.next();
            if (shard.isRemoved()) {
                it.remove();
                continue;
            }
            // Shard positions are block corners; the half-block offset measures distance from the
            // centre.
            Vec3 at = shard.position().add(0.5, 0.5, 0.5);
            Vec3 toward = core.subtract(at);
            double distance = toward.length();
            // Uses a one-block margin beyond the swallow radius that tick passes in.
            if (distance < swallowRadius + 1.0) {
                // Reached the core: the shard vanishes.
                shard.discard();
                it.remove();
                continue;
            }
            Vec3 in = toward.scale(1.0 / distance);
            Vec3 swirl = in.cross(new Vec3(0.0, 1.0, 0.0));
            if (swirl.lengthSqr() < 1.0E-4) swirl = new Vec3(1.0, 0.0, 0.0);
            swirl = swirl.normalize();

            // Speed grows closer to the core; nearer shards move more tangentially.
            double near = Mth.clamp(1.0 - distance / 70.0, 0.0, 1.0);
            double speed = 0.18 + 1.5 * near * near + 0.25 * power + (collapsing ? 1.5 : 0.0);
            Vec3 step = in.scale(speed * (0.55 + 0.45 * (1.0 - near)))
                    .add(swirl.scale(speed * (0.35 + 0.9 * near)));
            // The position is set directly; the teleport_duration set in lift smooths the jump on
            // clients.
            shard.setPos(shard.getX() + step.x, shard.getY() + step.y, shard.getZ() + step.z);
        }
    }

    private void clientParticles(float power) {
        // Draws nothing while formation has barely started or after the collapse has finished.
        if (power <= 0.01F) return;
        RandomSource r = random;
        // Swirling flame and reverse-portal particles around the rim.
        for (int i = 0; i < 6; i++) {
            double a = r.nextDouble() * Math.PI * 2.0;
            // At full power the ring spans 9 to 31 blocks from the eye and shrinks with power.
            double d = (9.0 + r.nextDouble() * 22.0) * power;
            double x = getX() + Math.cos(a) * d;
            double z = getZ() + Math.sin(a) * d;
            // The cos term tilts the ring, raising one side and lowering the other by up to a
            // fifth of its radius.
            double y = getY() + (r.nextDouble() - 0.5) * 2.0 + Math.cos(a) * d * 0.2;
            // Velocity is 4% of the offset toward the centre plus a fixed 0.6 tangential push, so
            // particles spiral inward.
            double vx = (getX() - x) * 0.04 - Math.sin(a) * 0.6;
            double vz = (getZ() - z) * 0.04 + Math.cos(a) * 0.6;
            // Always visible, and forced with true, so the effect is drawn far beyond the normal
            // particle range.
            level().addAlwaysVisibleParticle(i % 3 == 0 ? ParticleTypes.FLAME : ParticleTypes.REVERSE_PORTAL,
                    true, x, y, z, vx, (getY() - y) * 0.04, vz);
        }
        // Smoke rising from far below toward the eye.
        for (int i = 0; i < 3; i++) {
            double a = r.nextDouble() * Math.PI * 2.0;
            double d = r.nextDouble() * 26.0 * power;
            double x = getX() + Math.cos(a) * d;
            double z = getZ() + Math.sin(a) * d;
            // Spawned in a 6-block band HEIGHT below the eye, rising 0.6 to 1.2 per tick with a
            // slight inward drift.
            level().addAlwaysVisibleParticle(ParticleTypes.LARGE_SMOKE, true, x, getY() - HEIGHT + r.nextDouble() * 6.0,
                    z, (getX() - x) * 0.01, 0.6 + r.nextDouble() * 0.6, (getZ() - z) * 0.01);
        }
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // Rendered at any distance; the culling box below also widens frustum checks, so the small
        // hitbox going off screen does not hide the effect.
        return true;
    }

    @Override
    public AABB getBoundingBoxForCulling() {
        // 64 blocks on each side, roughly covering the ring and pull rim at scale 1.
        return getBoundingBox().inflate(64.0);
    }

    @Override
    public void onRemovedFromLevel() {
        super.onRemovedFromLevel();
        // The hole is not saved, so its shards must go with it whenever it leaves the level.
        for (Display.BlockDisplay shard : debris) shard.discard();
        debris.clear();
    }

    @Override
    public boolean isPickable() {
        // Not targetable by crosshair, and with isPushable and hurtServer below, it cannot be
        // pushed or hurt.
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Ignores all damage, so damage never ends the hole; it ends through its lifetime.
        return false;
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        Nbt.read(input);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        Nbt.write(output, new CompoundTag());
    }
}
