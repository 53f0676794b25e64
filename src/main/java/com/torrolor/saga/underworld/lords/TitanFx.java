package com.torrolor.saga.underworld.lords;

import com.torrolor.saga.compat.Dmg;
import com.torrolor.saga.fx.BossFx;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Shared titan toolkit for Hades and Hefastos: a 2-D "facing" basis
 * (forward/right/up), forward-arc victim selection, dust/impact detonations,
 * and the heavyweight attacks (sweeping lava rifts, the rolling fire wave,
 * meteors and rock spires).
 *
 * <p>Which attack a boss uses and when stays in each boss; this class is the
 * shared vocabulary.</p>
 */
public final class TitanFx {

    private TitanFx() {}

    /* ---- geometry ---- */

    /** Horizontal facing of {@code m}, from its body yaw. */
    public static Vec3 facing(Mob m) {
        float yr = m.yBodyRot * Mth.DEG_TO_RAD;
        // Yaw 0 faces +Z and yaw 90 faces -X, so this gives (0,0,1) and (-1,0,0) respectively.
        return new Vec3(-Mth.sin(yr), 0, Mth.cos(yr));
    }

    /** A point near {@code m}: right (+side), straight up, forward (+`ahead`). */
    public static Vec3 local(Mob m, double side, double up, double ahead) {
        Vec3 f = facing(m);
        // Right-hand perpendicular of the facing: facing +Z gives right = -X.
        Vec3 r = new Vec3(-f.z, 0, f.x);
        return m.position().add(r.scale(side)).add(0, up, 0).add(f.scale(ahead));
    }

    /** Signed angle (degrees) from {@code m}'s facing to {@code p}. */
    public static double angleTo(Mob m, Vec3 p) {
        Vec3 f = facing(m);
        double dx = p.x - m.getX(), dz = p.z - m.getZ();
        // fx is the offset along the facing and fz the offset to the right. The result is positive
        // to the right, negative to the left, and lies in -180..180.
        double fx = dx * f.x + dz * f.z;
        double fz = dx * (-f.z) + dz * f.x;
        return Math.toDegrees(Math.atan2(fz, fx));
    }

    /* ---- combat ---- */

    /**
     * Living entities inside a forward arc: between {@code minDeg..maxDeg}
     * (signed, 0 = dead ahead) at horizontal range {@code minR..maxR} and a
     * vertical window {@code minY..maxY} relative to the mob. The mob itself,
     * spectators and creative players are always excluded; {@code skip} names
     * further entities to leave out.
     */
    public static List<LivingEntity> arc(Mob m, double minDeg, double maxDeg, double minR, double maxR, double minY,
            double maxY, Predicate<LivingEntity> skip) {
        List<LivingEntity> out = new ArrayList<>();
        AABB box = m.getBoundingBox().inflate(maxR + 2, Math.max(0, maxY), maxR + 2);
        for (LivingEntity e : m.level().getEntitiesOfClass(LivingEntity.class, box)) {
            if (e == m || !e.isAlive() || skip.test(e)) continue;
            if (e instanceof Player pl && (pl.isSpectator() || pl.isCreative())) continue;
            double dx = e.getX() - m.getX(), dz = e.getZ() - m.getZ();
            // Range is measured to the victim's near edge. A victim with width 0.6 whose centre is
            // 5 blocks away counts as 4.7.
            double d = Math.sqrt(dx * dx + dz * dz) - e.getBbWidth() * 0.5;
            if (d < minR || d > maxR) continue;
            double dy = e.getY() - m.getY();
            // A victim counts if any part of its height overlaps minY..maxY: its head must reach
            // minY and its feet must not be above maxY.
            if (dy + e.getBbHeight() < minY || dy > maxY) continue;
            double ang = angleTo(m, e.position());
            // Widens the arc by the angle the victim's half-width spans at its distance. For
            // example, width 0.6 at d = 3 adds about 5.7 degrees. d is floored at 0.5 so
            // point-blank victims don't get an arc of nearly 90 degrees.
            double slack = Math.toDegrees(Math.atan2(e.getBbWidth() * 0.5, Math.max(0.5, d)));
            // When minDeg is greater than maxDeg the arc wraps through ±180, so 150..-150 selects
            // the 60 degrees behind the mob.
            boolean inside = minDeg <= maxDeg ? (ang >= minDeg - slack && ang <= maxDeg + slack)
                    : (ang >= minDeg - slack || ang <= maxDeg + slack);
            if (inside) out.add(e);
        }
        return out;
    }

