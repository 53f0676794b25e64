/*
 * Short-lived entity with no physics that waits a synced delay and then erupts. On the client it
 * shows glow motes while waiting. On the server it bursts particles and sound at eruption, damages
 * living things in a size-scaled box two ticks later, and discards itself LIFE ticks after
 * eruption. at() builds and configures one but does not add it to the level. It is never saved,
 * and if one is loaded it discards itself.
 */
package com.torrolor.saga.everglow;

import com.torrolor.saga.compat.Dmg;
import com.torrolor.saga.compat.Nbt;
import com.torrolor.saga.fx.BossFx;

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
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;

/** 水晶刺：从地面突起的水晶，延迟若干刻后刺出，对范围内实体造成伤害。 */
public class CrystalSpike extends Entity {
    public static final int RISE = 3;
    /**
     * Counted from eruption, so the total lifetime is delay plus LIFE ticks: a delay of 10 is
     * discarded at tickCount 44.
     */
    public static final int LIFE = 34;  // 突起后的存活时长

    /**
     * Delay and size are synced so the client computes the same age and scale as the server.
     */
    private static final EntityDataAccessor<Integer> DATA_DELAY = SynchedEntityData.defineId(CrystalSpike.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> DATA_SIZE = SynchedEntityData.defineId(CrystalSpike.class, EntityDataSerializers.FLOAT);

    /**
     * Stored as a UUID and resolved only at the damage tick. Null means no one is excluded and the
     * damage is magic.
     */
    @Nullable private UUID owner;
    /**
     * The default of 12 applies only when at() is not used.
     */
    private float damage = 12f;

    public CrystalSpike(EntityType<? extends CrystalSpike> type, Level level) {
        super(type, level);
        this.noPhysics = true;
    }

    /** 便捷构造：在 (x, y, z) 处放一根，delay 刻后突起；damage 为单发伤害。 */
    public static CrystalSpike at(Level level, double x, double y, double z, int delay, float size, @Nullable Entity owner, float damage) {
        CrystalSpike s = new CrystalSpike(EverglowLife.CRYSTAL_SPIKE.get(), level);
        // Random yaw. Pitch stays level.
        s.snapTo(x, y, z, level.getRandom().nextFloat() * 360f, 0f);
        s.entityData.set(DATA_DELAY, delay);
        s.entityData.set(DATA_SIZE, size);
        s.owner = owner == null ? null : owner.getUUID();
        s.damage = damage;
        return s;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        b.define(DATA_DELAY, 0);
        b.define(DATA_SIZE, 1f);
    }

    /**
     * Size scales the damage box and the particle spread, with a default of 1.
     */
    public float size() { return entityData.get(DATA_SIZE); }
    /** 自突起起的存活刻数（含插值）；负值表示还在 preview。 */
    public float age(float pt) { return tickCount + pt - entityData.get(DATA_DELAY); }

    @Override
    public void tick() {
        super.tick();
        // Age is negative while waiting. The checks below use equality, so eruption effects and
        // damage each fire at most once.
        int age = tickCount - entityData.get(DATA_DELAY);

        if (level().isClientSide()) {
            // preview 阶段淡淡的星尘提示
            if (age < 0 && random.nextInt(2) == 0) {
                level().addParticle(Everglow.GLOW_MOTE.get(), getRandomX(0.6), getY() + 0.05, getRandomZ(0.6), 0, 0.02, 0);
            }
            // The client stops here, so damage and discarding happen on the server only.
            return;
        }

        ServerLevel sl = (ServerLevel) level();
        float s = size();
        if (age == 0) {
            // 突起瞬间：地面碎裂 + 脆响 + 偶尔一簇星芒
            BlockState ground = sl.getBlockState(BlockPos.containing(getX(), getY() - 0.5, getZ()));
            // Fourteen break particles of the block half a block below, spread scaled by size.
            sl.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground), getX(), getY() + 0.2, getZ(), 14, 0.4 * s, 0.2, 0.4 * s, 0.2);
            // The flare appears on about one eruption in three, raised by 0.8 times size.
            if (random.nextInt(3) == 0) BossFx.flare(sl, 2, position().add(0, 0.8 * s, 0), 0.8f);
            sl.playSound(null, getX(), getY(), getZ(), EverglowLife.KEEPER_SPIKE.get(), SoundSource.HOSTILE, 1.2f, 0.9f + random.nextFloat() * 0.3f);
        }
        // Damage lands once, two ticks after eruption. The box is 1.6×size wide and 1.8×size tall
        // from the base: size 1.5 gives 2.4 by 2.7.
        if (age == 2) {
            // An owner that cannot be found becomes null, which drops both the owner exclusion and
            // mob-attack attribution.
            Entity own = owner == null ? null : sl.getEntity(owner);
            AABB box = new AABB(getX() - 0.8 * s, getY(), getZ() - 0.8 * s, getX() + 0.8 * s, getY() + 1.8 * s, getZ() + 0.8 * s);
            for (LivingEntity e : sl.getEntitiesOfClass(LivingEntity.class, box)) {
                // The owner, dead entities, Keepers and CrystalCrawlers are never hit.
                if (e == own || !e.isAlive() || e instanceof Keeper || e instanceof CrystalCrawler) continue;
                // Damage is credited to a living owner, and is magic otherwise. The upward push of
                // 0.75 applies only when Dmg.hurt returns true.
                if (Dmg.hurt(e, own instanceof LivingEntity lo ? damageSources().mobAttack(lo) : damageSources().magic(), damage)) {
                    e.push(0, 0.75, 0);
                    e.syncVelocity = true;
                }
            }
        }
        // Discards at LIFE ticks after eruption, or any later tick reached.
        if (age >= LIFE) discard();
    }

    /**
     * A loaded spike is discarded at once, so spikes never persist across loads.
     */
    @Override protected void readAdditionalSaveData(ValueInput in) { Nbt.read(in); discard(); }
    @Override protected void addAdditionalSaveData(ValueOutput out) { Nbt.write(out, new CompoundTag()); }
    @Override public boolean isPickable() { return false; }
    /**
     * Rendered at any distance.
     */
    @Override public boolean shouldRenderAtSqrDistance(double d2) { return true; }
    @Override public boolean shouldBeSaved() { return false; }

    /**
     * Any damage is refused, so the spike cannot be destroyed by attacks.
     */
    @Override public boolean hurtServer(ServerLevel l, DamageSource s, float d) { return false; }
}
