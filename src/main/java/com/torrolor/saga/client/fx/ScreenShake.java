package com.torrolor.saga.client.fx;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Camera shake made of a few sines on pitch, yaw and roll, decaying every client tick.
 */
public final class ScreenShake {

    private ScreenShake() {}

    /** Current intensity, 0 if the camera is quiet. */
    private static float impact;
    /** Last tick's value, so the shake we render can be interpolated between ticks. */
    private static float impactO;

    public static void register() {
        NeoForge.EVENT_BUS.addListener(ScreenShake::onTick);
        NeoForge.EVENT_BUS.addListener(ScreenShake::onAngles);
    }

    /**
     * Knock the camera.
     *
     * @param power strength of the shake at the source, capped at 3
     * @param from  where it lands, so a hit far away is only a faint rattle
     */
    public static void add(float power, Vec3 from) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;

        // Fades out to nothing at 140 blocks.
        float d = (float) Mth.clamp(1 - mc.player.position().distanceTo(from) / 140.0, 0, 1);
        // Linear falloff, squared: at 70 blocks a hit lands with a quarter of its power. The
        // result replaces impact only if it is stronger, and never goes above 3.
        power *= d * d;
        // Several hits at once do not add up; the strongest wins.
        impact = Math.min(3.0f, Math.max(impact, power));
    }

    private static void onTick(ClientTickEvent.Post e) {
        // Saved before the decay, so rendering can interpolate between the old and new value.
        impactO = impact;
        // The subtraction brings impact to exactly zero in finite time. 1.0 becomes 0.85, then
        // 0.721.
        impact = Math.max(0, impact * 0.86f - 0.01f);
    }

    private static void onAngles(ViewportEvent.ComputeCameraAngles ev) {
        float i = Mth.lerp(ev.getPartialTick(), impactO, impact);
        if (i <= 0.001f) return;
        // Ticks with partial, so the sines move smoothly between ticks. Without a level t is just
        // the partial tick.
        double t = (Minecraft.getInstance().level == null ? 0L :
                Minecraft.getInstance().level.getGameTime()) + ev.getPartialTick();
        // Sums of sines at unrelated frequencies, so the motion does not look periodic.
        ev.setPitch(ev.getPitch()
                + (float) (Math.sin(t * 2.9) + 0.5 * Math.sin(t * 7.3)) * i * 1.6f);
        // Peak offsets per unit of intensity are 2.4 for pitch, 1.8 for yaw and 1.4 for roll. At
        // full intensity 3, pitch can swing 7.2.
        ev.setYaw(ev.getYaw()
                + (float) (Math.sin(t * 3.7 + 1.3) + 0.5 * Math.sin(t * 8.9)) * i * 1.2f);
        ev.setRoll(ev.getRoll() + (float) Math.sin(t * 4.3 + 2.1) * i * 1.4f);
    }

}
