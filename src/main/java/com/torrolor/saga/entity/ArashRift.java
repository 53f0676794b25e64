/*
 * Defines a short-lived entity that plays a straight lightning strike along a line on the ground,
 * with a slight wobble. start() places it and stores a synced heading. dir(), along() and
 * strikeAlong() then turn a tick count into a point on that line. The server-side tick() runs a
 * fixed timeline: opening sounds, ground markers at tick 10, then a bolt every other tick from 22
 * to 66 that damages nearby living entities. At tick 86 the entity removes itself.
 */
package com.torrolor.saga.entity;

import com.torrolor.saga.compat.CullBox;
import com.torrolor.saga.compat.Nbt;
import com.torrolor.saga.fx.BossFx;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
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
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class ArashRift extends Entity implements CullBox {

    public static final double LENGTH = 30.0;
    public static final double SKY = 18.0;
    /**
     * Tick timings: OPEN only stretches the marker lifetime, and LIFE is the tick at which the
     * entity is discarded.
     */
    public static final int OPEN = 14, LIFE = 86;
    public static final int STRIKE_FROM = 22, STRIKE_TO = 66;
    public static final float DAMAGE = 30.0F;

    /**
     * The heading is synced so that client-side dir() calls, such as the culling box, follow the
     * same line as the server.
     */
    private static final EntityDataAccessor<Float> DATA_YAW = SynchedEntityData.defineId(ArashRift.class, EntityDataSerializers.FLOAT);

    @Nullable private UUID owner;

    public ArashRift(EntityType<? extends ArashRift> type, Level level) {
        super(type, level);
        this.noPhysics = true;
    }

    /**
     * Call this before the first tick, because the owner and heading default to null and 0. The
     * yaw uses Minecraft's convention: a horizontal of (0,0,1) gives atan2(0,1)=0, and
     * directionFromRotation(0,0) returns (0,0,1).
     */
    public void start(Entity instigator, Vec3 origin, Vec3 horizontal) {
        this.owner = instigator.getUUID();
        this.setPos(origin.x, origin.y, origin.z);
        float yaw = (float) (Mth.atan2(-horizontal.x, horizontal.z) * Mth.RAD_TO_DEG);
        this.setYRot(yaw);
        this.entityData.set(DATA_YAW, yaw);
    }

    public Vec3 dir() { return Vec3.directionFromRotation(0.0F, entityData.get(DATA_YAW)); }

    /**
     * Gives a wobble phase in 0.00 to 9.99 that depends on position. For example, x=10 and z=20
     * gives floor(70+260)=330, which becomes 3.3.
     */
    public float seed() { return Math.floorMod((long) Math.floor(getX() * 7.0 + getZ() * 13.0), 1000L) * 0.01F; }

    /** 边缘带正弦抖动，裂隙不是直直一刀。 */
    public Vec3 along(double s) {
        Vec3 d = dir();
        // Horizontal unit vector at a right angle to the line, used to push points sideways by up
        // to 0.8 blocks.
        Vec3 across = new Vec3(-d.z, 0, d.x);
        Vec3 flat = position().add(d.scale(s)).add(across.scale(0.8 * Math.sin(s * 0.23 + seed())));
        return flat;
    }

    /** 落雷沿裂隙从一端扫到另一端，再折返回来。 */
    public double strikeAlong(int tick) {
        // Only even offsets from STRIKE_FROM arrive here, so idx runs 0..22 and the half is 11.
        // Tick 22 gives t=0 and s=-13, tick 44 gives t=1 and s=+13, and tick 66 gives s=-13 again.
        int idx = (tick - STRIKE_FROM) / 2;
        int steps = (STRIKE_TO - STRIKE_FROM) / 2;
        double t = idx <= steps / 2 ? idx / (steps / 2.0) : 1.0 - (idx - steps / 2) / (steps / 2.0);
        return (t - 0.5) * (LENGTH - 4);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) { builder.define(DATA_YAW, 0.0F); }

    @Override
    public void tick() {
        super.tick();
        if (!(level() instanceof ServerLevel sl)) return;
        int t = tickCount;

        if (t == 1) {
            sl.playSound(null, getX(), getY() + SKY, getZ(), SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.HOSTILE, 6.0F, 0.5F);
            sl.playSound(null, getX(), getY(), getZ(), SoundEvents.BEACON_ACTIVATE, SoundSource.HOSTILE, 4.0F, 0.6F);
        }
        // Thirteen markers, spaced every 2.5 blocks from -15 to +15, each lasting OPEN+20=34
        // ticks.
        if (t == 10) for (double s = -LENGTH / 2; s <= LENGTH / 2; s += 2.5) BossFx.target(sl, 8, ground(sl, along(s)), 1.8F, OPEN + 20);

        // Inclusive bounds give 23 strikes in all.
        if (t >= STRIKE_FROM && t <= STRIKE_TO && (t - STRIKE_FROM) % 2 == 0) {
            Vec3 target = along(strikeAlong(t));
            Vec3 g = ground(sl, target);
            // 雷从空中劈向地面。
            Vec3 sky = target.add(0, SKY, 0);
            BossFx.bolt(sl, 8, new Vec3(sky.x, getY() + SKY, sky.z), g, 1.3F);
            // Impacts fall on every second strike and thunder on every third, so the extra effects
            // come less often than the bolts.
            if ((t - STRIKE_FROM) % 4 == 0) BossFx.impact(sl, 8, g, 1.1F);
            sl.playSound(null, g.x, g.y, g.z, SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.HOSTILE, 2.0F, 0.8F + random.nextFloat() * 0.2F);
            if ((t - STRIKE_FROM) % 6 == 0) sl.playSound(null, g.x, g.y + 10, g.z, SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.HOSTILE, 2.5F, 0.8F);

            // Resolving the owner on each strike means the owner is left out of the hits and is
            // credited as the damage source while it is still loaded.
            Entity src = owner == null ? null : sl.getEntity(owner);
            // The hit box around the ground point is 5.2 blocks wide and 6 tall.
            for (LivingEntity living : sl.getEntitiesOfClass(LivingEntity.class, new AABB(g, g).inflate(2.6, 3.0, 2.6),
                    e -> e.isAlive() && e != src)) {
                if (living instanceof Player p && (p.isCreative() || p.isSpectator())) continue;
                // Entities still inside their invulnerability window are skipped, so two strikes
                // close together in time can't both hit the same target.
                if (living.getInvulnerableTime() > 0) continue;
                living.hurt(damageSources().indirectMagic(this, src), DAMAGE);
                living.igniteForSeconds(3.0F);
                living.setDeltaMovement(living.getDeltaMovement().add(0, 0.5, 0));
                // Flags the upward push for syncing to clients.
                living.syncVelocity = true;
            }
            BossFx.shake(sl, g, 18.0, 0.35F);
        }

        if (t >= LIFE) this.discard();
    }

    private Vec3 ground(ServerLevel sl, Vec3 xz) {
        // Scans down from 6 blocks above the point for 16 blocks. It returns the top of the first
        // block with collision, or the floored height if there is none.
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos(Mth.floor(xz.x), Mth.floor(xz.y) + 6, Mth.floor(xz.z));
        for (int i = 0; i < 16; i++) {
            if (!sl.getBlockState(m).getCollisionShape(sl, m).isEmpty()) return new Vec3(xz.x, m.getY() + 1.0, xz.z);
            m.move(0, -1, 0);
        }
        return new Vec3(xz.x, Math.floor(xz.y), xz.z);
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) { return true; }

    @Override
    public AABB getBoundingBoxForCulling() {
        // Covers the whole line, padded by 6 blocks, and stretches upward to include the bolts
        // that start SKY blocks above.
        return new AABB(along(-LENGTH / 2), along(LENGTH / 2)).inflate(6.0).expandTowards(0, SKY + 6, 0);
    }

    @Override public boolean isPickable() { return false; }
    @Override protected void readAdditionalSaveData(ValueInput input) { Nbt.read(input); }
    @Override protected void addAdditionalSaveData(ValueOutput output) { Nbt.write(output, new CompoundTag()); }
    /**
     * Returning false means the entity takes no damage.
     */
    @Override public boolean hurtServer(ServerLevel level, DamageSource source, float amount) { return false; }
}
