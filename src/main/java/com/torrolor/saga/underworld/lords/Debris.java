package com.torrolor.saga.underworld.lords;

import com.torrolor.saga.compat.Nbt;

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
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

/** Cosmetic flung block — thrown into the air when a block is ruined. Gravity draws it back down,
 * then it pops like wreckage hitting the ground. The real block was already replaced beforehand
 * (so nothing can dupe it); this is purely the visual, and it despawns fast. */
public class Debris extends Entity {

    /**
     * The block state travels as its numeric id so clients can draw the flung block; block() turns
     * it back with Block.stateById.
     */
    private static final EntityDataAccessor<Integer> DATA_BLOCK =
            SynchedEntityData.defineId(Debris.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> DATA_SIZE =
            SynchedEntityData.defineId(Debris.class, EntityDataSerializers.FLOAT);

    /**
     * Each spin is rolled once per instance in -20..20 and is not synced, so server and client
     * roll their own values.
     */
    public float spinX = (random.nextFloat() - 0.5f) * 40f;
    public float spinZ = (random.nextFloat() - 0.5f) * 40f;

    public Debris(EntityType<? extends Debris> type, Level level) { super(type, level); }

    public static void fling(ServerLevel level, Vec3 at, BlockState state, Vec3 velocity, float size) {
        Debris d = new Debris(UnderworldLords.DEBRIS.get(), level);
        // The yaw is random in 0..360, so identical blocks do not tumble in step.
        d.snapTo(at.x, at.y, at.z, level.getRandom().nextFloat() * 360f, 0);
        d.entityData.set(DATA_BLOCK, Block.getId(state));
        d.entityData.set(DATA_SIZE, size);
        d.setDeltaMovement(velocity);
        level.addFreshEntity(d);
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder b) {
        b.define(DATA_BLOCK, Block.getId(Blocks.BLACKSTONE.defaultBlockState()));
        b.define(DATA_SIZE, 1f);
    }

    public BlockState block() { return Block.stateById(entityData.get(DATA_BLOCK)); }
    public float size() { return entityData.get(DATA_SIZE); }

    @Override public void tick() {
        super.tick();
        // Gravity of 0.06 per tick, then 1.5% drag. From rest, one tick gives a vertical speed of
        // -0.06 * 0.985 = -0.0591.
        Vec3 m = getDeltaMovement().add(0, -0.06, 0).scale(0.985);
        setDeltaMovement(m);
        move(MoverType.SELF, m);

        // Clients only shed particles; the landing and despawn checks below run on the server
        // alone.
        if (level().isClientSide()) {
            // Sheds a thin wisp of smoke and small licks of fire — hot furnace wreckage.
            if (random.nextInt(2) == 0)
                level().addParticle(ParticleTypes.SMOKE, getX(), getY() + 0.3, getZ(), 0, 0.02, 0);
            if (random.nextInt(5) == 0)
                level().addParticle(ParticleTypes.FLAME, getX(), getY() + 0.3, getZ(), 0, 0.01, 0);
            return;
        }

        // Despawn fast once it lands (or after a short lifetime / if it rolls clear off).
        if ((onGround() && tickCount > 3) || horizontalCollision || tickCount > 90 || isInLava()) {
            // Ground contact in the first three ticks is ignored, so debris spawned against the
            // ground is not discarded before it lifts.
            ServerLevel sl = (ServerLevel) level();
            sl.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, block()),
                    getX(), getY() + 0.3, getZ(), 18, 0.35, 0.25, 0.35, 0.15);
            // A small wisp rising off the wreckage where it lands.
            sl.sendParticles(ParticleTypes.SMOKE, getX(), getY() + 0.3, getZ(), 4, 0.3, 0.2, 0.3, 0.02);
            // The break sound plays one landing in four, so a large collapse does not pile up
            // sounds.
            if (random.nextInt(4) == 0)
                sl.playSound(null, blockPosition(), block().getSoundType().getBreakSound(),
                        SoundSource.BLOCKS, 1f, 0.7f);
            discard();
        }
    }

    @Override public boolean shouldBeSaved() { return false; }   // never persist; short-lived

    @Override protected void readAdditionalSaveData(ValueInput input) {
        Nbt.read(input);
    }
    /**
     * Only an empty tag is passed, because shouldBeSaved keeps this entity from persisting.
     */
    @Override protected void addAdditionalSaveData(ValueOutput output) {
        Nbt.write(output, new CompoundTag());
    }

    @Override public boolean isPickable() { return false; }
    /**
     * 100 * 256 = 25600 squared, so it renders out to 160 blocks.
     */
    @Override public boolean shouldRenderAtSqrDistance(double dist) { return dist < 100 * 256; }
    @Override public boolean fireImmune() { return true; }
    /**
     * All damage is refused.
     */
    @Override public boolean hurtServer(ServerLevel level, DamageSource source, float amount) { return false; }
}
