/*
 * A ceiling-hanging monster whose position is set directly by the server tick instead of by AI
 * goals or physics. An anchor block with a sturdy underside is found by searching upward, either
 * at spawn or on later ticks, and hangFrom stores it with the rest height and syncs its Y. Each
 * tick then steps a synced state byte through HANG, DROP and REEL, all centred on the anchor
 * column. The client uses only the synced bytes and the anchor Y, which threadLength turns into a
 * thread length. The anchor and rest height go into save data, and every 20 ticks the anchor's
 * underside is rechecked.
 */
package com.torrolor.saga.everglow;

import com.torrolor.saga.compat.Dmg;
import com.torrolor.saga.compat.Nbt;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * 垂泣魇 —— 倒挂在天花板锚点下方的怪物，靠一根线（{@link #threadLength}）吊着。
 * <p>不使用 AI 目标与寻路，位置完全由 tick 直接设置，碰撞只看 {@link #solidAt}。
 * <p>状态：{@link #HANG 倒悬} —&gt;（下方有玩家时 {@link #DROP 下坠}，贴到猎物则咬一口并下毒）
 * —&gt;（{@link #REEL 收线}）—&gt; 倒悬。
 * 锚点方块不再坚固时直接摔死。
 */
public class Dangler extends Monster {

    /**
     * Values of DATA_STATE and the cases of the switch in tick; they must stay distinct.
     */
    public static final byte HANG = 0;
    public static final byte DROP = 1;
    public static final byte REEL = 2;

    /**
     * Synced so the client can read the current state through state().
     */
    private static final EntityDataAccessor<Byte> DATA_STATE =
            SynchedEntityData.defineId(Dangler.class, EntityDataSerializers.BYTE);

    /** 锚点方块的 Y 坐标，同步给客户端用于画线；无锚点时为 NaN。 */
    private static final EntityDataAccessor<Float> DATA_ANCHOR_Y =
            SynchedEntityData.defineId(Dangler.class, EntityDataSerializers.FLOAT);

    /**
     * Null means no anchor was found yet; tick keeps searching while it is null.
     */
    @Nullable
    private BlockPos anchor;
    /** 悬停时的目标 Y 坐标。 */
    private double hangY;
    /** 收线后再次扫描猎物前的冷却（tick）。 */
    private int cd;
    /** 当前盯上的猎物。 */
    @Nullable
    private Player prey;

    /**
     * Gravity is off because tick places the body directly; it is only switched back on when no
     * anchor can be found.
     */
    public Dangler(EntityType<? extends Dangler> type, Level level) {
        super(type, level);
        this.setNoGravity(true);
        this.xpReward = 6;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 14.0D)
                .add(Attributes.ATTACK_DAMAGE, 4.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0D)
                .add(Attributes.FOLLOW_RANGE, 16.0D);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_STATE, HANG);
        // NaN makes threadLength return 0 until hangFrom runs or save data is loaded.
        builder.define(DATA_ANCHOR_Y, Float.NaN);
    }

    @Override
    protected void registerGoals() {
        // 不注册目标 —— 捕食由 tick 里直接驱动。
    }

    public byte state() {
        return this.entityData.get(DATA_STATE);
    }

    /** 从锚点到虫体的线长，无锚点时为 0。 */
    public float threadLength(float partialTick) {
        float ay = this.entityData.get(DATA_ANCHOR_Y);
        if (Float.isNaN(ay)) return 0.0F;
        // The 0.906 offset matches hangFrom. Example: anchor at Y 64 with length 3 gives hangY
        // 60.094, so bodyY is 61 and the thread is 64 - 61 = 3, measured from the anchor block's
        // bottom face.
        double bodyY = Mth.lerp(partialTick, this.yo, this.getY()) + 0.906;
        return (float) Math.max(0, ay - bodyY);
    }

    /** 挂到锚点方块下方 lengthFromTop 格处。 */
    public void hangFrom(BlockPos pos, double lengthFromTop) {
        // Stored as immutable so a mutable position passed by the caller cannot move the anchor
        // later.
        this.anchor = pos.immutable();
        this.hangY = pos.getY() - 0.906 - lengthFromTop;
        this.entityData.set(DATA_ANCHOR_Y, (float) pos.getY());
        // Centres the body under the anchor block with a random yaw.
        this.snapTo(pos.getX() + 0.5, hangY, pos.getZ() + 0.5,
                this.random.nextFloat() * 360F, 0F);
    }

    @Override
    @Nullable
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor accessor, DifficultyInstance difficulty,
                                        EntitySpawnReason reason, @Nullable SpawnGroupData data) {
        data = super.finalizeSpawn(accessor, difficulty, reason, data);
        if (this.anchor == null) {
            // 向上最多 39 格寻找底面坚固的锚点方块
            BlockPos at = this.blockPosition();
            // Checks the blocks 1 to 39 above and stops at the first one whose underside is
            // sturdy.
            for (int i = 1; i < 40; i++) {
                BlockPos up = at.above(i);
                if (accessor.getBlockState(up).isFaceSturdy(accessor, up, Direction.DOWN)) {
                    // 线长取 3~7 格，但不超过到锚点的距离
                    hangFrom(up, Math.min(i - 1.0, 3.0 + this.random.nextInt(5)));
                    break;
                }
            }
        }
        return data;
    }

    @Override
    public void tick() {
        super.tick();
        // All behaviour runs on the server; clients only see the synced state and anchor Y.
        if (this.level().isClientSide()) return;
        ServerLevel level = (ServerLevel) this.level();

        if (this.anchor == null) {
            // 没有锚点时再找一次，仍找不到就恢复重力
            finalizeSpawn(level, level.getCurrentDifficultyAt(this.blockPosition()),
                    EntitySpawnReason.TRIGGERED, null);
            if (this.anchor == null) {
                // Still anchorless: gravity lets it fall like a normal mob, and the search repeats
                // next tick.
                this.setNoGravity(false);
                return;
            }
        }

        // 锚点不再坚固 → 直接摔死
        if (this.tickCount % 20 == 0 && !level.getBlockState(this.anchor)
                .isFaceSturdy(level, this.anchor, Direction.DOWN)) {
            // Checked only every 20th tick, so up to 19 ticks may pass after the anchor breaks.
            // 100 damage is far above the 14 maximum health. Returning skips all movement this
            // tick.
            this.hurt(this.damageSources().fall(), 100F);
            return;
        }

        // Counts down in every state, but only HANG waits for it to reach 0.
        if (this.cd > 0) this.cd--;
        double cx = this.anchor.getX() + 0.5;
        double cz = this.anchor.getZ() + 0.5;

        switch (state()) {
            case HANG -> {
                // 悬停时小幅晃动
                double sway = 0.08 * Mth.sin(this.tickCount * 0.05f);
                // The x position sways by up to 0.08. Y closes 10% of the gap each tick toward
                // hangY, with a bob of up to 0.15.
                this.setPos(cx + sway, Mth.lerp(0.1, this.getY(), hangY + 0.15 * Mth.sin(this.tickCount * 0.07f)), cz);
                // Velocity is cleared so motion from super.tick cannot build up against the
                // directly set position.
                this.setDeltaMovement(Vec3.ZERO);
                // Scans only on every 5th tick once the cooldown has ended.
                if (this.cd == 0 && this.tickCount % 5 == 0) scanPrey(level, cx, cz);
            }
            case DROP -> {
                // A missing or dead prey targets hangY. Since the body is at most 0.15 above
                // hangY, the 0.7 step already passes it, so the drop ends on the first tick.
                double tx = prey != null && prey.isAlive() ? prey.getEyeY() - 0.3 : hangY;
                // Drops 0.7 per tick, compared with 0.22 per tick while reeling.
                double y = this.getY() - 0.7; // 下落速度比收线快
                // Only the block just under the new centre point is tested. Any collision shape
                // stops the drop, even a partial one.
                if (y <= tx || solidAt(cx, y - 0.05, cz)) {
                    // 到达猎物高度或碰到方块：贴着猎物才咬
                    this.setPos(cx, Math.max(y, tx), cz);
                    // The prey's box is grown by 0.6 on every side. If it does not touch this
                    // body, the drop ends without a bite.
                    boolean hooked = prey != null && prey.getBoundingBox()
                            .inflate(0.6).intersects(this.getBoundingBox());
                    if (hooked) {
                        // Poison (70 ticks, amplifier 0) and the bite sound follow only when
                        // Dmg.hurt returns true.
                        if (Dmg.hurt(prey, this.damageSources().mobAttack(this),
                                (float) this.getAttributeValue(Attributes.ATTACK_DAMAGE))) {
                            prey.addEffect(new MobEffectInstance(MobEffects.POISON, 70, 0), this);
                            this.playSound(EverglowLife.DANGLER_BITE.get(), 1F, 1F);
                        }
                    }
                    // Reeling starts whether or not the bite landed.
                    setState(REEL);
                } else {
                    this.setPos(cx, y, cz);
                }
                this.setDeltaMovement(Vec3.ZERO);
            }
            case REEL -> {
                // 收线回到悬停高度
                double y = this.getY() + 0.22;
                // The climb is capped at hangY, but the check below uses the uncapped y, so HANG
                // resumes on the tick that would pass hangY.
                this.setPos(cx, Math.min(hangY, y), cz);
                this.setDeltaMovement(Vec3.ZERO);
                if (y >= hangY - 0.01) {
                    setState(HANG);
                    // Imposes a 50-tick pause before the next scan and forgets the prey.
                    this.cd = 50;
                    this.prey = null;
                }
            }
            default -> { }
        }
    }

    private boolean solidAt(double x, double y, double z) {
        BlockPos p = BlockPos.containing(x, y, z);
        VoxelShape shape = level().getBlockState(p).getCollisionShape(level(), p);
        // Any non-empty collision shape counts as solid, partial blocks included.
        return !shape.isEmpty();
    }

    private void scanPrey(ServerLevel level, double cx, double cz) {
        // A 5×5 column centred on the anchor, reaching from 24 below hangY to 0.5 below it.
        AABB box = new AABB(cx - 2.5, hangY - 24, cz - 2.5, cx + 2.5, hangY - 0.5, cz + 2.5);
        // The first living player in the list who is not in creative or spectator mode becomes the
        // prey, and the return stops the search there.
        for (Player player : level.getEntitiesOfClass(Player.class, box)) {
            if (player.isCreative() || player.isSpectator() || !player.isAlive()) continue;
            this.prey = player;
            setState(DROP);
            this.playSound(EverglowLife.DANGLER_DROP.get(), 1F, 1F);
            return;
        }
    }

    private void setState(byte state) {
        this.entityData.set(DATA_STATE, state);
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        boolean hit = super.hurtServer(level, source, amount);
        // Records the attacker only when damage actually landed, the state is HANG and the
        // attacker is a non-creative player.
        if (hit && state() == HANG && source.getEntity() instanceof Player player
                && !player.isCreative()) {
            // 记下攻击者为猎物
            this.prey = player;
        }
        return hit;
    }

    @Override
    public void die(DamageSource source) {
        super.die(source);
        // Particles are sent only from the server: 20 glow motes at mid-height and 5 end-rod
        // particles low on the body.
        if (level() instanceof ServerLevel level) {
            // 死亡粒子
            level.sendParticles(Everglow.GLOW_MOTE.get(), getX(), getY(0.5), getZ(),
                    20, 0.3, 0.3, 0.3, 0.05);
            level.sendParticles(ParticleTypes.END_ROD, getX(), getY(0.2), getZ(),
                    5, 0.2, 0.2, 0.2, 0.02);
        }
    }

    // ── 不被推、不摔、不被常规 despawn ──────────────────
    @Override
    public boolean isPushable() {
        return false;
    }

    /**
     * Empty so that touching other entities never pushes them.
     */
    @Override
    protected void doPush(Entity entity) {
    }

    /**
     * Ignores outside pushes so only tick decides the position.
     */
    @Override
    public void push(double x, double y, double z) {
    }

    @Override
    public boolean causeFallDamage(double fallDistance, float damageMultiplier, DamageSource source) {
        // No fall damage, including after gravity is restored.
        return false;
    }

    @Override
    protected void checkFallDamage(double y, boolean onGround, BlockState state, BlockPos pos) {
        // 不累计摔落距离
    }

    /**
     * Never despawns because of distance from players.
     */
    @Override
    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        return false;
    }

    // ── 存档 ────────────────────────────────────────
    @Override
    public void addAdditionalSaveData(ValueOutput output) {
        CompoundTag nbt = new CompoundTag();
        // The finally block hands the tag to Nbt.write even if super throws. HangY is stored only
        // alongside an anchor.
        try {
            super.addAdditionalSaveData(output);
            if (this.anchor != null) {
                nbt.put("Anchor", Nbt.pos(this.anchor));
                nbt.putDouble("HangY", this.hangY);
            }
        } finally {
            Nbt.write(output, nbt);
        }
    }

    @Override
    public void readAdditionalSaveData(ValueInput input) {
        // The custom tag is read before super runs.
        CompoundTag nbt = Nbt.read(input);
        super.readAdditionalSaveData(input);
        // Without a saved Anchor, anchor stays null and tick searches again. HangY falls back to
        // 0.0 if missing, and the synced anchor Y is restored so clients draw the thread again.
        nbt.read("Anchor", BlockPos.CODEC).ifPresent(p -> {
            this.anchor = p;
            this.hangY = nbt.getDoubleOr("HangY", 0.0);
            this.entityData.set(DATA_ANCHOR_Y, (float) p.getY());
        });
    }

    // ── 音效 ────────────────────────────────────────
    @Override
    protected SoundEvent getAmbientSound() {
        return EverglowLife.DANGLER_AMBIENT.get();
    }

    @Override
    public int getAmbientSoundInterval() {
        // Interval between ambient sounds, in ticks.
        return 220;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return EverglowLife.DANGLER_HURT.get();
    }

    @Override
    protected SoundEvent getDeathSound() {
        return EverglowLife.DANGLER_HURT.get();
    }
}
