package com.torrolor.saga.combat;

import com.torrolor.saga.config.AosoConfig;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ServerTickRateManager;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Time, gently bent. A lord's chosen moments stretch the server's tick rate
 * toward slow motion so the player can read them. Kept strict:
 * <ul>
 *   <li>Only ever a scale {@code <= 1.0}, and only ever restored to normal —
 *       it can never be faster or pile onto an already changed rate.</li>
 *   <li>Only when every player is near the scene; never when the rate was
 *       changed by something else.</li>
 *   <li>Un-stackable: a short effect followed by a quiet gap.</li>
 * </ul>
 * It slows <em>everyone and the world</em> ({@code tickrate}), by design: the
 * scene moves slow together, which is why every player must be close by.
 */
public final class SlowMo {
    private SlowMo() {}

    /** Vanilla tick rate; anything we set is below this, and we only restore to it. */
    private static final float NORMAL = 20.0F;
    /** The tick rate we last imposed — {@code 0} when we have not slowed the world. */
    private static float ours = 0.0F;
    /** {@code System.nanoTime()} when {@link #ours} should be restored. */
    private static long until = 0L;
    /** {@code System.nanoTime()} before which a new request is refused (the quiet gap). */
    private static long quietUntil = 0L;

    /**
     * Ask to slow time near {@code origin}. Refused (returns {@code false}) when
     * the feature is off, a gap has not elapsed, the world is already slowed (ours
     * or anyone's), frozen, sprinting, or any player is in another level or
     * farther than {@code radius} blocks away.
     * On success the world is set to {@code scale * 20} tps for {@code ms}
     * milliseconds and restored automatically.
     *
     * @param scale target time-scale in {@code (0, 1]}
     * @param ms    how long to hold the slow, in milliseconds
     */
    public static boolean request(ServerLevel level, Vec3 origin, double radius,
                                  float scale, int ms) {
        if (!AosoConfig.CINEMATIC_SLOW_MOTION.get()) return false;

        MinecraftServer server = level.getServer();
        ServerTickRateManager mgr = server.tickRateManager();
        // Uses wall-clock nanoseconds, so the hold lasts real milliseconds and is not itself
        // stretched by the slowed tick rate.
        long now = System.nanoTime();

        // Strict rarity: never stack, never compound, honour the quiet gap.
        if (ours != 0.0F || now < quietUntil) return false;
        // Never disturb a world another mod (or a debug pause) already holds.
        if (mgr.isFrozen() || mgr.isSprinting()
                || Math.abs(mgr.tickrate() - NORMAL) > 0.01F) return false;

        double r2 = radius * radius;
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            // One player in another level or beyond the radius refuses the whole request. With no
            // players online the loop passes.
            if (p.level() != level || p.distanceToSqr(origin) > r2) return false;
        }

        // The scale is clamped to 0.1..1: 0.5 gives 10 tps, and 0.05 is raised to 2 tps.
        float target = NORMAL * Math.max(0.1F, Math.min(1.0F, scale));
        ours = target;
        // ms is multiplied by a long, so the product cannot overflow int.
        until = now + ms * 1_000_000L; // ms → ns
        mgr.setTickRate(target);
        return true;
    }

    /** Restore when the slow-motion time elapses. */
    public static void onServerTick(ServerTickEvent.Post event) {
        if (ours == 0.0F) return;
        ServerTickRateManager mgr = event.getServer().tickRateManager();
        // Another party changed the rate meanwhile: stand down, never fight it.
        if (Math.abs(mgr.tickrate() - ours) > 0.01F) { ours = 0.0F; return; }
        // Checked once per server tick, so the actual end is rounded up to the next tick.
        if (System.nanoTime() >= until) restore(mgr);
    }

    /** Never leave the world slowed across a server stop. */
    public static void onStopping(ServerStoppingEvent event) {
        if (ours != 0.0F) restore(event.getServer().tickRateManager());
    }

    private static void restore(@Nullable ServerTickRateManager mgr) {
        // The normal rate is set back only if the current rate is still the one set here.
        if (mgr != null && Math.abs(mgr.tickrate() - ours) <= 0.01F) {
            mgr.setTickRate(NORMAL);
        }
        ours = 0.0F;
        // The quiet gap starts when the effect ends, so requests are refused for 2.5 s afterwards.
        quietUntil = System.nanoTime() + 2_500_000_000L; // 2.5s quiet gap
    }

    public static boolean active() { return ours != 0.0F; }
}
