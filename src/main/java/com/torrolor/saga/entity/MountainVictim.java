/*
 * A stationary, gravity-free mob that rises out of the ground and lives only as long as its owning
 * MountainEntity can be found. hang spawns it and records the owner's UUID and the tick its rise
 * began. Every tenth server tick, tick looks the owner up, pings it, and copies the owner's
 * phase-two state into a synced drained flag that clients show as bleeding. Death, a dead owner,
 * or more than 6000 ticks without finding the owner all lead to release, which plays effects,
 * tells the owner who freed it, and discards the entity.
 */
package com.torrolor.saga.entity;

import com.torrolor.saga.compat.Nbt;
import com.torrolor.saga.registry.AosoEntities;
import com.torrolor.saga.registry.AosoSounds;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

/**
 * A stationary victim bound to a {@link MountainEntity} through the owner UUID.
 * Only players can hurt it; when it dies or loses its owner it is released and
 * the owner is told which player freed it.
 */
public class MountainVictim extends Mob {

    /**
     * Synced so clients can bleed; the server sets it only in tick, from the owner's isPhaseTwo.
     */
    private static final EntityDataAccessor<Boolean> DATA_DRAINED =
            SynchedEntityData.defineId(MountainVictim.class, EntityDataSerializers.BOOLEAN);
    /**
     * Holds the tickCount at which rising began; risen measures elapsed ticks from it.
     */
    private static final EntityDataAccessor<Integer> DATA_RISE =
            SynchedEntityData.defineId(MountainVictim.class, EntityDataSerializers.INT);

    /**
     * Stays null until hang or a load sets it, and owner() then always returns null.
     */
    @Nullable private UUID owner;
    
    /**
     * Grows by 10 per server check while the owner is missing and resets to 0 once it is found
     * again.
     */
    private int lostFor;

    public MountainVictim(EntityType<? extends MountainVictim> type, Level level) {
        super(type, level);
        // Together with the zeroed motion in tick and the disabled pushing, this keeps the victim
        // fixed in place.
        this.setNoGravity(true);
        this.setPersistenceRequired();
    }

