package com.torrolor.saga.combat;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;

/**
 * A boss that remembers. Every foe who fights a lord leaves marks in this
 * memory: how they guard, how they approach, whether they dodge, what they
 * favour. The lord reads these weights at its own decision points.
 * <p>
 * Signals rise quickly as moving averages and decay a little on every
 * watched frame; foes not seen for a while can be swept away.
 */
public final class CombatMemory {

    /** Per-foe counters, all 0..1 unless noted, kept as exponential moving
     *  averages. */
    public static final class Habits {
        public float guard;        // how often they are seen guarding
        public float ranged;       // share of hits dealt from range rather than in melee
        public float aerial;       // dives, glides, keeps off the ground
        public float distance = 0.5f; // preferred engagement range, normalised 0 = hugging, 1 = kiting
        public float pressure;     // how hard they are pressing the lord; decays
        public float dodge;        // how often they sidestep
        public float suffering;    // how hard the lord's blows have hurt them; decays
        /**
         * Starts far in the past so active() and the 60-tick streak test read false before any
         * hit.
         */
        public long lastStruck = -10_000L;
        public long lastLanded = -10_000L;
        public int streak;         // their strikes in a row, each within 60 ticks of the last
        public float heaviest;     // the hardest blow they have landed, decaying
        double lastLateral;        // their sideways speed across the bearing at the last frame
        long seen;                 // last game time of any contact — for forgetting

        /** Whether {@code now} lies within {@code ticks} of the last hit
         *  either way. */
        public boolean active(long now, int ticks) {
            // Example: lastStruck 100, lastLanded 140, now 150, ticks 20: 150 - 140 = 10 < 20, so
            // active.
            return now - Math.max(lastStruck, lastLanded) < ticks;
        }
    }

    private final Map<UUID, Habits> foes = new HashMap<>();

    public Habits of(LivingEntity foe) {
        // Any lookup creates a record, so calling of() on an unseen foe adds an entry that stays
        // until sweep or forget.
        return foes.computeIfAbsent(foe.getUUID(), k -> new Habits());
    }

    public void forget(UUID id) { foes.remove(id); }
    public void clear() { foes.clear(); }

    /** Drop foes not seen for more than {@code olderThan} ticks. */
    public void sweep(long now, int olderThan) {
        // A record made by of() with no contact keeps seen at 0. The first sweep drops it once now
        // exceeds olderThan.
        foes.values().removeIf(h -> now - h.seen > olderThan);
    }

    // ---- the guard reading -------------------------------------------------

    private static Method combatGuard;
    private static boolean looked;

    /** Vanilla blocking, or the combat mod's guard when that mod is present
     *  (looked up once by reflection). */
    public static boolean guarding(LivingEntity foe) {
        if (foe.isBlocking()) return true;
        if (foe instanceof Player p) {
            // looked is set before the lookup, so a failed lookup is never retried and combatGuard
            // stays null.
            if (!looked) {
                looked = true;
                try {
                    combatGuard = Class.forName("com.torrolor.combat.server.CombatServer")
                            .getMethod("guarding", Player.class);
                } catch (Throwable ignored) {
                    // combat absent: the vanilla state above is all there is
                }
            }
            try {
                return combatGuard != null && (boolean) combatGuard.invoke(null, p);
            } catch (Throwable ignored) {
                // defensive: a changed combat API simply stays unread
            }
        }
        return false;
    }

    private static float ema(float x, float v, float k) { return x + (v - x) * k; }

    private static final float RATE = 0.08f;

    /** One threat frame: measure the foe as the lord sees them — how far, from
     *  where, how carried through the air, whether the arm is up. */
    public void watch(LivingEntity boss, LivingEntity foe, long now, double minR, double maxR) {
        Habits h = of(foe);
        h.seen = now;
        // At k = 0.08, ten guarding frames in a row lift guard from 0 to 1 - 0.92^10, about 0.57.
        h.guard = ema(h.guard, guarding(foe) ? 1f : 0f, RATE);
        boolean airborne = foe.isFallFlying()
                || (foe instanceof Player pl && pl.getAbilities().flying)
                || (!foe.onGround() && !foe.isInWater() && foe.getY() - boss.getY() > 6);
        h.aerial = ema(h.aerial, airborne ? 1f : 0f, RATE);

        double d = foe.distanceTo(boss);
        // Maps d across minR..maxR onto 0..1; for example minR 4, maxR 16, d 10 gives 0.5. The
        // divisor is floored at 1, so maxR <= minR cannot divide by zero.
        float normal = (float) Math.max(0, Math.min(1, (d - minR) / Math.max(1, maxR - minR)));
        // The rate is 0.048, so preferred range drifts more slowly than the other signals.
        h.distance = ema(h.distance, normal, RATE * 0.6f);

        // Sidestep reading: a foe moving across the bearing, not toward it.
        Vec3 toward = foe.position().subtract(boss.position()).multiply(1, 0, 1);
        // Skipped when the foe stands almost on the boss, where normalising the bearing would be
        // meaningless.
        if (toward.lengthSqr() > 1e-4) {
            // This is the horizontal perpendicular to the bearing, so the dot product below is
            // sideways speed.
            Vec3 right = new Vec3(-toward.z, 0, toward.x).normalize();
            double lateral = foe.getDeltaMovement().dot(right);
            boolean strafing = Math.abs(lateral) > 0.28 && Math.abs(h.lastLateral) < 0.15 && d < 10;
            h.dodge = ema(h.dodge, strafing ? 1f : 0f, strafing ? 0.25f : 0.02f);
            h.lastLateral = lateral;
        }

        // Per-frame decay: pressure falls from 1 to 0 in 100 frames, suffering in 125, and
        // heaviest halves in about 23 frames (0.97^23 ≈ 0.5).
        h.pressure = Math.max(0, h.pressure - 0.01f);
        h.suffering = Math.max(0, h.suffering - 0.008f);
        h.heaviest *= 0.97f;
    }

    /** The lord was struck by {@code foe}. */
    public void struck(LivingEntity foe, DamageSource src, float dmg, long now) {
        Habits h = of(foe);
        h.seen = now;
        // Any hit whose direct entity is not the foe itself counts as ranged, projectiles
        // included.
        boolean projectile = src.getDirectEntity() instanceof Projectile || src.getDirectEntity() != foe;
        h.ranged = ema(h.ranged, projectile ? 1f : 0f, 0.18f);
        // A melee hit adds twice the pressure of a ranged one, capped at 1.
        h.pressure = Math.min(1f, h.pressure + (projectile ? 0.06f : 0.12f));
        // Strikes within 60 ticks of the last one chain. After a gap, or on the very first strike,
        // the streak restarts at 1.
        h.streak = now - h.lastStruck < 60 ? h.streak + 1 : 1;
        h.lastStruck = now;
        h.heaviest = Math.max(h.heaviest, dmg);
    }

    /** The lord's blade turned aside: the foe protects themself. Perfect
     *  blocks leave a deeper mark. */
    public void guarded(LivingEntity foe, long now, boolean perfectly) {
        Habits h = of(foe);
        h.seen = now;
        h.guard = ema(h.guard, 1f, perfectly ? 0.3f : 0.18f);
    }

    /** The lord's own blow landed on the foe. */
    public void landed(LivingEntity foe, long now) {
        Habits h = of(foe);
        h.seen = now;
        h.suffering = Math.min(1f, h.suffering + 0.2f);
        // Any blow the lord lands resets the foe's streak.
        h.streak = 0;
        h.lastLanded = now;
    }
}
