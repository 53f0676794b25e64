/*
 * A meteor entity that the server moves in a straight line from its start to its target over fall
 * ticks, setting its position by interpolation on each tick. It shows a target marker on tick 1
 * and a falling sound on tick 2, and lands on tick fall. The landing hurts, knocks back and
 * ignites living entities in range, throws rock shards and cracks the ground, then broadcasts
 * EVENT_LAND so clients call shakeHook. Clients only emit embers and move it by the synced
 * velocity. It is never saved, and it discards itself when it has no owner or outlives fall plus
 * 40 ticks.
 */
package com.torrolor.saga.underworld.lords;

import com.torrolor.saga.compat.Dmg;
import com.torrolor.saga.compat.Nbt;
import com.torrolor.saga.fx.BossFx;
import com.torrolor.saga.underworld.Underworld;

import java.util.function.BiConsumer;

import javax.annotation.Nullable;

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
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A falling meteor. It travels from its start point onto a target over a set number of ticks;
 * when it lands it throws up rubble and cracks the ground, and living things caught in the blast
 * are hurt, hurled and set alight. A target marker shows where it will come down.
 */
public class HellMeteor extends Entity {
    private static final EntityDataAccessor<Float> DATA_SIZE =
        SynchedEntityData.defineId(HellMeteor.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Boolean> DATA_SOUL =
        SynchedEntityData.defineId(HellMeteor.class, EntityDataSerializers.BOOLEAN);
    /**
     * Entity event id sent from land and matched in handleEntityEvent.
     */
    private static final byte EVENT_LAND = 60;

    /** Called on the client when a meteor lands, so the landing can shake the camera nearby. */
    public static BiConsumer<Float, Vec3> shakeHook = (i, at) -> {};

    /**
     * Used as the damage source and left out of the blast; meteors built from the type alone have
     * none and are discarded on their first server tick.
     */
    @Nullable private Mob owner;
    private Vec3 from = Vec3.ZERO;
    private Vec3 to = Vec3.ZERO;
    /**
     * Ticks from launch to landing; it also sets the per-tick step and how long the target marker
     * lasts.
     */
    private int fall = 30;
    private float damage = 16;

    public HellMeteor(EntityType<? extends HellMeteor> type, Level level) {
        super(type, level);
        // With no physics the position is set directly each tick instead of being moved by
        // collision.
        this.noPhysics = true;
    }

    public HellMeteor(ServerLevel level, Mob owner, Vec3 from, Vec3 to, float size, int fall,
                      float damage, boolean soul) {
        this(UnderworldLords.HELL_METEOR.get(), level);
        this.owner = owner;
        this.from = from;
        this.to = to;
        this.fall = fall;
        this.damage = damage;
        this.entityData.set(DATA_SIZE, size);
        this.entityData.set(DATA_SOUL, soul);
        snapTo(from.x, from.y, from.z, 0, 0);
        // Per-tick velocity: a drop of 30 blocks over 30 ticks gives 1 block per tick downward.
        setDeltaMovement(to.subtract(from).scale(1.0 / fall));
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        b.define(DATA_SIZE, 1f);
        b.define(DATA_SOUL, false);
    }

    public float size() { return entityData.get(DATA_SIZE); }
    public boolean soul() { return entityData.get(DATA_SOUL); }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide()) {
            Vec3 p = position();
            // a little heat trail as it comes down
            if (random.nextInt(2) == 0)
                level().addParticle(Underworld.EMBER.get(), p.x, p.y, p.z,
                    (random.nextDouble() - 0.5) * 0.2, 0.1, (random.nextDouble() - 0.5) * 0.2);
            // Between server updates the client moves it ahead by the synced velocity.
            setPos(p.add(getDeltaMovement()));
            return;
        }
        ServerLevel level = (ServerLevel) level();
        // land normally discards it when tickCount reaches fall; the 40 extra ticks are a fallback
        // limit.
        if (owner == null || tickCount > fall + 40) { discard(); return; }

        // Clamped to 1 so the meteor never passes the target; with fall 30, tick 15 puts it
        // halfway.
        float k = Math.min(1f, tickCount / (float) fall);
        Vec3 p = from.lerp(to, k);
        Vec3 dir = to.subtract(from).scale(1.0 / fall);
        setPos(p.x, p.y, p.z);
        setDeltaMovement(dir);
        // Forces the new position to be sent to clients every tick.
        needsSync = true;

        // The marker grows with size, 4.5 across at size 1, and lasts fall ticks so it fades as
        // the meteor lands.
        if (tickCount == 1) BossFx.target(level,
            TitanFx.pal(soul()), to, 1.0f + 3.5f * size(), fall);
        if (tickCount == 2) level.playSound(null, to.x, to.y + 6, to.z,
            UnderworldLords.TITAN_METEOR_FALL.get(), SoundSource.HOSTILE, 3.0f,
            0.9f + level.getRandom().nextFloat() * 0.2f);

