package com.torrolor.saga.underworld.lords;

import com.torrolor.saga.compat.Dmg;
import com.torrolor.saga.compat.Nbt;
import com.torrolor.saga.fx.BossFx;
import com.torrolor.saga.underworld.Underworld;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * One piece of a titan earth slam: a spire, a shard or a crack that rises out of the ground
 * (rendered from a synced block state), stands for its life and sinks back just before it ends.
 * A spire with an owner hurts and launches anyone caught in its column while it rises and can
 * throw molten globs while it stands. Non-solid and never saved.
 */
public class TitanRock extends Entity {

    public static final byte SPIRE = 0;
    public static final byte SHARD = 1;
    public static final byte CRACK = 2;

    private static final EntityDataAccessor<Byte> DATA_KIND = SynchedEntityData.defineId(TitanRock.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Integer> DATA_BLOCK = SynchedEntityData.defineId(TitanRock.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> DATA_SIZE = SynchedEntityData.defineId(TitanRock.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_WIDTH = SynchedEntityData.defineId(TitanRock.class, EntityDataSerializers.FLOAT);
    /**
     * For a crack this carries the scorch flag rather than a tilt.
     */
    private static final EntityDataAccessor<Float> DATA_TILT = SynchedEntityData.defineId(TitanRock.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> DATA_LIFE = SynchedEntityData.defineId(TitanRock.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_WARN = SynchedEntityData.defineId(TitanRock.class, EntityDataSerializers.INT);
    /**
     * The rise length is synced because the client's risen() needs it to animate.
     */
    private static final EntityDataAccessor<Integer> DATA_RISE = SynchedEntityData.defineId(TitanRock.class, EntityDataSerializers.INT);

    /** Ticks over which a rock sinks back before its life ends. */
    public static final int SINK = 14;

    @Nullable
    private Mob owner;
    /** Damage dealt to anything caught in the column while it rises. */
    private float hurt;
    /** Whether a standing spire also erupts molten globs. */
    private boolean bomb;
    /** Victims already hit &mdash; each rock hits a given target once. */
    private final Set<UUID> knocked = new HashSet<>();

    public TitanRock(EntityType<? extends TitanRock> type, Level level) {
        super(type, level);
        // With no physics, the rock stays where it was placed instead of falling or colliding.
        this.noPhysics = true;
    }

    // --- factories ---------------------------------------------------------------------------

    private static TitanRock make(ServerLevel level, byte kind, Vec3 at, float yaw, BlockState block,
                                  float size, float width, float tilt, int warn, int riseDelay, int life) {
        TitanRock r = new TitanRock(UnderworldLords.TITAN_ROCK.get(), level);
        r.snapTo(at.x, at.y, at.z, yaw, 0f);
        r.entityData.set(DATA_KIND, kind);
        r.entityData.set(DATA_BLOCK, Block.getId(block));
        r.entityData.set(DATA_SIZE, size);
        r.entityData.set(DATA_WIDTH, width);
        r.entityData.set(DATA_TILT, tilt);
        r.entityData.set(DATA_WARN, warn);
        r.entityData.set(DATA_RISE, riseDelay);
        r.entityData.set(DATA_LIFE, life);
        return r;
    }

    /** A ground crack. {@code scorch} makes it soul soil with a soul-fire lip, otherwise magma with flames. */
    public static void crack(ServerLevel level, Vec3 at, float yaw, double width, double depth, int delay, boolean scorch) {
        // For a crack, size holds the depth and tilt only flags scorch (1 or 0), which
        // clientEffects reads back. It has no warn, rises over 3 ticks, and delay is its whole
        // life.
        level.addFreshEntity(make(level, CRACK, at, yaw, scorch ? Blocks.SOUL_SOIL.defaultBlockState()
                : Blocks.MAGMA_BLOCK.defaultBlockState(), (float) depth, (float) width, scorch ? 1f : 0f, 0, 3, delay));
    }

    /** A rising shard built from {@code block}, {@code height} tall and {@code width} wide, rising over
     * {@code rise} ticks and living for {@code life} ticks. */
    public static void shard(ServerLevel level, Vec3 at, float yaw, BlockState block, float width,
                             float height, float tilt, int life, int rise) {
        level.addFreshEntity(make(level, SHARD, at, yaw, block, height, width, tilt, 0, rise, life));
    }

    /** A basalt spire at a random yaw that rises after {@code warn} ticks and stands for {@code stand}
     * more; with an owner it hurts what it catches and, if {@code erupts}, throws molten globs. */
    public static TitanRock spire(ServerLevel level, @Nullable Mob owner, Vec3 at, float size, float width, int warn,
                                  int stand, float damage, boolean erupts) {
        // Rise is fixed at 7 ticks. Life is warn + stand, so the stand time counts from when the
        // spire starts to rise and includes its rise and sink.
        TitanRock r = make(level, SPIRE, at, level.getRandom().nextFloat() * 360f,
                Blocks.BASALT.defaultBlockState(), size, width, 0f, warn, 7, warn + stand);
        // owner, hurt and bomb are server-side fields, neither synced nor saved. They are set
        // before addFreshEntity so the first tick already sees them.
        r.owner = owner;
        r.hurt = damage;
        r.bomb = erupts;
        level.addFreshEntity(r);
        return r;
    }

    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_KIND, SPIRE);
        builder.define(DATA_BLOCK, 0);
        builder.define(DATA_SIZE, 1f);
        builder.define(DATA_WIDTH, 1f);
        builder.define(DATA_TILT, 0f);
        builder.define(DATA_LIFE, 40);
        builder.define(DATA_WARN, 0);
        builder.define(DATA_RISE, 5);
    }

    // --- accessors ---------------------------------------------------------------------------

    public byte kind() {
        return entityData.get(DATA_KIND);
    }

    public BlockState block() {
        // The block travels as its state id so the client can rebuild and render the state.
        return Block.stateById(entityData.get(DATA_BLOCK));
    }

    public float size() {
        return entityData.get(DATA_SIZE);
    }

    public float width() {
        return entityData.get(DATA_WIDTH);
    }

    public float tilt() {
        return entityData.get(DATA_TILT);
    }

    public int life() {
        return entityData.get(DATA_LIFE);
    }

    public int warn() {
        return entityData.get(DATA_WARN);
    }

    /** Fraction risen given {@code tickCount + partialTick}: {@code 0 = buried}, {@code 1 = full}. Eases
     * 0&rarr;1 over the rise ticks after {@code warn}, overshoots slightly for 4 ticks, then sinks over
     * the last {@link #SINK} ticks of life. */
    public float risen(float partialTick) {
        // Worked example with warn 10 and rise 7: at tick 13.5, t is 3.5 and fRaise is 0.5, which
        // eases to 0.75. From t 7 to 11 the height overshoots, peaking at 1.06 at t 9. With life
        // 40, fSink falls from 1 at tick 26 to 0.5 at tick 33.
        float t = tickCount + partialTick - warn();
        int rise = entityData.get(DATA_RISE);
        // Anything before the warn ends stays fully buried, whatever the sink factor says.
        if (t <= 0f) return 0f;
        float fRaise = Mth.clamp(t / rise, 0f, 1f);
        float fSink = Mth.clamp((life() - (tickCount + partialTick)) / SINK, 0f, 1f);
        float grow = fRaise < 1f ? 1f - (1f - fRaise) * (1f - fRaise) : 1f;
        // settling overshoot right after the rise completes
        if (fRaise >= 1f && t < rise + 4) {
            grow = 1f + 0.06f * Mth.sin(((t - rise) / 4f) * (float) Math.PI);
        }
        // The sink factor multiplies the rise. If life is shorter than warn + rise + SINK, the
        // rock starts sinking before it has fully risen.
        return grow * fSink;
    }

    // --- ticking -----------------------------------------------------------------------------

    @Override
    public void tick() {
        super.tick();
        int warn = warn();
        if (level().isClientSide()) {
            clientEffects(warn);
            return;
        }
        ServerLevel level = (ServerLevel) level();
        int age = tickCount;

        if (kind() == SPIRE) {
            // super.tick() has already advanced tickCount, so the first server tick sees age 1.
            // The marker lasts the whole warn and is only shown when warn exceeds 4 ticks.
            if (age == 1 && warn > 4) BossFx.target(level, 1, position(), width() * 0.8f, warn);
            if (age < warn) {
                if (age % 3 == 0) TitanFx.dust(level, position(), 6, width() * 0.4, 0.1);
            } else if (age == warn) {
                level.playSound(null, getX(), getY(), getZ(), UnderworldLords.TITAN_SPIRE.get(),
                        SoundSource.HOSTILE, 3f, 0.8f + level.getRandom().nextFloat() * 0.2f);
                TitanFx.dust(level, position(), 60, width() * 0.6, 0.35);
                BossFx.pillar(level, 1, position(), size() * 1.4, width() * 0.5f, 16);
            }
            // While rising, the spire hurts and launches anyone in its column, once per target.
            int rise = entityData.get(DATA_RISE);
            // Hits land from the tick the warn ends through rise + 1 ticks later, inclusive.
            // Ownerless spires never hurt. For width 2, the column is 1.4 blocks out from the
            // centre and size + 1 high.
            if (age >= warn && age <= warn + rise + 1 && owner != null) {
                double r = width() * 0.5 + 0.4;
                AABB box = new AABB(position(), position()).inflate(r, 0, r).expandTowards(0, size() + 1, 0);
                for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box)) {
                    // knocked.add runs last, so the owner, dead targets and the two boss types are
                    // never recorded. A spectator or creative player is recorded before the check
                    // below skips it, so it is not rechecked.
                    if (e == owner || !e.isAlive() || e instanceof Hades || e instanceof Hefastos
                            || !knocked.add(e.getUUID())) continue;
                    if (e instanceof Player pl && (pl.isSpectator() || pl.isCreative())) continue;
                    // The launch and fire only follow a hit that landed. Horizontal speed is cut
                    // to 30% and vertical speed is replaced with 1.35.
                    if (Dmg.hurt(e, owner.damageSources().mobAttack(owner), hurt)) {
                        e.setDeltaMovement(e.getDeltaMovement().multiply(0.3, 0, 0.3)
                                .add(0, 1.35, 0));
                        e.syncVelocity = true;
                        e.igniteForSeconds(4);
                    }
                }
            }
            // While it stands (after the rise, before the sink), an erupting spire throws molten globs every 16 ticks.
            if (bomb && age > warn + rise + 6 && age < life() - SINK && (age - warn) % 16 == 0 && owner != null) {
                Vec3 muzzle = position().add(0, size() + 0.4, 0);
                BossFx.spurt(level, 1, muzzle, 1.6f);
                level.playSound(null, muzzle.x, muzzle.y, muzzle.z, UnderworldLords.HEFASTOS_ERUPT.get(),
                        SoundSource.HOSTILE, 1.8f, 0.8f);
                for (int i = 0; i < 2; i++) {
                    MoltenGlob glob = new MoltenGlob(level, owner, 9f, 2.2f);
                    glob.setPos(muzzle.x, muzzle.y, muzzle.z);
                    double a = level.getRandom().nextDouble() * Math.PI * 2;
                    // Each glob leaves in a random horizontal direction at 0.25 to 0.6 sideways
                    // and 0.75 to 1.05 upward.
                    double sp = 0.25 + level.getRandom().nextDouble() * 0.35;
                    glob.setDeltaMovement(Math.cos(a) * sp, 0.75 + level.getRandom().nextDouble() * 0.3, Math.sin(a) * sp);
                    level.addFreshEntity(glob);
                }
            }
            // This is the same tick on which the sink factor starts to fall below 1.
            if (age == life() - SINK) {
                level.playSound(null, getX(), getY(), getZ(), UnderworldLords.HEFASTOS_RUMBLE.get(),
                        SoundSource.HOSTILE, 1.5f, 1.2f);
            }
        }
        // Every kind expires here. Shards and cracks have no other server-side behaviour.
        if (age >= life()) discard();
    }

    /** Client-only accents once risen: lava, smoke and embers at a spire's tip, flames and smoke along a crack. */
    private void clientEffects(int warn) {
        if (tickCount < warn) return;
        float r = risen(0f);
        // Below 5% risen, nothing is emitted, both early in the rise and late in the sink.
        if (r <= 0.05f) return;

        byte kind = kind();
        if (kind == SPIRE) {
            Vec3 tip = position().add(0, size() * r, 0);
            if (random.nextInt(2) == 0) level().addParticle(ParticleTypes.LAVA, tip.x, tip.y, tip.z, 0, 0, 0);
            if (random.nextInt(3) == 0) level().addParticle(ParticleTypes.LARGE_SMOKE, tip.x, tip.y + 0.3, tip.z, 0, 0.08, 0);
            if (random.nextInt(2) == 0) level().addParticle(Underworld.EMBER.get(),
                    tip.x + (random.nextDouble() - 0.5), tip.y, tip.z + (random.nextDouble() - 0.5), 0, 0.06, 0);
        } else if (kind == CRACK) {
            if (random.nextInt(6) == 0) {
                // For a crack, size is its depth. The flames scatter up to half of it either way
                // along the crack's yaw.
                double yaw = getYRot() * Mth.DEG_TO_RAD;
                double a = (random.nextDouble() - 0.5) * size();
                level().addParticle(tilt() > 0.5f ? ParticleTypes.SOUL_FIRE_FLAME : ParticleTypes.FLAME,
                        getX() - Mth.sin((float) yaw) * a, getY() + 0.05, getZ() + Mth.cos((float) yaw) * a,
                        0, 0.03, 0);
            }
            if (random.nextInt(14) == 0) {
                level().addParticle(ParticleTypes.SMOKE, getX(), getY() + 0.1, getZ(), 0, 0.03, 0);
            }
        }
    }

    // --- traits ------------------------------------------------------------------------------

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double dist) {
        // render out to 160 blocks
        return dist < 160 * 160;
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        Nbt.read(input);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        // Rocks are never saved, so only an empty tag is written.
        Nbt.write(output, new CompoundTag());
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // The rock ignores all damage.
        return false;
    }
}
