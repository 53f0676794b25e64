/*
 * Runs a server-side ground-splitting skill. Over its first 31 ticks the entity carves a trench
 * along a wavy centre line in equal segments of LENGTH / GROW. Each segment also emits particles,
 * may play an explosion, and strikes each living entity near it once. Lightning sounds follow the
 * boltTick / boltAlong schedule up to tick 90, and the entity is discarded at LIFE. The path
 * helpers depend only on the synced yaw and the entity's position, so any side holding both
 * computes the same geometry. start must run before spawning to set the owner, position and yaw.
 */
package com.torrolor.saga.hope;

import com.torrolor.saga.compat.CullBox;
import com.torrolor.saga.compat.Nbt;
import com.torrolor.saga.entity.Falkreth;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * <b>斩裂大地</b>——弑神者巨剑的技能实体.
 *
 * <p>从玩家位置沿水平视线方向延伸 {@link #LENGTH} 格的地裂. 中轴线带横向摆动,
 * 宽度沿程起伏, 起点和终点收窄.
 *
 * <p>实体无碰撞 (noPhysics), 不可被选中, 免疫伤害.
 *
 * <p>效果三段:
 * <ul>
 *   <li><b>地裂</b>: 开场 {@link #GROW} tick 内匀速把中轴线两侧 {@link #halfWidth} 范围的方块挖空,
 *       并对推进段内的生物各造成一次 {@link #DAMAGE} 伤害、向侧面和上方击飞.</li>
 *   <li><b>落雷</b>: {@link #BOLTS} 道落雷按 {@link #boltTick} 的时间表在 {@link #boltAlong} 处播放音效.</li>
 *   <li><b>音效</b>: 开场雷击 + 音爆, 并用 {@link #EVENT_SHAKE} 触发屏幕晃动.</li>
 * </ul>
 */
public class RendEntity extends Entity implements CullBox {

    /** 斩裂轨迹长度. */
    public static final double LENGTH = 80.0;

    /** 地裂展开所需的 tick 数. */
    public static final int GROW = 30;

    /** 实体总寿命 (tick). */
    public static final int LIFE = 300;

    /** 上方延伸高度. */
    public static final double SKY = 46.0;

    /** 每个被斩中生物受到的伤害. */
    public static final float DAMAGE = 250f;

    /** 震屏实体事件 id. */
    public static final byte EVENT_SHAKE = 70;

    /** 前段 (随地裂推进) 落雷数. */
    public static final int HEAD_BOLTS = 8;
    /** 后段 (从远端往回) 落雷数. */
    public static final int MARCH_BOLTS = 15;
    /** 总落雷数. */
    public static final int BOLTS = HEAD_BOLTS + MARCH_BOLTS;

    /** 每道落雷可见寿命 (tick). */
    public static final int BOLT_LIFE = 9;

    /** 地裂方向 yaw 度数. */
    private static final EntityDataAccessor<Float> DATA_YAW =
            SynchedEntityData.defineId(RendEntity.class, EntityDataSerializers.FLOAT);

    public int lastFlash = -1;

    /**
     * Not written to the save, so a reloaded entity has no owner. The strike filter then spares no
     * one and the damage source names no causing entity.
     */
    @Nullable
    private UUID owner;
    /** 已被挖掘过的 BlockPos longs, 防重复. */
    private final Set<Long> carved = new HashSet<>();
    /** 已被命中过的实体 id, 防重复. */
    private final Set<Integer> struck = new HashSet<>();

    public RendEntity(EntityType<? extends RendEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
    }

    // ----------------------------------------------------------------------
    //  公共 API
    // ----------------------------------------------------------------------

    void start(Player p, Vec3 dir) {
        // Converts the direction to a yaw with atan2(-x, z). East, (1, 0, 0), gives -90 degrees,
        // and dir() turns -90 back into (1, 0, 0). yRotO is set as well so the first frame does
        // not turn from 0, and DATA_YAW carries the yaw to clients.
        this.owner = p.getUUID();
        this.setPos(p.getX(), p.getY(), p.getZ());
        float yaw = (float) (Mth.atan2(-dir.x, dir.z) * (180f / (float) Math.PI));
        this.setYRot(yaw);
        this.yRotO = yaw;
        this.entityData.set(DATA_YAW, yaw);
    }

    public Vec3 dir() {
        float yaw = this.entityData.get(DATA_YAW);
        return Vec3.directionFromRotation(0f, yaw);
    }

    /** 由位置推导的伪随机相位, 用于曲线起伏. */
    public float seed() {
        // Hashes the position into a phase from 0 to 9.99. x 10.5, z -2 gives floor(47.5) = 47, so
        // the phase is 0.47. floorMod keeps negatives in range: x -10, z 0 gives -70, then 930, so
        // the phase is 9.30.
        long h = (long) Math.floor(this.getX() * 7 + this.getZ() * 13);
        return (Math.floorMod(h, 1000L)) * 0.01f;
    }

    /** 0 至 1, 描述当前开场展开进度. */
    public float open(float partialTick) {
        // Example: at tickCount 15 with partialTick 0 this returns 15 / 30 = 0.5.
        float t = this.tickCount + partialTick;
        return Mth.clamp(t / GROW, 0f, 1f);
    }

    /** 中轴线上距起点 dist 处的世界坐标 (带横向摆动). */
    public Vec3 along(double dist) {
        // The line starts 3 blocks ahead of the entity. It sways up to 0.9 blocks sideways, with a
        // wavelength of 2π / 0.21, about 30 blocks.
        Vec3 d = dir();
        Vec3 side = new Vec3(-d.z, 0, d.x); // 横切方向
        float sd = seed();
        double offset = 0.9 * Math.sin(dist * 0.21 + sd);
        Vec3 base = position().add(d.scale(3.0 + dist));
        return base.add(side.scale(offset));
    }

    /**
     * 距起点 dist 处的地裂半宽, 沿程波动, 最小 1.2.
     */
    public double halfWidth(double dist) {
        // Before tapering, w ranges from 1.65 to 4.95. The taper factor is 0.40 at dist 0 and
        // reaches 1 by dist 2.4. It falls again after dist 75.8, down to 0.3 at dist 80. With
        // phase 0, dist 0 gives 3.3 × 0.40 = 1.32, just above the 1.2 floor.
        float sd = seed();
        // 几段叠加的波
        double w = 3.3
                + 1.1 * Math.sin(dist * 0.37 + sd)
                + 0.55 * Math.sin(dist * 1.13 + sd * 2.0);
        // 起点和终点收窄
        double edge = Math.min(1.0, Math.min(dist / 4.0 + 0.40, (LENGTH - dist) / 6.0 + 0.3));
        return Math.max(1.2, w * edge);
    }

    // ----------------------------------------------------------------------
    //  落雷时间表
    // ----------------------------------------------------------------------

    /**
     * 第 i 道落雷的 tick 时刻.
     *
     * <ul>
     *   <li>前段: i=0..7 在第 8、11、14、17、20、23、26、29 tick 落下</li>
     *   <li>后段: i=8..22 从第 34 tick 起每 4 tick 一道.</li>
     * </ul>
     */
    public int boltTick(int i) {
        // The last forward bolt lands at tick 29, one tick before the trench is fully open. The
        // backward run covers ticks 34 to 90.
        if (i < HEAD_BOLTS) {
            return 8 + 3 * i;
        }
        return 34 + 4 * (i - HEAD_BOLTS);
    }

    /** 第 i 道落雷在中轴线上的落点距离. */
    public double boltAlong(int i) {
        if (i < HEAD_BOLTS) {
            // Keeps each forward bolt 3 blocks behind the carving front. Tick 8 gives 80 × 8 / 30
            // − 3 ≈ 18.3, and tick 29 gives about 74.3, both inside the 16 to 78 clamp.
            return Mth.clamp(LENGTH * boltTick(i) / (double) GROW - 3.0, 16.0, LENGTH - 2.0);
        }
        // The backward run steps from 75 down to 18 in 14 equal gaps of about 4.07 blocks.
        return (LENGTH - 5.0) - (i - HEAD_BOLTS) * 57.0 / (MARCH_BOLTS - 1);
    }

    /**
     * 第 i 道落雷相对中轴线的横向偏移 (后段左右交替).
     */
    public double boltAcross(int i) {
        if (i < HEAD_BOLTS) {
            return 0.0;
        }
        double hw = halfWidth(boltAlong(i));
        // Even backward indices sit on the positive side and odd ones on the negative side, each
        // 0.45 of the local half-width from the centre.
        int side = ((i - HEAD_BOLTS) % 2 == 0) ? 1 : -1;
        return side * 0.45 * hw;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_YAW, 0f);
    }

    @Override
    public void tick() {
        super.tick();
        // Carving, damage and sounds happen only on the server; clients just tick the base entity.
        if (!(this.level() instanceof ServerLevel serverLevel)) {
            return;
        }
        int t = this.tickCount;
        // 地裂
        if (t <= GROW + 1) {
            // Tick t carves [(t−1)·8/3, t·8/3): tick 1 covers 0 to 2.67 and tick 30 covers 77.33
            // to 80. At tick 31 the range is [80, 80), so nothing is carved, but particles, sound
            // and the strike check still run at the far end.
            carve(serverLevel, (t - 1) * (LENGTH / GROW), Math.min(LENGTH, t * (LENGTH / GROW)), t);
        }
        // 开场音效 + 震屏
        if (t == 1) {
            serverLevel.playSound(null, this.getX(), this.getY(), this.getZ(),
                    SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.PLAYERS, 8.0f, 0.6f);
            serverLevel.playSound(null, this.getX(), this.getY(), this.getZ(),
                    SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 4.0f, 0.5f);
            this.level().broadcastEntityEvent(this, EVENT_SHAKE);
        }

        // All 23 bolts are scanned each tick and only those scheduled for this tick play. A bolt
        // is only sound; no lightning entity is spawned.
        for (int i = 0; i < BOLTS; i++) {
            if (boltTick(i) != t) {
                continue;
            }
            Vec3 p = along(boltAlong(i));
            int gy = serverLevel.getHeight(Heightmap.Types.MOTION_BLOCKING, Mth.floor(p.x), Mth.floor(p.z));
            serverLevel.playSound(null, p.x, gy, p.z,
                    SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.WEATHER,
                    3.0f, 0.7f + this.random.nextFloat() * 0.25f);
            if (i % 2 == 0) {
                serverLevel.playSound(null, p.x, gy + 20, p.z,
                        SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.WEATHER,
                        5.0f, 0.75f + this.random.nextFloat() * 0.20f);
            }
        }

        // Server work ends after tick 90, and the entity then stays alive until tick 300.
        if (t >= LIFE) {
            this.discard();
        }
    }

    /** 挖开中轴线 [d0,d1) 段, 并触发粒子和伤害. */
    private void carve(ServerLevel serverLevel, double d0, double d1, int t) {
        Vec3 d = dir();
        Vec3 side = new Vec3(-d.z, 0, d.x);
        float sd = seed();
        BlockState capturedSurface = null;
        // The front's ground height is read before this call digs, so particles, sound and the hit
        // box use the terrain as it stood beforehand.
        int gy = serverLevel.getHeight(Heightmap.Types.MOTION_BLOCKING, Mth.floor(along(d1).x), Mth.floor(along(d1).z));
        // Samples every 0.5 blocks along and across the line. A segment of about 2.67 blocks gives
        // six steps along.
        for (double dist = d0; dist < d1; dist += 0.5) {
            Vec3 p = along(dist);
            double hw = halfWidth(dist);
            // 沿程起伏的挖掘深度
            int halfDepth = (int) (24.0 + 8.0 * Math.sin(dist * 0.29 + sd * 3.0));
            // The 1e-6 slack lets c reach +hw when hw is a multiple of 0.5.
            for (double c = -hw; c <= hw + 1e-6; c += 0.5) {
                int x = Mth.floor(p.x + side.x * c);
                int z = Mth.floor(p.z + side.z * c);
                // The key uses y 0, so it identifies a column. Each column is dug once, by the
                // first sample that reaches it, at that sample's depth, even across ticks.
                long key = BlockPos.asLong(x, 0, z);
                if (!this.carved.add(key)) {
                    continue;
                }
                // WORLD_SURFACE minus one is the topmost non-air block of the column.
                int surface = serverLevel.getHeight(Heightmap.Types.WORLD_SURFACE, x, z) - 1;
                // 边缘较浅, 中线最深
                double edgeFactor = 1.0 - 0.55 * (Math.abs(c) / Math.max(0.5, hw)) * (Math.abs(c) / Math.max(0.5, hw));
                // halfDepth lies between 16 and 32. The loop stops above bottom, and bottom is at
                // least two above the world's minimum Y.
                int bottom = Math.max(serverLevel.getMinY() + 2, surface - (int) (halfDepth * edgeFactor));
                var pos = new BlockPos.MutableBlockPos();
                for (int y = surface; y > bottom; y--) {
                    pos.set(x, y, z);
                    BlockState state = serverLevel.getBlockState(pos);
                    if (state.isAir()) {
                        continue;
                    }
                    // Bedrock, blocks with negative destroy speed and blocks holding a block
                    // entity are left in place.
                    if (state.is(Blocks.BEDROCK) || state.getDestroySpeed(serverLevel, pos) < 0f) {
                        continue;
                    }
                    if (serverLevel.getBlockEntity(pos) != null) {
                        continue;
                    }
                    // The first removed block without fluid becomes the texture for the debris
                    // particles.
                    if (capturedSurface == null && state.getFluidState().isEmpty()) {
                        capturedSurface = state;
                    }
                    // Flag 3 notifies neighbours and sends the change to clients.
                    serverLevel.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
                }
            }
        }
        // 推进前端的方块碎屑、爆炸与烟雾粒子
        Vec3 p = along(d1);
        if (capturedSurface != null) {
            serverLevel.sendParticles(
                    new BlockParticleOption(ParticleTypes.BLOCK, capturedSurface),
                    p.x, gy + 0.5, p.z, 60, 2.0, 1.0, 2.0, 0.4);
        }
        serverLevel.sendParticles(
                ParticleTypes.EXPLOSION_EMITTER,
                p.x, gy, p.z, 1, 0, 0, 0, 0);
        serverLevel.sendParticles(
                ParticleTypes.LARGE_SMOKE,
                p.x, gy + 1, p.z, 20, 2.0, 1.0, 2.0, 0.08);
        serverLevel.sendParticles(
                ParticleTypes.END_ROD,
                p.x, gy + 1, p.z, 12, 1.5, 3.0, 1.5, 0.1);
        // 隔 tick 的爆炸声
        if (t % 2 == 0) {
            serverLevel.playSound(null, p.x, gy, p.z,
                    SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS,
                    5.0f, 0.45f + this.random.nextFloat() * 0.15f);
        }
        // 本段范围内的生物各受一次伤害并被击飞 (跳过主人及其盟友)
        Entity ownerEntity = owner == null ? null : serverLevel.getEntity(owner);
        Vec3 from = along(d0);
        // Both corner points sit at the entity's Y. The box is widened 4.5 blocks horizontally,
        // then stretched from 36 below to 10 above and shifted onto gy. Example: gy 70 gives a Y
        // span from 34 to 80.
        AABB box = new AABB(from, p)
                .inflate(4.5, 0, 4.5)
                .expandTowards(0, SKY - 36, 0)
                .expandTowards(0, -36, 0)
                .move(0, gy - this.getY(), 0);
        // Excludes the owner and anyone allied with it; with no owner found, every living entity
        // in the box qualifies.
        List<LivingEntity> hits = serverLevel.getEntitiesOfClass(LivingEntity.class, box,
                e -> e.isAlive() && e != ownerEntity
                        && (ownerEntity == null || !e.isAlliedTo(ownerEntity)));
        DamageSource src = damageSources().indirectMagic(this, ownerEntity);
        for (LivingEntity hit : hits) {
            // The struck set limits each entity to one hit for the whole trench, however many
            // segments it stands in.
            if (!this.struck.add(hit.getId())) {
                continue;
            }
            // Clearing the invulnerability timer keeps a recent hit from another source from
            // blocking the 250 damage.
            hit.setInvulnerableTime(0);
            hit.hurt(src, DAMAGE);
            hit.setDeltaMovement(hit.getDeltaMovement()
                    .add(side.scale((random.nextBoolean() ? 1 : -1) * 0.8))
                    .add(0, 1.3, 0));
            // Marks the new velocity for sending to clients.
            hit.syncVelocity = true;
        }
    }

    @Override
    public void handleEntityEvent(byte id) {
        if (id == EVENT_SHAKE) {
            // Passes strength 1.6 and the entity position to the hook; other event ids go to the
            // base class.
            Falkreth.shakeHook.accept(1.6f, this.position());
            return;
        }
        super.handleEntityEvent(id);
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        return true;
    }

    @Override
    public AABB getBoundingBoxForCulling() {
        // 覆盖整条裂痕及其上方.
        return new AABB(this.position(), along(LENGTH))
                .inflate(8.0)
                .expandTowards(0, SKY + 10, 0);
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    protected void readAdditionalSaveData(ValueInput tag) {
        // Nothing is stored: DATA_YAW, owner and the two dedupe sets come back at their defaults
        // after a reload.
        Nbt.read(tag);
        // 不读取额外状态.
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput tag) {
        // 只写入空标签.
        Nbt.write(tag, new CompoundTag());
    }

    @Override
    public boolean hurtServer(ServerLevel serverLevel, DamageSource damageSource, float amount) {
        // 免疫攻击.
        return false;
    }
}
