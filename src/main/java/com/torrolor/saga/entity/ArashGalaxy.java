/*
 * Runs a timed meteor barrage above an Arash owner. start() must run before the entity ticks: it
 * records the owner and mark UUIDs, syncs the start game time in T0, and fills plan with {age,
 * tier} pairs. Each server tick derives the age from T0, plays cue sounds, calls launch for every
 * plan entry whose age matches, and discards the entity at LIFE; the client only calls onClient.
 * If the owner is missing or dead, the plan is cleared and T0 is shifted so the remaining time
 * skips to the closing segment.
 */
package com.torrolor.saga.entity;

import com.torrolor.saga.fx.BossFx;
import com.torrolor.saga.registry.AosoEntities;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * 阿拉什召唤的天体：悬在主人上方，按预先排好的时间表向附近玩家或目标投下陨星；
 * 主人死亡或消失后清空时间表并提前进入收场。
 */
public class ArashGalaxy extends Entity {

    /** 总时长 tick（≈19 秒）。 */
    public static final int LIFE = 380;
    /**
     * OPEN + 290 = 330 is where the closing segment starts, and LIFE - 330 leaves 50 ticks, the
     * same as CLOSE.
     */
    public static final int OPEN = 40;
    public static final int CLOSE = 50;

    /** 陨星品级（决定落点散布、威力与速度）。 */
    public static final int SMALL = 0;
    public static final int MEDIUM = 1;
    public static final int GIANT = 2;
    public static final int COLOSSAL = 3;

    /** 客户端每 tick 的回调。 */
    public static Consumer<ArashGalaxy> onClient = g -> {};

    /**
     * Holds the game time at start, synced so clients can compute age(); tick moves it backward to
     * skip ahead in time.
     */
    private static final EntityDataAccessor<Integer> T0 = SynchedEntityData.defineId(ArashGalaxy.class, EntityDataSerializers.INT);

    @Nullable
    private UUID owner;
    @Nullable
    private UUID mark;
    /**
     * Each entry is {launch age, tier}. Entries may share an age, and every match fires on that
     * tick.
     */
    private final List<int[]> plan = new ArrayList<>();
    /**
     * Set once, so the plan is cleared and T0 shifted only the first time the owner is found
     * missing.
     */
    private boolean ending;

    public ArashGalaxy(EntityType<? extends ArashGalaxy> type, Level level) {
        super(type, level);
        this.noPhysics = true;
    }

    /**
     * 开始天体：记下主人与目标，排好陨星时间表，并在主人上方约 90 格处就位。
     *
     * @param marked 为 true 时加投小型与中型陨星，并追加一颗巨型陨星。
     */
    public void start(Arash arash, @Nullable LivingEntity mark, boolean marked) {
        this.owner = arash.getUUID();
        this.mark = mark == null ? null : mark.getUUID();
        // Caps the height at 5 blocks below the level's maximum Y.
        double y = Math.min(this.level().getMaxY() - 5, arash.getY() + 90);
        setPos(arash.getX(), y, arash.getZ());
        this.entityData.set(T0, (int) this.level().getGameTime());
        RandomSource r = this.random;
        // Unmarked gives 11–14 small, 4 medium and 1 giant; marked gives 16–19 small, 7 medium, 1
        // giant and 1 colossal. All launch ages fall between 52 and 301, before the closing
        // segment at 330.
        int smalls = 11 + r.nextInt(4) + (marked ? 5 : 0);
        for (int i = 0; i < smalls; i++) plan.add(new int[]{52 + r.nextInt(250), SMALL});
        int mediums = 4 + (marked ? 3 : 0);
        for (int i = 0; i < mediums; i++) plan.add(new int[]{80 + r.nextInt(200), MEDIUM});
        plan.add(new int[]{150 + r.nextInt(30), GIANT});
        if (marked) plan.add(new int[]{250 + r.nextInt(20), COLOSSAL});
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(T0, 0);
    }

    /** 平滑存活 tick，供客户端渲染插值用。 */
    public float age(float partial) {
        return this.level().getGameTime() - this.entityData.get(T0) + partial;
    }