        if (tickCount >= fall) land(level);
    }

    private void land(ServerLevel level) {
        Vec3 at = to;
        float s = size();
        // Blast radius grows with size: size 1 gives 3.7.
        double blast = 2.6 + 1.1 * s;
        TitanFx.impact(level, at, 0.9f + 0.4f * s, soul());
        level.playSound(null, at.x, at.y, at.z, UnderworldLords.TITAN_METEOR_LAND.get(),
            SoundSource.HOSTILE, 4.0f, 0.8f + level.getRandom().nextFloat() * 0.2f);
        BossFx.flare(level, TitanFx.pal(soul()), at.add(0, 1.2, 0), 2.0f + s);
        // Damage and scatter, falling off over the blast.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(at, at).inflate(blast, 3, blast))) {
            // The owner, Hades and Hefastos are never hurt by the blast.
            if (e == owner || !e.isAlive() || e instanceof Hades || e instanceof Hefastos) continue;
            if (e instanceof Player p && (p.isSpectator() || p.isCreative())) continue;
            double d = e.position().distanceTo(at);
            if (d > blast + 0.5) continue;
            // Linear falloff with a floor of 0.4: with blast 3.7, an entity 2.1 away gets 1 −
            // 2.1/4.2 = 0.5, so 8 of 16 damage.
            float f = (float) Math.max(0.4, 1 - d / (blast + 0.5));
            // Only entities that actually took damage are knocked back and set alight.
            if (!Dmg.hurt(e, owner.damageSources().mobAttack(owner), damage * f)) continue;
            Vec3 out = e.position().subtract(at).multiply(1, 0, 1);
            // An entity right on the impact point has no horizontal direction, so it is only
            // lifted.
            Vec3 away = out.lengthSqr() < 1e-4 ? Vec3.ZERO : out.normalize();
            e.setDeltaMovement(e.getDeltaMovement().add(away.x * 1.0 * f, 0.7 * f, away.z * 1.0 * f));
            e.syncVelocity = true;
            e.igniteForSeconds(5);
        }
        // The blast throws up rubble all round, and cracks the earth.
        BlockState floor = TitanFx.floorAt(level, at);
        // Shard count grows with size, 6 at size 1; they are spaced evenly round the circle with
        // up to 0.6 radians of jitter, at 0.55 to 0.85 of the blast radius.
        int n = 4 + (int) (s * 2);
        for (int i = 0; i < n; i++) {
            double u = i * Math.PI * 2 / n + level.getRandom().nextDouble() * 0.6;
            double r = blast * (0.55 + level.getRandom().nextDouble() * 0.3);
            Vec3 q = at.add(Math.cos(u) * r, 0, Math.sin(u) * r);
            // Each shard sits on the ground height at its spot and is turned 90 degrees from its
            // angle round the centre.
            TitanRock.shard(level,
                new Vec3(q.x, TitanFx.groundY(level, q.x, q.y, q.z), q.z),
                (float) (u * Mth.RAD_TO_DEG) + 90,
                floor,
                0.8f + level.getRandom().nextFloat() * 0.7f,
                1.0f + level.getRandom().nextFloat() * 1.0f,
                0.6f + level.getRandom().nextFloat() * 0.5f,
                70 + level.getRandom().nextInt(30), 3);
        }
        // Two cracks at random angles, their extents scaled from the blast radius.
        TitanRock.crack(level, at, level.getRandom().nextFloat() * 360, blast * 0.9, blast * 0.9, 90, soul());
        TitanRock.crack(level, at, level.getRandom().nextFloat() * 360, blast * 0.35, blast * 1.6, 90, soul());

        // Sent before discard so clients still get the event for this entity.
        level.broadcastEntityEvent(this, EVENT_LAND);
        discard();
    }

    @Override
    public void handleEntityEvent(byte id) {
        // Shake strength grows with size: size 1 gives 0.85 at the meteor's position.
        if (id == EVENT_LAND) shakeHook.accept(0.55f + 0.30f * size(), position());
        else super.handleEntityEvent(id);
    }

    @Override public boolean isPickable() { return false; }
    @Override public boolean shouldBeSaved() { return false; }
    /**
     * Rendered only within 200 blocks.
     */
    @Override public boolean shouldRenderAtSqrDistance(double d) { return d < 200 * 200; }

    @Override protected void readAdditionalSaveData(ValueInput in) { Nbt.read(in); }
    @Override protected void addAdditionalSaveData(ValueOutput out) { Nbt.write(out, new CompoundTag()); }

    /**
     * Soul soil for soul meteors, magma block otherwise.
     */
    public static BlockState core(boolean soul) {
        return soul ? Blocks.SOUL_SOIL.defaultBlockState() : Blocks.MAGMA_BLOCK.defaultBlockState();
    }

    /**
     * The meteor itself can never be damaged.
     */
    @Override public boolean hurtServer(ServerLevel level, DamageSource src, float amt) { return false; }
}
