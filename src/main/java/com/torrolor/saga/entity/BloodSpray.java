package com.torrolor.saga.entity;

import com.torrolor.saga.fx.BossFx;
import com.torrolor.saga.registry.AosoSounds;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Server-side simulation of flying blood clots and the burning pools
 * they may leave behind. A clot falls under gravity, bursts on the
 * first entity or block it meets, burns whatever is near the burst and
 * sometimes leaves a pool that keeps burning for a few seconds.
 */
public final class BloodSpray
{
    /** Clots in flight at once; further clots are not launched. */
    private static final int MAX_BLOB = 400;
    /** Pools on the ground at once; the oldest is dropped to make room. */
    private static final int MAX_POOL = 60;
    /** Downward acceleration of a clot per tick. */
    public static final double GRAVITY = 0.045D;

    /**
     * Shared by every level; each clot and pool carries its own level. Only the server tick
     * touches these lists.
     */
    private static final List<Blob> BLOBS = new ArrayList<>();
    private static final List<Pool> POOLS = new ArrayList<>();

    private static final class Blob
    {
        final ServerLevel level;
        @Nullable
        final Entity owner;
        Vec3 pos;
        Vec3 vel;
        int age;

        Blob(ServerLevel level, @Nullable Entity owner, Vec3 pos, Vec3 vel)
        {
            this.level = level;
            this.owner = owner;
            this.pos = pos;
            this.vel = vel;
        }
    }

    /** A patch of blood on the floor, still burning. */
    private record Pool(ServerLevel level, @Nullable Entity owner, Vec3 pos,
                        double r, long until)
    {
    }

    private BloodSpray()
    {
    }

    /*
     * SECTION: LAUNCHING
     */

    /** Send one clot of blood flying. */
    public static void blob(ServerLevel level, @Nullable Entity owner,
                            Vec3 from, Vec3 velocity)
    {
        // At the cap the call does nothing at all, so no effect is shown either.
        if (BLOBS.size() < MAX_BLOB)
        {
            BLOBS.add(new Blob(level, owner, from, velocity));
            BossFx.blob(level, 3, from, velocity, 1F);
        }
    }

    /**
     * Leave a pool of blood that holds for {@code ticks} ticks and
     * scorches everything standing in it.
     */
    public static void pool(ServerLevel level, @Nullable Entity owner,
                            Vec3 at, double r, int ticks)
    {
        // Pools are appended at the end, so index 0 is always the oldest.
        if (POOLS.size() >= MAX_POOL)
        {
            POOLS.remove(0);
        }

        // The pool lasts while game time is at most until. Laid at time 1000 for 100 ticks, it is
        // removed at 1101.
        POOLS.add(new Pool(level, owner, at, r, level.getGameTime() + ticks));
        BossFx.pool(level, 3, at, (float) r, ticks);
    }

    /**
     * Never harmed: dead entities, the owner, Thalaghor, blood mutants, and players in creative or
     * spectator mode.
     */
    private static boolean spared(@Nullable Entity owner, LivingEntity entity)
    {
        return !entity.isAlive()
            || entity == owner
            || entity instanceof Thalaghor
            || entity instanceof BloodMutant
            || (entity instanceof Player player
                && (player.isCreative() || player.isSpectator()));
    }

    /**
     * With an owner, the damage is credited to it. Without one, it counts as plain fire.
     */
    private static DamageSource source(ServerLevel level, @Nullable Entity owner)
    {
        return owner != null
            ? level.damageSources().indirectMagic(owner, owner)
            : level.damageSources().inFire();
    }

    /*
     * SECTION: SIMULATION
     */

    public static void tick(ServerTickEvent.Post event)
    {
        if (!BLOBS.isEmpty())
        {
            tickBlobs();
        }

        if (!POOLS.isEmpty())
        {
            // Pools whose level is no longer the one the server runs are dropped.
            POOLS.removeIf((pool) ->
                event.getServer().getLevel(pool.level().dimension()) != pool.level());
            tickPools();
        }
    }