    @Override
    public void tick() {
        super.tick();
        if (this.level().isClientSide()) {
            onClient.accept(this);
            return;
        }
        ServerLevel level = (ServerLevel) this.level();
        double hx = this.getX();
        double hz = this.getZ();
        // Steps fire only on an exact age match, so an age the counter jumps past never fires.
        int age = (int) age(0.0F);
        if (age == 1) {
            level.playSound(null, hx, this.getY() - 60, hz, SoundEvents.END_PORTAL_SPAWN, SoundSource.HOSTILE, 10.0F, 0.55F);
            level.playSound(null, hx, this.getY() - 60, hz, SoundEvents.BEACON_ACTIVATE, SoundSource.HOSTILE, 10.0F, 0.5F);
        }
        // Plays at ages 20, 90, 160, 230 and 300.
        if (age % 70 == 20 && age < OPEN + 290) {
            level.playSound(null, hx, this.getY() - 70, hz, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.HOSTILE, 8.0F, 0.4F);
        }
        Entity owner = this.owner == null ? null : level.getEntity(this.owner);
        // owner is null when no UUID was set or the entity is not found in this level. Example: at
        // age 100, T0 becomes now − 330, so the next tick reads age 331 and the entity is
        // discarded at 380. Math.max keeps an age already past 330.
        if (!this.ending && !(owner != null && owner.isAlive())) {
            this.ending = true;
            this.plan.clear();
            // 把起点往前拨，让剩余时间直接进入收场段。
            this.entityData.set(T0, (int) (level.getGameTime() - Math.max(age, OPEN + 290)));
        }
        // 到点的陨星逐个投下。
        for (int[] step : this.plan) {
            if (step[0] == age) launch(level, step[1], owner);
        }
        if (age >= LIFE) {
            this.discard();
        }
    }

    /** 投下一颗陨星：挑选落点，生成陨星并预告落点，大型陨星另行播报。 */
    private void launch(ServerLevel level, int tier, @Nullable Entity owner) {
        RandomSource r = this.random;
        List<LivingEntity> near = new ArrayList<>();
        for (ServerPlayer p : level.players()) {
            if (p.isAlive() && !p.isCreative() && !p.isSpectator() && horizontal(p.position(), this.position()) < 110.0) {
                near.add(p);
            }
        }
        // Uses the stored mark only if it resolves to a living entity. Otherwise it falls back to
        // the owner's live target.
        LivingEntity mark = this.mark == null ? null : level.getEntity(this.mark) instanceof LivingEntity le && le.isAlive() ? le : null;
        if (mark == null && owner instanceof Arash arash && arash.getTarget() != null && arash.getTarget().isAlive()) {
            mark = arash.getTarget();
        }
        // Creative or spectator players are never aimed at directly.
        if (mark instanceof Player p && (p.isCreative() || p.isSpectator())) mark = null;
        if (mark != null && !near.contains(mark)) near.add(mark);
        // Maximum random offset from the chosen center.
        double spread = switch (tier) {
            case SMALL -> 9.0;
            case MEDIUM -> 12.0;
            case GIANT -> 7.0;
            default -> 4.0;
        };
        // 落点：小、中型多数随机挑附近的人，否则盯着目标；没有人时落在自身周围。
        Vec3 center;
        // Because && binds tighter than ||, giant and colossal meteors always aim at the mark when
        // one exists. Small and medium meteors aim at it only when nextInt(3) returns 0, about a
        // third of the time.
        if (tier < GIANT && r.nextInt(3) != 0 || mark == null) {
            if (!near.isEmpty()) {
                center = near.get(r.nextInt(near.size())).position();
            } else {
                // With nobody nearby, the offset is already up to ±35 blocks on each axis, so the
                // spread is zeroed.
                center = (owner != null ? owner.position() : this.position()).add((r.nextDouble() - 0.5) * 70.0, 0.0, (r.nextDouble() - 0.5) * 70.0);
                spread = 0.0;
            }
        } else {
            center = mark.position();
        }
        double a = r.nextDouble() * Math.PI * 2.0;
        double d = r.nextDouble() * spread;
        int bx = Mth.floor(center.x + Math.cos(a) * d);
        int bz = Mth.floor(center.z + Math.sin(a) * d);
        // If the chunk is not loaded, this drop is skipped and is not rescheduled.
        if (!level.hasChunkAt(new BlockPos(bx, (int) center.y, bz))) return;
        int ground = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx, bz);
        Vec3 impact = new Vec3(bx + 0.5, ground, bz + 0.5);