    /** Magma hit: damage + knockback away from {@code origin} + optional burn. */
    public static boolean strike(Mob m, LivingEntity e, float dmg, Vec3 origin, double horiz, double up, int burnSec) {
        // When the damage is refused, no knockback or burn is applied and false is returned.
        if (!Dmg.hurt(e, m.damageSources().mobAttack(m), dmg)) return false;
        Vec3 push = e.position().subtract(origin).multiply(1, 0, 1);
        // A victim within 0.01 blocks of origin has no usable direction, so it is pushed along the
        // mob's facing instead of normalizing a near-zero vector.
        Vec3 kb = push.lengthSqr() < 1.0E-4 ? facing(m) : push.normalize();
        // The victim's existing motion is damped to 30% before the knockback is added.
        e.setDeltaMovement(e.getDeltaMovement().multiply(0.3, 0.3, 0.3)
                .add(kb.x * horiz, up, kb.z * horiz));
        e.syncVelocity = true;
        if (burnSec > 0) e.igniteForSeconds(burnSec);
        return true;
    }

    /* ---- visuals ---- */

    /** Block-crack burst for struck rock. */
    public static void dust(ServerLevel s, Vec3 at, int count, double spread, double speed) {
        // Samples the block just below the point so the debris matches the floor. Air falls back
        // to blackstone.
        BlockState st = s.getBlockState(BlockPos.containing(at.x, at.y - 0.5, at.z));
        if (st.isAir()) st = Blocks.BLACKSTONE.defaultBlockState();
        s.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, st),
                at.x, at.y + 0.2, at.z, count, spread, 0.2, spread, speed);
    }

    /** Full detonation for landing mass: dust + palette impact + ground thud,
     *  all grown by {@code scale}. */
    public static void impact(ServerLevel s, Vec3 at, float scale, boolean blue) {
        // The count truncates: scale 1 gives 40 and scale 0.02 gives none.
        dust(s, at, (int) (40 * scale), 1.3 * scale, 0.3);
        BossFx.impact(s, pal(blue), at, scale);
        s.playSound(null, at.x, at.y, at.z, UnderworldLords.TITAN_IMPACT.get(), SoundSource.HOSTILE,
                3.5f * scale, 0.8f + s.getRandom().nextFloat() * 0.15f);
    }

    /** The block carpet at a floor point (what fallen rock is made of). */
    public static BlockState floorAt(ServerLevel s, Vec3 at) {
        BlockPos p = BlockPos.containing(at.x, at.y - 0.5, at.z);
        // Looks at most four blocks down, skipping air, fluids and blocks that are not
        // solid-rendered.
        for (int i = 0; i < 4; i++) {
            BlockState st = s.getBlockState(p);
            if (!st.isAir() && st.getFluidState().isEmpty() && st.isSolidRender()) return st;
            p = p.below();
        }
        return Blocks.BLACKSTONE.defaultBlockState();
    }

    /** Top of the first solid block with open space above, searching down from
     *  {@code y+3}, for placing impacts on the floor instead of mid-air;
     *  {@code y} itself if none is found. */
    public static double groundY(ServerLevel s, double x, double y, double z) {
        // Scans ten blocks, from y+3 down to y-6, and returns the top face of a colliding block
        // with non-colliding space above. For y = 64 and a floor block at 63, the result is 64.0.
        BlockPos p = BlockPos.containing(x, y + 3, z);
        for (int i = 0; i < 10; i++, p = p.below()) {
            if (!s.getBlockState(p).getCollisionShape(s, p).isEmpty()
                    && s.getBlockState(p.above()).getCollisionShape(s, p.above()).isEmpty()) {
                return p.getY() + 1.0;
            }
        }
        return y;
    }

    /* ---- shockwave toolkit ---- */

    /** Camera-shake hook (strength, epicentre). Does nothing by default. */
    public static BiConsumer<Float, Vec3> shakeHook = (a, b) -> {};

    /* ---- attacks ---- */

    /**
     * The lava rift: a long fissure that opens at the caster and grows steadily
     * toward its maximum length, a magma cap and rock plates rising at each
     * block it passes and striking anyone on the line. Optionally it
     * {@linkplain Rift#erupting erupts} later along its whole length.
     */
    public static final class Rift {
        final Mob owner;
        final Vec3 origin;
        final Vec3 dir;
        final double length, speed, width;
        final float damage;
        final boolean blue;
        double head;
        int age;
        int eruptAt = -1;
        int side;
        final Set<UUID> hit = new HashSet<>();
        final List<Vec3> points = new ArrayList<>();

        public Rift(Mob owner, Vec3 origin, Vec3 dir, double length, double speed, double width, float damage, boolean blue) {
            this.owner = owner;
            this.origin = origin;
            this.dir = dir.multiply(1, 0, 1).normalize();
            this.length = length;
            this.speed = speed;
            this.width = width;
            this.damage = damage;
            this.blue = blue;
        }

        /** Arm a second pass of fire along the whole rift, on tick
         *  {@code delay} of the rift's life. */
        public Rift erupting(int delay) { eruptAt = delay; return this; }

        /** @return whether the rift is still growing/erupting. */
        public boolean tick(ServerLevel s) {
            age++;
            if (head < length) {
                double from = head;
                head = Math.min(length, head + speed);
                // Each whole block crossed this tick gets exactly one slice. With head 2.5 and
                // speed 1.5, slices fall at 3 and 4. Slicing starts at 1, so the origin itself
                // never gets one, and speeds below 1 leave some ticks with no slice.
                for (double d = Math.floor(from) + 1; d <= head; d++) split(s, d);
            }
            // Only a positive delay erupts. The eruption uses only the points laid so far, so an
            // early delay covers a partial rift.
            if (eruptAt > 0 && age == eruptAt) erupt(s);
            // Kept alive for at least 8 ticks, until fully grown, and through the eruption tick.
            return head < length || (eruptAt > 0 && age <= eruptAt) || age < 8;
        }

        /** One wavefront slice: magma cap, rock plates, dust and a hit on
         *  anyone standing on the line. */
        private void split(ServerLevel s, double d) {
            Vec3 p = origin.add(dir.scale(d));
            double gy = groundY(s, p.x, p.y, p.z);
            Vec3 at = new Vec3(p.x, gy, p.z);
            points.add(at);
            BlockState block = floorAt(s, at);
            // Turns the rift direction into the same yaw convention facing() reads. Direction +Z
            // gives atan2 = 90, minus 90 = 0.
            float yaw = (float) (Mth.atan2(dir.z, dir.x) * Mth.RAD_TO_DEG) - 90f;
            /* lasts until well after the rift finishes and any eruption */
            int life = (int) ((length - d) / speed) + 60 + (eruptAt > 0 ? eruptAt : 0);
            /* magma cap welling up along the line as the rift passes */
            TitanRock.crack(s, at, yaw, width * 0.42, 1.25, life, blue);
            side = -side + (side == 0 ? 1 : 0); // 1,-1,1,-1 alternation
            Vec3 right = new Vec3(-dir.z, 0, dir.x);
            /* jagged rock plates rimming the fissure */
            for (int side2 = -1; side2 <= 1; side2 += 2) {
                // Each side of the fissure gets a plate with a 75% chance.
                if (s.getRandom().nextFloat() < 0.75f) {
                    // The plate sits 0.2 to 0.7 blocks outside the rim and is jittered up to 0.4
                    // blocks along the line.
                    Vec3 sp = at.add(right.scale(side2 * (width * 0.5 + 0.2 + s.getRandom().nextDouble() * 0.5)))
                            .add(dir.scale((s.getRandom().nextDouble() - 0.5) * 0.8));
                    float lean = (float) (side2 * (0.45 + s.getRandom().nextDouble() * 0.5));
                    TitanRock.shard(s, sp, yaw + (float) ((s.getRandom().nextDouble() - 0.5) * 30),
                            block, 0.9f + s.getRandom().nextFloat() * 0.9f,
                            1.4f + s.getRandom().nextFloat() * 1.4f, lean, life, 4);
                }
            }
            BossFx.spurt(s, pal(blue), at, (float) Math.max(1, width * 0.6));
            s.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, block),
                    at.x, at.y + 0.3, at.z, 14, 0.5, 0.3, 0.5, 0.25);
            // Only every third block plays the rift sound.
            if ((int) d % 3 == 0) {
                s.playSound(null, at.x, at.y, at.z, UnderworldLords.TITAN_RIFT.get(),
                        SoundSource.HOSTILE, 2.2f, 0.75f + s.getRandom().nextFloat() * 0.3f);
            }
            for (LivingEntity e : s.getEntitiesOfClass(LivingEntity.class,
                    new AABB(at, at).inflate(width * 0.5 + 0.7, 2.5, width * 0.5 + 0.7))) {
                // hit persists across all slices, so each entity is struck by the growing rift at
                // most once.
                if (e == owner || !e.isAlive() || e instanceof Hefastos || e instanceof Hades || hit.contains(e.getUUID())) continue;
                if (e instanceof Player pl && (pl.isSpectator() || pl.isCreative())) continue;
                // Entities more than 2 blocks above the line are not struck.
                if (e.getY() > at.y + 2) continue;
                // Recorded before the damage attempt, so a hit that fails still uses up that
                // entity's one strike.
                hit.add(e.getUUID());
                if (Dmg.hurt(e, owner.damageSources().mobAttack(owner), damage)) {
                    // Pushes sideways away from the line. An entity exactly on the line gets
                    // signum 0 and is only lifted.
                    Vec3 push = right.scale(Math.signum(e.position().subtract(at).dot(right)) * 0.4);
                    e.setDeltaMovement(e.getDeltaMovement().add(push).add(0, 0.85, 0));
                    e.syncVelocity = true;
                    e.igniteForSeconds(3);
                }
            }
        }

        /** The eruption: fire lines joining every fourth point along the
         *  fissure, an eruption sound every few blocks, and a fresh (weaker)
         *  hit for anyone near the line, each struck once. */
        private void erupt(ServerLevel s) {
            // A fresh set per eruption, so entities already struck by the growing rift are hit
            // again here.
            Set<UUID> struck = new HashSet<>();
            // Joins point 0 to 4, 4 to 8, and so on, with the last segment clipped to the final
            // point. Ten points give 0-4, 4-8 and 8-9. Fewer than two points draw nothing.
            for (int i = 0; i + 1 < points.size(); i += 4) {
                Vec3 from = points.get(i);
                Vec3 to = points.get(Math.min(points.size() - 1, i + 4));
                BossFx.fireline(s, pal(blue), from, to, 4.2f, 30);
            }
            for (int i = 0; i < points.size(); i++) {
                Vec3 p = points.get(i);
                if (i % 4 == 0) {
                    s.playSound(null, p.x, p.y, p.z, UnderworldLords.HEFASTOS_ERUPT.get(), SoundSource.HOSTILE,
                            2.0f, 0.8f + s.getRandom().nextFloat() * 0.3f);
                }
                for (LivingEntity e : s.getEntitiesOfClass(LivingEntity.class,
                        new AABB(p, p).inflate(1.6, 4.0, 1.6))) {
                    // struck.add is false for an entity already taken, so the overlapping boxes of
                    // neighbouring points never hit anyone twice.
                    if (e == owner || !e.isAlive() || e instanceof Hefastos || e instanceof Hades || !struck.add(e.getUUID())) continue;
                    if (e instanceof Player pl && (pl.isSpectator() || pl.isCreative())) continue;
                    if (!Dmg.hurt(e, owner.damageSources().mobAttack(owner), damage * 0.8f)) continue;
                    e.setDeltaMovement(e.getDeltaMovement().add(0, 1.1, 0));
                    e.syncVelocity = true;
                    e.igniteForSeconds(5);
                }
            }
        }
    }

    /**
     * The fire wave: a curved wall of fire rolling along the ground, its
     * half-width growing from 0.8x to 1.2x of {@code half} over the first ten
     * ticks. Each victim is struck once, knocked forward and set on fire.
     */
    public static final class FireWave {
        final Mob owner;
        Vec3 at;
        final Vec3 dir;
        final double speed, half;
        final float damage;
        final int life;
        int age;
        final Set<UUID> hit = new HashSet<>();

        public FireWave(Mob owner, Vec3 from, Vec3 dir, double speed, double half, float damage, int life) {
            this.owner = owner;
            this.at = from;
            this.dir = dir.multiply(1, 0, 1).normalize();
            this.speed = speed;
            this.half = half;
            this.damage = damage;
            this.life = life;
        }

        /** @return whether the wave is still rolling. */
        public boolean tick(ServerLevel s) {
            age++;
            // The wave advances first and is then snapped to the floor found from its current
            // height, so it can climb steps of up to 3 blocks.
            at = at.add(dir.scale(speed));
            /* hug the terrain as it rolls over dips */
            double gy = groundY(s, at.x, at.y, at.z);
            at = new Vec3(at.x, gy, at.z);
            Vec3 right = new Vec3(-dir.z, 0, dir.x);
            // With half = 4, the half-width is 3.36 on tick 1 and reaches 4.8 from tick 10 onward.
            double full = half * (0.8 + 0.4 * Math.min(1.0, age / 10.0));
            /* draw the curved front, centre bulging ahead, every other tick */
            if (age % 2 == 1) {
                // Four segments spanning a = -1..1 in steps of 0.5. The offset ahead is (1 -
                // a²)·1.2, so the centre leads by 1.2 and the ends sit on the line.
                for (int i = -2; i < 2; i++) {
                    double a = i / 2.0, b = (i + 1) / 2.0;
                    Vec3 p0 = at.add(right.scale(a * full)).add(dir.scale((1 - a * a) * 1.2));
                    Vec3 p1 = at.add(right.scale(b * full)).add(dir.scale((1 - b * b) * 1.2));
                    BossFx.fireline(s, 1, p0, p1, 2.2f, 9);
                }
            }
            for (LivingEntity e : s.getEntitiesOfClass(LivingEntity.class,
                    new AABB(at, at).inflate(full + 1, 2.5, full + 1))) {
                if (e == owner || !e.isAlive() || e instanceof Hefastos || hit.contains(e.getUUID())) continue;
                if (e instanceof Player pl && (pl.isSpectator() || pl.isCreative())) continue;
                Vec3 rel = e.position().subtract(at);
                double along = rel.dot(dir);
                // The hit zone runs from 1 block behind the front to 2 ahead, within the current
                // half-width to either side.
                if (Math.abs(rel.dot(right)) > full || along < -1.0 || along > 2.0) continue;
                if (rel.y > 2.2 || rel.y < -1.5) continue;
                // Marked before the damage attempt, so each entity gets one chance per wave.
                hit.add(e.getUUID());
                if (Dmg.hurt(e, owner.damageSources().mobAttack(owner), damage)) {
                    e.setDeltaMovement(e.getDeltaMovement().add(dir.scale(0.9)).add(0, 0.45, 0));
                    e.syncVelocity = true;
                    e.igniteForSeconds(5);
                }
            }
            if (age % 5 == 0) {
                s.playSound(null, at.x, at.y, at.z, UnderworldLords.HEFASTOS_ERUPT.get(), SoundSource.HOSTILE, 1.4f, 1.3f);
            }
            return age < life;
        }
    }

    /* ---- vocabulary launchers ---- */

    /** Spawn a meteor inbound at a ground point from a random direction. */
    public static HellMeteor meteor(ServerLevel s, Mob src, Vec3 target, float dmg, int warn, float radius, boolean blue) {
        double gy = groundY(s, target.x, target.y, target.z);
        Vec3 t = new Vec3(target.x, gy, target.z);
        double ang = s.getRandom().nextDouble() * Math.PI * 2;
        // Start point is on a 9-block ring around the target, 34 to 42 blocks above it.
        Vec3 start = t.add(Math.cos(ang) * 9, 34 + s.getRandom().nextDouble() * 8, Math.sin(ang) * 9);
        HellMeteor mt = new HellMeteor(s, src, start, t, dmg, warn, radius, blue);
        s.addFreshEntity(mt);
        return mt;
    }

    /** Erupt a rock spire at a ground point. */
    public static TitanRock spire(ServerLevel s, Mob src, Vec3 target, float r, float h, int warn, int life, float dmg, boolean blue) {
        double gy = groundY(s, target.x, target.y, target.z);
        return TitanRock.spire(s, src, new Vec3(target.x, gy, target.z), r, h, warn, life, dmg, blue);
    }

    /** Players in reach that are alive and neither spectating nor in creative. */
    public static List<Player> foes(Mob boss, double reach) {
        return boss.level().getEntitiesOfClass(Player.class, boss.getBoundingBox().inflate(reach, 16, reach),
                p -> p.isAlive() && !p.isSpectator() && !p.isCreative());
    }

    /** Hold an entity in place: zero its motion, reset its fall distance, and
     *  teleport it to {@code at} (players through their connection, so the
     *  client is synced). */
    public static void hold(LivingEntity e, Vec3 at) {
        e.setDeltaMovement(Vec3.ZERO);
        e.fallDistance = 0;
        if (e instanceof ServerPlayer sp) {
            // Players are moved through their connection with their current rotation kept.
            sp.connection.teleport(at.x, at.y, at.z, sp.getYRot(), sp.getXRot());
        } else {
            e.teleportTo(at.x, at.y, at.z);
        }
    }

    /**
     * Palette index: 0 for blue, 1 otherwise.
     */
    public static int pal(boolean blue) { return blue ? 0 : 1; }

    /** Flame particle for a palette. */
    public static ParticleOptions fire(boolean blue) {
        return blue ? ParticleTypes.SOUL_FIRE_FLAME : ParticleTypes.FLAME;
    }
}
