/*
 * A root mob that MountainEntity summons, with its kind and owner set through setup. The server
 * counts its own life: kinds with a fixed lifetime are discarded when it runs out, while DRINK has
 * none. A DRINK root starts retracting once its owner can no longer be found and is discarded
 * RETRACT_TICKS later. Clients compute the emerged and curl values for rendering from tickCount
 * and the synced retract tick, and spawn drip particles. Only DRINK and CAGE take damage, and only
 * from the player side, and only CAGE can be stood on.
 */
package com.torrolor.saga.entity;

import com.torrolor.saga.registry.AosoSounds;

import javax.annotation.Nullable;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

/**
 * MountainEntity 召出的根须：无重力、不可推动、不存盘。按种类（苗头/尖刺/树干/笼）
 * 有不同的寿命与碰撞箱，到点收缩消失；种类见 {@link #setup}。笼可被站立碰撞。
 */
public class MountainRoot extends Mob {
    /**
     * Kind codes stored in the synced DATA_KIND byte. DRINK is the default before setup runs.
     */
    public static final byte DRINK = 0, SPIKE = 1, TRUNK = 2, CAGE = 3;
    /** 各种类的寿命（tick），到点移除。 */
    public static final int SPIKE_LIFE = 32, TRUNK_LIFE = 46, CAGE_LIFE = 90;
    /** 收缩所占 tick 数 */
    public static final int RETRACT_TICKS = 14;
    private static final EntityDataAccessor<Byte> DATA_KIND = SynchedEntityData.defineId(
            MountainRoot.class, EntityDataSerializers.BYTE);
    /**
     * Holds the owner's entity id, or -1 before setup. owner() looks it up again on every call.
     */
    private static final EntityDataAccessor<Integer> DATA_OWNER = SynchedEntityData.defineId(
            MountainRoot.class, EntityDataSerializers.INT);
    /** 收缩起点 tick（-1=未收缩）：同步给客户端渲染收缩 */
    private static final EntityDataAccessor<Integer> DATA_RETRACT = SynchedEntityData.defineId(
            MountainRoot.class, EntityDataSerializers.INT);

    /**
     * A server-only counter, raised once per server tick and compared with lifetime(). It is
     * separate from tickCount.
     */
    private int life;
    /**
     * The server's own retract start tick, or -1. It is kept next to DATA_RETRACT so that
     * retract() stays idempotent and the tick logic can time the discard.
     */
    private int retractAt = -1;

    public MountainRoot(EntityType<? extends MountainRoot> type, Level level) {
        super(type, level);
        this.setNoGravity(true); // 不受重力，钉在生成点
        this.setPersistenceRequired();
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 30.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.MOVEMENT_SPEED, 0.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Synced values start at DRINK with no owner and no retraction.
        builder.define(DATA_KIND, DRINK).define(DATA_OWNER, -1).define(DATA_RETRACT, -1);
    }

    /** 召出后立即调用：种类 + 归属 + 血量（hp≤0 时保持默认血量）。 */
    public void setup(MountainEntity owner, byte kind, float hp) {
        this.entityData.set(DATA_KIND, kind);
        this.entityData.set(DATA_OWNER, owner.getId());
        // 先设上限基础值，再补满血
        if (hp > 0) {
            AttributeInstance maxHealth = this.getAttribute(Attributes.MAX_HEALTH);
            // The base max health is raised before setHealth so the new health is not clamped to
            // the old maximum.
            if (maxHealth != null) maxHealth.setBaseValue(hp);
            this.setHealth(hp);
        }
        // Clients pick up the new kind through onSyncedDataUpdated, which refreshes there as well.
        this.refreshDimensions(); // 种类设定后刷一次，落到正确尺寸
    }

    public byte getKind() {
        return this.entityData.get(DATA_KIND);
    }

    public boolean isSpike() { return this.getKind() == SPIKE; }

    public boolean isCage() {return this.getKind() == CAGE;}

    /** 寿命 tick：到点即灭；0 表示无固定寿命。 */
    private int lifetime() {
        // DRINK and any unknown kind get 0, so they use the owner-loss retraction in tick instead
        // of a timer.
        return switch (this.getKind()) {
            case SPIKE -> SPIKE_LIFE;
            case TRUNK -> TRUNK_LIFE;
            case CAGE -> CAGE_LIFE;
            default -> 0;
        };
    }