        float power = switch (tier) {
            case SMALL -> 6.0F + r.nextFloat() * 4.0F;
            case MEDIUM -> 13.0F + r.nextFloat() * 7.0F;
            case GIANT -> 34.0F + r.nextFloat() * 10.0F;
            default -> 52.0F + r.nextFloat() * 8.0F;
        };
        float speed = switch (tier) {
            case SMALL -> 2.8F;
            case MEDIUM -> 2.2F;
            case GIANT -> 1.45F;
            default -> 1.2F;
        };
        double b = r.nextDouble() * Math.PI * 2.0;
        // Large meteors start 60–90 blocks away horizontally, smaller ones 30–70.
        double dist = tier >= GIANT ? 60.0 + r.nextDouble() * 30.0 : 30.0 + r.nextDouble() * 40.0;
        // The start is at least 80 blocks above the impact point. Otherwise it is 25 above this
        // entity, but no higher than the maximum Y + 31.
        double flight = Math.max(impact.y + 80.0, Math.min(level.getMaxY() + 31.0, this.getY() + 25.0));
        Vec3 start = new Vec3(impact.x + Math.cos(b) * dist, flight, impact.z + Math.sin(b) * dist);

        ArashMeteor meteor = AosoEntities.ARASH_METEOR.get().create(level, EntitySpawnReason.EVENT);
        if (meteor == null) return;
        meteor.start(owner, start, impact, power, speed);
        level.addFreshEntity(meteor);

        // 落点预告标记，持续到陨星落地之后。
        int warn = meteor.flight() + 8;
        // The marker lasts the meteor's flight time plus 8 ticks. Its radius is power × 0.55,
        // capped at 12; for example, power 8 gives 4.4.
        BossFx.target(level, 9, impact.add(0.0, 0.1, 0.0), Math.min(12.0F, power * 0.55F), warn);
        if (tier >= GIANT) {
            // Adds a wider ring for large meteors: giant power 40 × 0.8 = 32, which is capped at
            // 26.
            BossFx.target(level, 8, impact.add(0.0, 0.12, 0.0), Math.min(26.0F, power * 0.8F), warn);
            // 向落点附近的玩家播报来袭。
            Component who = owner != null ? owner.getDisplayName() : Component.translatable("entity.aoso.arash");
            Component star = Component.translatable(tier == COLOSSAL ? "aoso.arash.star2" : "aoso.arash.star");
            MutableComponent message = Component.translatable("aoso.arash.say", who, star);
            for (ServerPlayer p : level.players()) {
                // Every player within 160 blocks horizontally of the impact gets the message,
                // whether or not they are in survival.
                if (horizontal(p.position(), impact) < 160.0) p.sendSystemMessage(message);
            }
            level.playSound(null, impact.x, impact.y + 20.0, impact.z, SoundEvents.WITHER_SPAWN, SoundSource.HOSTILE, 6.0F, 0.5F);
        }
    }

    /**
     * Ignores Y, so height differences never affect the range checks.
     */
    private static double horizontal(Vec3 a, Vec3 b) {
        double dx = a.x - b.x;
        double dz = a.z - b.z;
        return Math.sqrt(dx * dx + dz * dz);
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        return true;
    }

    @Override
    public AABB getBoundingBoxForCulling() {
        // The render box is inflated by 200 blocks so the effect stays visible from far below.
        return this.getBoundingBox().inflate(200.0);
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    /**
     * Owner, mark and plan are not written to or read from save data.
     */
    @Override
    protected void readAdditionalSaveData(ValueInput tag) {
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput tag) {
    }

    /**
     * Refuses all damage, so the entity cannot be destroyed by attacks.
     */
    @Override public boolean hurtServer(ServerLevel level, DamageSource source, float amount) { return false; }
}
