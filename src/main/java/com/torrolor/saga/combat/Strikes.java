package com.torrolor.saga.combat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Geometric target queries for boss attacks.
 */
public final class Strikes {
    private Strikes() {
    }

    /** A fair body to be struck: never the striker, never the dead or invulnerable,
     * never creative or spectator players. */
    public static boolean target(Entity boss, LivingEntity e) {
        if (e == boss || !e.isAlive() || e.isInvulnerable()) {
            return false;
        }
        if (e instanceof Player p && (p.isCreative() || p.isSpectator())) {
            return false;
        }
        // Nothing sharing the striker's vehicle or riding the striker.
        return boss == null || (!e.isPassengerOfSameVehicle(boss) && e.getVehicle() != boss);
    }

    /** Horizontal distance from a point to the edge of a body's box. */
    public static double edgeDistance(LivingEntity e, Vec3 from) {
        // The box is treated as a square footprint. A point inside it is at distance 0. For
        // example, width 0.6 at 1.0 along x gives 0.7.
        double half = e.getBbWidth() * 0.5;
        double dx = Math.max(0.0, Math.abs(e.getX() - from.x) - half);
        double dz = Math.max(0.0, Math.abs(e.getZ() - from.z) - half);
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * Everything inside a forward cone from {@code eye}: within {@code range} of surface,
     * {@code halfAngleDeg} to each side of {@code yaw}, and between {@code adown} and
     * {@code aup} relative to {@code eye}'s height.
     */
    public static List<LivingEntity> arc(Level level, Entity striker, Vec3 eye, float yaw,
                                         double range, double halfAngleDeg,
                                         double adown, double aup, Predicate<LivingEntity> each) {
        List<LivingEntity> out = new ArrayList<>();
        Vec3 facing = Vec3.directionFromRotation(0, yaw);
        // The angle is compared by dot product against the cosine. A 90° half-angle gives cos 0,
        // which covers the whole front half.
        double cos = Math.cos(Math.toRadians(halfAngleDeg));
        // The 2-block padding lets in bodies whose centre lies past range but whose edge lies
        // within it.
        AABB box = new AABB(eye, eye).inflate(range + 2.0, Math.max(Math.abs(adown),
                Math.abs(aup)) + 2.0, range + 2.0);
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box,
                c -> target(striker, c) && each.test(c))) {
            // A body counts if any part of its height overlaps the band from eye.y + adown to
            // eye.y + aup.
            if (e.getY() + e.getBbHeight() < eye.y + adown || e.getY() > eye.y + aup) {
                continue;
            }
            if (edgeDistance(e, eye) > range) {
                continue;
            }
            Vec3 d = new Vec3(e.getX() - eye.x, 0.0, e.getZ() - eye.z);
            double len = d.length();
            // Bodies this close count as in front regardless of angle.
            if (len > e.getBbWidth() * 0.5 + 0.6 && facing.dot(d.scale(1.0 / len)) < cos) {
                continue;
            }
            out.add(e);
        }
        return out;
    }

    public static List<LivingEntity> arc(LivingEntity boss, double range, double halfAngleDeg,
                                         double adown, double aup) {
        return arc(boss.level(), boss, boss.position(), boss.getYRot(),
                range, halfAngleDeg, adown, aup, e -> true);
    }

    /**
     * Everything within {@code radius} of the segment from {@code a} to {@code b}.
     */
    public static List<LivingEntity> capsule(Level level, Entity source, Vec3 a, Vec3 b,
                                             double radius, Predicate<LivingEntity> each) {
        List<LivingEntity> out = new ArrayList<>();
        AABB box = new AABB(a, b).inflate(radius + 1.0);
        Vec3 ab = b.subtract(a);
        // The floor avoids dividing by zero when a equals b. Then tp is 0, and the capsule becomes
        // a sphere around a.
        double abLen2 = Math.max(1.0e-6, ab.lengthSqr());
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box,
                c -> target(source, c) && each.test(c))) {
            // Distance is taken from the body's mid-height. The dy term then discounts half the
            // height, so touching any point of the body counts.
            Vec3 p = e.position().add(0.0, e.getBbHeight() * 0.5, 0.0);
            double tp = Mth.clamp(p.subtract(a).dot(ab) / abLen2, 0.0, 1.0);
            Vec3 nearest = a.add(ab.scale(tp));
            double dy = Math.max(0.0, Math.abs(p.y - nearest.y) - e.getBbHeight() * 0.5);
            double dx = p.x - nearest.x;
            double dz = p.z - nearest.z;
            // The reach grows by the body's half-width, the same way edgeDistance does.
            if (dx * dx + dz * dz + dy * dy <= (radius + e.getBbWidth() * 0.5)
                    * (radius + e.getBbWidth() * 0.5)) {
                out.add(e);
            }
        }
        return out;
    }

    /**
     * An annulus of ground between two radii around {@code centre}, inclusive at both
     * edges and counting each body's half-width.
     */
    public static List<LivingEntity> ring(Level level, Entity striker, Vec3 centre,
                                          double inner, double outer, double adown,
                                          Predicate<LivingEntity> each) {
        List<LivingEntity> out = new ArrayList<>();
        // The box extends adown both above and below the centre, because inflate is symmetric on
        // each axis.
        AABB box = new AABB(centre, centre).inflate(outer + 1.0, adown, outer + 1.0);
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box,
                c -> target(striker, c) && each.test(c))) {
            // Only horizontal distance counts; the entity's own y is used as the y of the centre.
            double d = Math.sqrt(e.distanceToSqr(centre.x, e.getY(), centre.z));
            double reach = e.getBbWidth() * 0.5;
            if (d + reach >= inner && d - reach <= outer) {
                out.add(e);
            }
        }
        return out;
    }

    /**
     * Knockback outward from {@code from}, scaled by how much the entity resists.
     */
    public static void knock(LivingEntity entity, Vec3 from, double power, double lift) {
        Vec3 out = entity.position().subtract(from).multiply(1, 0, 1);
        // An entity standing on the source is pushed straight back from the way it faces.
        Vec3 dir = out.lengthSqr() < 1.0e-4
                ? Vec3.directionFromRotation(0, entity.getYRot() + 180.0f) : out.normalize();
        // Knockback resistance counts for at most 0.85.
        double resist = 1.0 - Math.min(0.85, entity.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE));
        // Damp the existing velocity before adding the push.
        entity.setDeltaMovement(entity.getDeltaMovement().multiply(0.3, 0.3, 0.3)
                .add(dir.x * power * resist, lift * (0.4 + 0.6 * resist), dir.z * power * resist));
        entity.syncVelocity = true;
    }
}
