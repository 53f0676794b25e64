/*
 * Places AI-less, gravity-free dwellers at fixed offsets around a boss at one spot and checks
 * which bodies each Strikes shape returns. The arc is taken from the boss's facing, the capsule
 * runs along a segment, and the ring is a band of distances from a centre. edgeDistance measures
 * to a body's edge rather than its centre, and the assertions show bodies counting as soon as
 * their edge enters a shape. Every body made goes into made and is discarded in finally, so none
 * stays in the world.
 */
package com.torrolor.saga.combat;

import static org.junit.jupiter.api.Assertions.*;

import com.torrolor.saga.entity.CampDweller;
import com.torrolor.saga.registry.AosoEntities;

import host.Launcher;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class StrikesTest {

    /**
     * All bodies are placed relative to this one point.
     */
    private static final double X = -6400.5, Y = 200, Z = -5000.5;
    private final List<Entity> made = new ArrayList<>();

    private CampDweller at(ServerLevel level, double dx, double dz) {
        CampDweller m = AosoEntities.CAMP_DWELLER.get().create(level, EntitySpawnReason.COMMAND);
        // Without AI or gravity the bodies stay where they were snapped while the shapes are
        // queried.
        m.setNoAi(true);
        m.setNoGravity(true);
        m.snapTo(X + dx, Y, Z + dz, 0f, 0f);
        level.addFreshEntity(m);
        made.add(m);
        return m;
    }

    @Test
    void arcCapsuleAndRingTakeTheBodiesTheirShapesTouch() throws Exception {
        ServerLevel level = Launcher.running().server.overworld();
        try {
            CampDweller boss = at(level, 0, 0); // faces +z
            CampDweller ahead = at(level, 0, 3), edge = at(level, 0, 4.2), side = at(level, 2, 2),
                    wide = at(level, 3, 0.5), behind = at(level, 0, -3), far = at(level, 0, 6);
            // The point is 1.0 east of the body's centre, and 0.7 remains, so the body's
            // half-width is 0.3.
            assertEquals(0.7, Strikes.edgeDistance(ahead, new Vec3(X + 1.0, Y, Z + 3)), 1e-6);

            // edge at 4.2 is taken because 4.2 - 0.3 = 3.9 is inside reach 4. wide sits about 80
            // degrees off the facing, and it is left out along with behind, far at 6 and the boss
            // itself.
            List<LivingEntity> arc = Strikes.arc(boss, 4, 60, -1, 3);
            assertTrue(arc.containsAll(List.of(ahead, edge, side)), "the edge of a body counts");
            for (LivingEntity out : List.of(boss, wide, behind, far)) assertFalse(arc.contains(out));

            // The segment runs across z + 5.8, and far's body spans 5.7 to 6.3, so it is touched
            // even with a radius of 0.
            Vec3 a = new Vec3(X - 5, Y + 1, Z + 5.8), b = new Vec3(X + 5, Y + 1, Z + 5.8);
            assertEquals(List.of(far), Strikes.capsule(level, boss, a, b, 0, e -> made.contains(e)), "within its half-width");
            // With far filtered out, no other body lies near the segment.
            assertTrue(Strikes.capsule(level, boss, a, b, 0, e -> e != far).isEmpty());

            // Nearest edges: ahead and behind at 2.7, side at about 2.53 and wide at about 2.74,
            // none past 3.5. edge's nearest edge is at 3.9, past the outer 3.5.
            List<LivingEntity> ring = Strikes.ring(level, boss, new Vec3(X, Y, Z), 3.1, 3.5, 2, e -> true);
            assertTrue(ring.containsAll(List.of(ahead, wide, behind, side)));
            assertFalse(ring.contains(edge) || ring.contains(boss), "4.2 out is past the ring, the centre inside it");
        } finally {
            // Discarding in finally clears the bodies even when an assertion fails.
            made.forEach(Entity::discard);
        }
    }
}