    /**
     * Zero movement speed and full knockback resistance mean hits never move it.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 40.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.0D);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_DRAINED, false);
        builder.define(DATA_RISE, 0);
    }

    /** Spawns a victim at {@code pos} bound to {@code owner}; returns null if it could not be created. */
    @Nullable
    public static MountainVictim hang(ServerLevel level, MountainEntity owner, Vec3 pos, @Nullable Component name) {
        // If creation fails, nothing is spawned and no effects play.
        MountainVictim victim = AosoEntities.MOUNTAIN_VICTIM.get().create(level, EntitySpawnReason.EVENT);
        if (victim == null) return null;

        final int x = Mth.floor(pos.x);
        final int z = Mth.floor(pos.z);

        final int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        // Snaps to the surface only when it is within 6 blocks: for pos.y 70.4, a surface at 73
        // gives h 73, but a surface at 80 (9.6 away) keeps h 70.
        int h = Math.abs(y - pos.y) > 6.0D ? Mth.floor(pos.y) : y;
        victim.snapTo(pos.x, h, pos.z, level.getRandom().nextFloat() * 360.0F, 0.0F);
        victim.yBodyRot = victim.yHeadRot = victim.getYRot();
        victim.owner = owner.getUUID();
        // The rise starts at the entity's current tickCount, so risen begins at 0.
        victim.entityData.set(DATA_RISE, victim.tickCount);

        // Optional name, wrapped in the victim's translatable name; kept hidden.
        if (name != null) {
            // The given name goes in as an argument of the victim's translatable name.
            victim.setCustomName(Component.translatable("entity.aoso.mountain_victim.of", name));
            victim.setCustomNameVisible(false);
        }

        level.addFreshEntity(victim);

        level.playSound(null, pos.x, h, pos.z, AosoSounds.MOUNTAIN_ERUPT.get(),
                SoundSource.HOSTILE, 1.8F, 0.75F);
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.ROOTED_DIRT.defaultBlockState()),
                pos.x, h + 0.3D, pos.z, 30, 0.4D, 0.4D, 0.4D, 0.2D);
        level.sendParticles(MountainEntity.BLOOD, pos.x, h + 1.2D, pos.z, 20, 0.3D, 0.6D, 0.3D, 0.02D);
        return victim;
    }

    public boolean isDrained() {
        return this.entityData.get(DATA_DRAINED);
    }

    /** How far the victim has risen out of the ground (0→1). */
    public float risen(float partialTick) {
        // Rising takes 14 ticks: 7 ticks after the start with partialTick 0 gives 0.5, and 14 or
        // more gives 1. After a reload the start is -100, so this is already 1.
        return Mth.clamp((this.tickCount - this.entityData.get(DATA_RISE) + partialTick) / 14.0F, 0.0F, 1.0F);
    }

    @Nullable
    public MountainEntity owner() {
        // UUID lookup needs a ServerLevel, so clients always get null; the same happens if the
        // entity is unloaded or is not a MountainEntity.
        if (owner == null || !(level() instanceof ServerLevel sl)) return null;
        return sl.getEntity(owner) instanceof MountainEntity m ? m : null;
    }

    @Override
    public void tick() {
        super.tick();
        setDeltaMovement(Vec3.ZERO);

        // Client: slowly bleeds while drained
        if (level().isClientSide()) {
            if (isDrained() && random.nextInt(2) == 0) {
                level().addParticle(MountainEntity.BLOOD, getRandomX(0.5D), getY() + 0.6D + random.nextDouble() * 1.2D, getRandomZ(0.5D), 0.0D, -0.02D, 0.0D);
            }
            // Clients return here and never run the owner logic below.
            return;
        }
        
        // Owner checks run every tenth tick, which is why lostFor steps by 10.
        if (tickCount % 10 != 0) return;

        final MountainEntity o = owner();
        if (o == null || !o.isAlive()) {
            
            // A found but dead owner releases at once; an owner that cannot be found releases only
            // once lostFor passes 6000. Both cases credit no player.
            if ((lostFor += 10) > 6000 || (o != null && !o.isAlive())) {
                
                release(null);
            }
            return;
        }
        lostFor = 0;
        // The ping comes before the drained sync, so the owner sees this victim before its flag
        // changes.
        o.victimPing(this);

        
        boolean drained = o.isPhaseTwo();
        // Writes only on change, and the glowing outline always follows the drained flag.
        if (drained != isDrained()) {
            this.entityData.set(DATA_DRAINED, drained);
            this.setGlowingTag(drained);
        }
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (level().isClientSide()) return false;
        // Breakable only by the player
        final boolean byPlayer = source.getEntity() instanceof Player
                || (source.getEntity() instanceof OwnableEntity oe && oe.getOwner() instanceof Player)
                || (source.getDirectEntity() instanceof Projectile p && p.getOwner() instanceof Player);
        // Damage with no player behind it is dropped unless its type bypasses invulnerability. A
        // player counts as the attacker, as the owner of an ownable entity, or as a projectile's
        // owner.
        if (!byPlayer && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;

        final boolean hurt = super.hurtServer(level, source, amount);
        // Blood shows only when the parent accepted the damage.
        if (hurt && level() instanceof ServerLevel sl) {
            sl.sendParticles(MountainEntity.BLOOD, getX(), getY(0.6D), getZ(), 10, 0.3D, 0.5D, 0.3D, 0.0D);
        }
        return hurt;
    }

    @Override
    public void die(DamageSource source) {
        super.die(source);
        // Credits a player who hit directly, or the player who owns the killing projectile. Kills
        // by an ownable entity credit no one.
        release(source.getEntity() instanceof Player p
                ? p : source.getDirectEntity() instanceof Projectile pr && pr.getOwner() instanceof Player p2 ? p2 : null);
    }

    private void release(@Nullable Player killer) {
        // Clients play no effects and tell no owner.
        if (!(level() instanceof ServerLevel sl)) return;
        sl.playSound(null, getX(), getY(), getZ(), AosoSounds.MOUNTAIN_ROOT_CUT.get(),
                SoundSource.HOSTILE, 2.0F, 0.9F + random.nextFloat() * 0.2F);
        sl.sendParticles(MountainEntity.BLOOD, getX(), getY(0.5D), getZ(), 40, 0.3D, 0.8D, 0.3D, 0.05D);
        sl.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.ROOTED_DIRT.defaultBlockState()),
                getX(), getY() + 0.8D, getZ(), 25, 0.3D, 0.7D, 0.3D, 0.1D);
        sl.sendParticles(ParticleTypes.SOUL, getX(), getY(0.7D), getZ(), 6, 0.2D, 0.3D, 0.2D, 0.03D);
        final MountainEntity o = owner();
        // The owner is told before the discard, while this entity is still in the level, and only
        // a ServerPlayer is passed as the freer.
        if (o != null) o.victimFreed(this, killer instanceof ServerPlayer sp ? sp : null);
        // The guard avoids discarding an entity that was already removed.
        if (!isRemoved()) this.discard();
    }

    @Override
    protected void tickDeath() {
        // Removing at once on the server replaces the usual death delay.
        if (!level().isClientSide() && !isRemoved()) remove(Entity.RemovalReason.KILLED);
    }

    @Override
    public void addAdditionalSaveData(ValueOutput output) {
        // The owner goes into its own compound, which the Nbt helper writes beside the parent
        // data.
        final var tag = new CompoundTag();
        // The finally writes the compound even if the parent save throws; in that case it holds no
        // Owner.
        try {
            super.addAdditionalSaveData(output);
            if (owner != null) tag.store("Owner", UUIDUtil.CODEC, owner);
        } finally {
            Nbt.write(output, tag);
        }
    }

    @Override
    public void readAdditionalSaveData(ValueInput input) {
        final var tag = Nbt.read(input);
        super.readAdditionalSaveData(input);
        // A missing key leaves the current owner unchanged.
        if (tag.read("Owner", UUIDUtil.CODEC).isPresent()) {
            this.owner = tag.read("Owner", UUIDUtil.CODEC).orElse(null);
        }
        this.entityData.set(DATA_RISE, -100); // already risen on reload
        // Loaded data may carry a gravity setting, so no-gravity is set again.
        this.setNoGravity(true);
    }

    /**
     * With all pushing disabled, collisions cannot move the victim.
     */
    @Override public boolean isPushable() { return false; }
    @Override public void push(double x, double y, double z) {}
    @Override protected void doPush(Entity e) {}
    /**
     * It never despawns by distance, which matches setPersistenceRequired in the constructor.
     */
    @Override public boolean removeWhenFarAway(double distance) { return false; }
    @Override public boolean requiresCustomPersistence() { return true; }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return AosoSounds.MOUNTAIN_HURT.get();
    }
    /**
     * It is quieter and higher pitched than the defaults.
     */
    @Override protected float getSoundVolume() { return 0.6F; }
    @Override public float getVoicePitch() { return 1.5F; }
    
    /** Grey italic hint showing how many victims have been freed. */
    public static Component hint(int victims) {
        // The freed count fills the translation's argument.
        return Component.translatable("aoso.mountain_entity.freed", victims)
                .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC);
    }
}