    /** 树干/笼：细高碰撞箱；其余用默认尺寸。 */
    @Override
    protected EntityDimensions getDefaultDimensions(Pose pose) {
        return switch (this.getKind()) {
            case TRUNK -> EntityDimensions.scalable(1.3F, 3.3F).withEyeHeight(2.6F);
            case CAGE -> EntityDimensions.scalable(0.9F, 2.4F).withEyeHeight(2.0F);
            default -> super.getDefaultDimensions(pose);
        };
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {
        super.onSyncedDataUpdated(accessor);
        if (DATA_KIND.equals(accessor)) this.refreshDimensions();
    }

    public @Nullable MountainEntity owner() {
        // Returns null when the id is -1, when the entity is gone, or when it is not a
        // MountainEntity.
        return this.level().getEntity(this.entityData.get(DATA_OWNER)) instanceof MountainEntity mountain ? mountain : null;
    }

    /** 开始收缩（幂等）。 */
    public void retract() {
        if (this.retractAt < 0) {
            this.retractAt = this.tickCount;
            // The start tick is written to synced data as well, so clients animate the retraction
            // and retracting() turns true on both sides.
            this.entityData.set(DATA_RETRACT, this.tickCount);
        }
    }

    private boolean retracting() {return this.entityData.get(DATA_RETRACT) >= 0;}

    /** 展开高度 0~1（客户端渲染按此缩放 Y）——展开起势快，停留顶满，收缩逆放。 */
    public float emerged(float partialTick) {
        float t = this.tickCount + partialTick;
        byte kind = this.getKind();
        // Ticks to fully emerge: spike 3, trunk 4, cage 7, and 12 for DRINK.
        float grow = Mth.clamp(t / (kind == SPIKE ? 3.0F : kind == TRUNK ? 4.0F : kind == CAGE ? 7.0F : 12.0F), 0.0F, 1.0F);
        float retractT = 0.0F;
        int life = this.lifetime();
        // Kinds with a lifetime shrink over their last 10 ticks. Example: a spike (life 32) at t =
        // 27 has retractT = (27 - 22) / 10 = 0.5.
        if (life > 0) retractT = Mth.clamp((t - (life - 10)) / 10.0F, 0.0F, 1.0F);
        int rTick = this.entityData.get(DATA_RETRACT);
        // An explicit retraction runs over RETRACT_TICKS, and the larger of the two progress
        // values wins.
        if (rTick >= 0) retractT = Math.max(retractT, Mth.clamp((t - rTick) / (float) RETRACT_TICKS, 0.0F, 1.0F));
        // Example: grow 0.5 gives shown 0.75.
        float shown = 1.0F - (1.0F - grow) * (1.0F - grow); // 展开 ease-out
        if (kind == TRUNK && t < 7.0F) // 树干到顶轻颤（仅展开段）
            shown += 0.08F * Mth.sin(Mth.clamp((t - 3.0F) / 4.0F, 0.0F, 1.0F) * (float) Math.PI);
        // Example: retractT 0.5 scales the height by 0.75, and retractT 1 scales it to 0.
        return shown * (1.0F - retractT * retractT); // 收缩慢起后加速缩没
    }

    /** 卷曲度 0~1（客户端渲染用）：约 5 tick 后开始，11 tick 内平滑升到 1。 */
    public float curl(float partialTick) {
        float c = Mth.clamp((this.tickCount + partialTick - 5.0F) / 11.0F, 0.0F, 1.0F);
        // Smoothstep: at t = 10.5, c = 0.5 and the result is 0.5, while c = 0.25 gives 0.15625.
        return c * c * (3.0F - 2.0F * c);
    }

    @Override
    public void tick() {
        super.tick();
        // Velocity is cleared every tick on both sides, on top of having no gravity, so the root
        // stays where it spawned.
        this.setDeltaMovement(Vec3.ZERO);
        if (this.level().isClientSide()) {
            // 苗头冒汁
            if (this.getKind() == DRINK && this.random.nextInt(3) == 0) {
                this.level().addParticle(MountainEntity.BLOOD,
                        this.getRandomX(0.4), this.getY() + 0.8 + this.random.nextDouble() * 0.6,
                        this.getRandomZ(0.4), 0.0, 0.0, 0.0);
            }
            // 笼未收缩时向下滴汁
            if (this.isCage() && !this.retracting() && this.random.nextInt(6) == 0) {
                this.level().addParticle(MountainEntity.BLOOD,
                        this.getRandomX(0.5), this.getY() + 0.5 + this.random.nextDouble() * 1.5,
                        this.getRandomZ(0.5), 0.0, -0.03, 0.0);
            }
            return;
        }
        this.life++;
        int life = this.lifetime();
        if (life > 0) {
            // Kinds with a fixed lifetime are discarded when life reaches it, for example a spike
            // at 32. retract() does not shorten this; it only changes visuals, damage, picking and
            // collision.
            if (this.life >= life) this.discard();
            return;
        }
        // 无固定寿命：归属消失后开始收缩，收缩完毕后移除
        if (this.retractAt < 0 && this.owner() == null) this.retract();
        if (this.retractAt >= 0 && this.tickCount - this.retractAt >= RETRACT_TICKS) this.discard();
    }

    /** 仅笼可被碰撞（可站在上面）：展开 3 tick 后起、收缩前且寿命最后 8 tick 之前。 */
    @Override
    public boolean canBeCollidedWith(Entity entity) {
        // A cage is collidable from tick 3 until tickCount reaches 82.
        return this.isCage() && this.isAlive() && !this.retracting() && this.tickCount >= 3 && this.tickCount < CAGE_LIFE - 8;
    }

    /** 尖刺/树干及收缩中免疫伤害；其余只受玩家方（或无视无敌）的伤害。 */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // A spike, a trunk or any retracting root never takes damage.
        if (this.level().isClientSide() || this.isSpike() || this.getKind() == TRUNK || this.retracting()) return false;
        // 玩家本人、玩家的宠物或玩家射出的投射物才算
        Entity attacker = source.getEntity();
        // Damage counts as friendly when it comes from a player, a pet with a player owner, or a
        // projectile fired by a player.
        boolean friendly = attacker instanceof Player || attacker instanceof OwnableEntity o && o.getOwner() instanceof Player
                || source.getDirectEntity() instanceof Projectile p && p.getOwner() instanceof Player;
        if (friendly || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            boolean hurt = super.hurtServer(level, source, amount);
            // Particles and the hurt sound play only when the base accepts the damage.
            if (hurt && this.level() instanceof ServerLevel sl) {
                sl.sendParticles(MountainEntity.BLOOD, this.getX(), this.getY(0.5), this.getZ(), 8, 0.25, 0.4, 0.25, 0.0);
                sl.playSound(null, this.getX(), this.getY(), this.getZ(), AosoSounds.MOUNTAIN_HURT.get(),
                        SoundSource.HOSTILE, 0.8F, 1.5F);
            }
            return hurt;
        }
        return false;
    }