    /**
     * burst() may add to POOLS, which is safe because POOLS is not being iterated here. Pools laid
     * this tick are checked in the same tick.
     */
    private static void tickBlobs()
    {
        Iterator<Blob> iterator = BLOBS.iterator();

        while (iterator.hasNext())
        {
            Blob blob = iterator.next();
            // Age goes up before the check, so a clot lives at most 80 moves and is dropped on its
            // 81st tick.
            blob.age++;

            Vec3 next = blob.pos.add(blob.vel);
            ServerLevel level = blob.level;

            // Clots that fly too long or into an unloaded chunk are dropped.
            if (blob.age > 80 || !level.isLoaded(BlockPos.containing(next)))
            {
                iterator.remove();

                continue;
            }

            LivingEntity hit = null;

            // The box sweeps the whole step from pos to next, widened by 0.4. The first entity
            // returned is taken, which is not necessarily the nearest.
            for (LivingEntity candidate : level.getEntitiesOfClass(
                LivingEntity.class,
                new AABB(blob.pos, next).inflate(0.4D),
                (entity) -> !spared(blob.owner, entity)))
            {
                hit = candidate;

                break;
            }

            // Fluid.ANY makes water and lava surfaces stop a clot as well.
            BlockHitResult block = level.clip(new ClipContext(
                blob.pos, next,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.ANY,
                CollisionContext.empty()));

            // An entity hit wins over a block hit even when the block lies nearer. The burst then
            // sits at the entity's mid-height.
            if (hit != null || block.getType() != HitResult.Type.MISS)
            {
                Vec3 place = hit != null
                    ? hit.position().add(0D, hit.getBbHeight() * 0.5D, 0D)
                    : block.getLocation();

                burst(level, blob.owner, place);
                iterator.remove();

                continue;
            }

            // Move first, then apply gravity and drag. From rest, vy becomes -0.045 × 0.99 =
            // -0.04455.
            blob.pos = next;
            blob.vel = blob.vel.add(0D, -GRAVITY, 0D).scale(0.99D);
        }
    }

    /** What a clot does when it comes to rest. */
    private static void burst(ServerLevel level, @Nullable Entity owner, Vec3 at)
    {
        // Burn everything near the burst that is not spared.
        for (LivingEntity entity : level.getEntitiesOfClass(
            LivingEntity.class,
            new AABB(at, at).inflate(1.4D),
            (candidate) -> !spared(owner, candidate)))
        {
            // Each living entity within 1.4 of the burst on every axis takes 5 damage and burns
            // for 4 seconds.
            entity.hurt(source(level, owner), 5F);
            entity.igniteForSeconds(4F);
        }

        BossFx.spurt(level, 3, at, 0.8F);

        // One burst in three makes a sound, with pitch between 0.8 and 1.2.
        if (level.getRandom().nextInt(3) == 0)
        {
            level.playSound(null, at.x, at.y, at.z,
                AosoSounds.THALAGHOR_BURST.get(), SoundSource.HOSTILE,
                0.8F, 0.8F + level.getRandom().nextFloat() * 0.4F);
        }

        // Find the floor below the burst, up to six blocks down, for a pool.
        BlockPos.MutableBlockPos down = BlockPos.containing(at).mutable();

        // Walks down at most six blocks. If no floor is found, the pool still lands six blocks
        // below the burst.
        for (int i = 0; i < 6; i++)
        {
            if (!level.getBlockState(down.below()).getCollisionShape(
                level, down.below()).isEmpty())
            {
                break;
            }

            down.move(0, -1, 0);
        }

        if (level.getRandom().nextInt(3) == 0)
        {
            // One burst in three leaves a pool of radius 1.4 for 100 ticks. Its height is the
            // whole-block y of the floor search.
            pool(level, owner, new Vec3(at.x, down.getY(), at.z), 1.4D, 100);
        }
    }

    private static void tickPools()
    {
        Iterator<Pool> iterator = POOLS.iterator();

        while (iterator.hasNext())
        {
            Pool pool = iterator.next();
            ServerLevel level = pool.level();
            long now = level.getGameTime();

            // Expiry is checked every tick, but pools only do damage on every tenth tick.
            if (now > pool.until())
            {
                iterator.remove();

                continue;
            }

            Vec3 at = pool.pos();
            double r = pool.r();

            // Damage ticks follow each level's game time: twice a second, for 2 damage and 3
            // seconds of fire.
            if (now % 10L == 0L)
            {
                // The box is cut down to a horizontal circle. With r = 1.4, the squared distance
                // must stay under 1.96.
                for (LivingEntity entity : level.getEntitiesOfClass(
                    LivingEntity.class,
                    new AABB(at.x - r, at.y - 0.5D, at.z - r,
                        at.x + r, at.y + 1.2D, at.z + r),
                    (candidate) -> !spared(pool.owner(), candidate)
                        && Mth.square(candidate.getX() - at.x)
                            + Mth.square(candidate.getZ() - at.z) < r * r))
                {
                    entity.hurt(source(level, pool.owner()), 2F);
                    entity.igniteForSeconds(3F);
                }
            }
        }
    }
}
