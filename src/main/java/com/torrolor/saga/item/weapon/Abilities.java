package com.torrolor.saga.item.weapon;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/** Geometry helpers shared by the weapon abilities. */
final class Abilities {

    private Abilities() {
    }

    /** Living, non-allied entities inside a forward cone; anything closer than 1.2 blocks always counts. */
    static List<LivingEntity> cone(ServerLevel level, Player player, double range, double minDot) {
        // Eye position and look direction are read once, so every candidate is measured against
        // the same ray.
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        return level.getEntitiesOfClass(LivingEntity.class,
                player.getBoundingBox().inflate(range), e -> {
                    if (e == player || !e.isAlive() || e.isAlliedTo(player)) {
                        return false;
                    }
                    // Aims at the middle of the target's height rather than its feet, so tall mobs
                    // are judged by their body.
                    Vec3 to = e.position().add(0.0, e.getBbHeight() * 0.5, 0.0).subtract(eye);
                    double dist = to.length();
                    if (dist > range) {
                        return false;
                    }
                    // minDot is the cosine of the half-angle, e.g. 0.5 keeps targets within 60° of
                    // the look.
                    return dist < 1.2 || to.normalize().dot(look) >= minDot;
                });
    }

    /** Living, non-allied entities inside a sphere around the player. */
    static List<LivingEntity> radius(ServerLevel level, Player player, double range) {
        // Squared distances avoid a square root; range 4 compares against 16.
        return level.getEntitiesOfClass(LivingEntity.class,
                player.getBoundingBox().inflate(range), e -> e != player && e.isAlive()
                        && !e.isAlliedTo(player) && e.distanceToSqr(player) <= range * range);
    }

    /** Knocks a target horizontally away from an origin point and adds a vertical kick. */
    static void push(LivingEntity target, Vec3 origin, double horizontal, double vertical) {
        Vec3 away = target.position().subtract(origin);
        Vec3 flat = new Vec3(away.x, 0.0, away.z);
        // Below 0.01 blocks of horizontal offset the direction is undefined, so a target straight
        // above or below gets only the vertical kick.
        Vec3 dir = flat.lengthSqr() < 1.0e-4 ? Vec3.ZERO : flat.normalize();
        // Adds to existing motion instead of replacing it.
        target.setDeltaMovement(target.getDeltaMovement()
                .add(dir.x * horizontal, vertical, dir.z * horizontal));
        target.syncVelocity = true;
    }
}