    @Override
    public void die(DamageSource source) {
        super.die(source);
        if (this.level() instanceof ServerLevel level) {
            level.playSound(null, this.getX(), this.getY(), this.getZ(),
                    AosoSounds.MOUNTAIN_ROOT_CUT.get(), SoundSource.HOSTILE, 2.0F, 0.9F + this.random.nextFloat() * 0.2F);
            level.sendParticles(MountainEntity.BLOOD, this.getX(), this.getY(0.5), this.getZ(), 40, 0.3, 0.8, 0.3, 0.05);
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.ROOTED_DIRT.defaultBlockState()),
                    this.getX(), this.getY() + 0.5, this.getZ(), 20, 0.3, 0.5, 0.3, 0.1);
        }
    }

    /** 死亡即移除，跳过默认的死亡动画 */
    @Override
    protected void tickDeath() {
        // Removed on the first death tick on the server, so no corpse lingers.
        if (!this.level().isClientSide() && !this.isRemoved()) this.remove(RemovalReason.KILLED);
    }

    @Override
    public boolean isPickable() {
        // A retracting root cannot be picked, and neither can a spike or a trunk at any time.
        return (this.isCage() || this.getKind() == DRINK) && !this.retracting();
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    /**
     * Left empty, so pushes such as the energy arrow burst knockback do not move a root.
     */
    @Override
    public void push(double x, double y, double z) {
    }

    /**
     * Left empty, so the root never pushes entities it touches.
     */
    @Override
    protected void doPush(Entity entity) {
    }

    @Override
    public boolean shouldBeSaved() {
        return false;
    } // 召唤物不落盘

    @Override
    public boolean removeWhenFarAway(double distance) {
        // Never despawns by distance and is not saved, so it ends only through its lifetime,
        // retraction or death.
        return false;
    }

    @Override
    public boolean canBeLeashed() {
        return false;
    }

    @Override
    protected @Nullable SoundEvent getHurtSound(DamageSource source) {
        return null; // 默认受击音静默；受击/死亡音由 hurtServer/die 播放
    }

    @Override
    protected float getSoundVolume() {
        return 0.6F;
    }

    @Override
    public float getVoicePitch() {
        return 1.4F;
    }
}
