package com.torrolor.saga.underworld.lords;

import com.torrolor.saga.fx.BossFx;

import java.util.Optional;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Hades' ray: a line from an outstretched stump to the first living thing it meets, or to the
 *  wall. */
public final class HadesBeam {

    private HadesBeam() {}

    /** Trace the beam and draw its line.
     *  @return the first non-allied living entity on the line, or null */
    public static @Nullable LivingEntity cast(ServerLevel level, Entity source, Vec3 stump, Vec3 dir,
                                              double range, double radius,
                                              Predicate<LivingEntity> isAlly) {
        // The defaults are beam style 0, width 0.32 and id offset 0.
        return cast(level, source, stump, dir, range, radius, isAlly, 0, 0.32f, 0);
    }

    /** @param beamKind beam style passed to the client effect.
     *  @param width client-drawn beam thickness.
     *  @param idOffset distinguishes simultaneous beams fired by the same entity. */
    public static @Nullable LivingEntity cast(ServerLevel level, Entity source, Vec3 stump, Vec3 dir,
                                              double range, double radius,
                                              Predicate<LivingEntity> isAlly,
                                              int beamKind, float width, int idOffset) {
        Vec3 end = stump.add(dir.scale(range));

        // Blocks with collision shapes stop the beam, and fluids do not.
        BlockHitResult wall = level.clip(new ClipContext(stump, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, source));
        boolean hitWall = wall.getType() != HitResult.Type.MISS;
        if (hitWall) end = wall.getLocation();

        // First living thing on the line.
        LivingEntity victim = null;
        // Starting at the wall distance keeps entities behind the wall from being chosen.
        double nearest = end.distanceTo(stump);
        for (LivingEntity other : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(stump, end).inflate(1.0))) {
            if (other == source || !other.isAlive() || other.isSpectator() || isAlly.test(other)) continue;
            // Each box is grown by 0.3 so the thin line hits more easily; clip gives the point
            // where the line enters the box.
            Optional<Vec3> hit = other.getBoundingBox().inflate(0.3).clip(stump, end);
            if (hit.isEmpty()) continue;
            double d = hit.get().distanceTo(stump);
            if (d < nearest) {
                nearest = d;
                victim = other;
            }
        }

        // The drawn line stops 0.15 short of the victim's box, never below 0.
        double stop = victim != null ? Math.max(0, nearest - 0.15) : nearest;
        // The line is drawn only beyond radius along dir. A victim closer than that is still
        // returned, just with no line drawn.
        if (stop > radius) {
            // Drawn from the start offset to where the beam stops.
            BossFx.beam(level, beamKind, stump.add(dir.scale(radius)), stump.add(dir.scale(stop)),
                    width, 3, source.getId() * 8 + idOffset + 1,
                    victim != null || !hitWall);
        }
        return victim;
    }
}
