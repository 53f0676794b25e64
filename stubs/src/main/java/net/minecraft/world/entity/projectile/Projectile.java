// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.entity.projectile;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Something thrown or shot. Each tick it flies along its motion; the first entity or solid
 * block on the way is handed to {@link #onHit}.
 */
public abstract class Projectile extends Entity {
    private EntityReference<Entity> owner;

    protected Projectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    public void setOwner(Entity owner) {
        this.owner = owner == null ? null : new EntityReference<>(owner);
    }

    public Entity getOwner() {
        return owner == null ? null : owner.getEntity(level(), Entity.class);
    }

    public void shoot(double x, double y, double z, float velocity, float inaccuracy) {
        Vec3 direction = new Vec3(x, y, z).normalize().add(
                random.nextGaussian() * 0.0075 * inaccuracy,
                random.nextGaussian() * 0.0075 * inaccuracy,
                random.nextGaussian() * 0.0075 * inaccuracy);
        Vec3 motion = direction.scale(velocity);
        setDeltaMovement(motion);
        setYRot((float) Math.toDegrees(Math.atan2(motion.x, motion.z)));
        setXRot((float) Math.toDegrees(Math.atan2(motion.y, motion.horizontalDistance())));
        yRotO = getYRot();
        xRotO = getXRot();
    }

    public void shootFromRotation(Entity shooter, float xRot, float yRot, float roll, float velocity, float inaccuracy) {
        double pitch = Math.toRadians(xRot + roll);
        double yaw = Math.toRadians(yRot);
        double flat = Math.cos(Math.toRadians(xRot));
        shoot(-Math.sin(yaw) * flat, -Math.sin(pitch), Math.cos(yaw) * flat, velocity, inaccuracy);
        Vec3 carried = shooter.getDeltaMovement();
        setDeltaMovement(getDeltaMovement().add(carried.x, shooter.onGround() ? 0.0 : carried.y, carried.z));
    }

    protected boolean canHitEntity(Entity target) {
        // The owner is never hittable in this stub; the game lets a projectile hit its owner once
        // it has left the owner's box, and also skips entities riding the same vehicle as the
        // owner.
        return target.canBeHitByProjectile() && !target.isSpectator() && target != getOwner();
    }

    protected void onHit(HitResult hit) {
        if (hit instanceof EntityHitResult entityHit) {
            onHitEntity(entityHit);
        } else if (hit instanceof BlockHitResult blockHit) {
            onHitBlock(blockHit);
        }
    }

    protected void onHitEntity(EntityHitResult hit) {
    }

    protected void onHitBlock(BlockHitResult hit) {
    }

    /** Moves by {@code motion} and reports the first thing hit on the way, or null. */
    protected HitResult flyAndFindHit(Vec3 motion) {
        Vec3 from = position();
        Vec3 to = from.add(motion);
        HitResult hit = null;
        double best = Double.MAX_VALUE;
        AABB sweep = getBoundingBox().expandTowards(motion).inflate(1.0);
        for (Entity entity : level().getEntities(this, sweep, this::canHitEntity)) {
            var at = entity.getBoundingBox().inflate(0.3).clip(from, to);
            if (at.isPresent() && from.distanceToSqr(at.get()) < best) {
                best = from.distanceToSqr(at.get());
                hit = new EntityHitResult(entity, at.get());
            }
        }
        // Blocks are checked only at the end point, after entities, so a fast projectile can pass
        // through a thin wall and an entity behind a block wins; the game traces the whole path.
        BlockPos block = BlockPos.containing(to.x, to.y, to.z);
        if (hit == null && !level().getBlockState(block).isAir()) {
            hit = new BlockHitResult(to, faceAgainst(motion), block, false);
        }
        setPos(to);
        return hit;
    }

    /** The face of a block that something moving along {@code motion} runs into. */
    private static Direction faceAgainst(Vec3 motion) {
        double ax = Math.abs(motion.x), ay = Math.abs(motion.y), az = Math.abs(motion.z);
        if (ay >= ax && ay >= az) {
            return motion.y > 0 ? Direction.DOWN : Direction.UP;
        }
        if (ax >= az) {
            return motion.x > 0 ? Direction.WEST : Direction.EAST;
        }
        return motion.z > 0 ? Direction.NORTH : Direction.SOUTH;
    }
}
