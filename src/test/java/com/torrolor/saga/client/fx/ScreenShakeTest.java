/*
 * Checks the camera shake by posting ComputeCameraAngles seeded with zero angles. A shake sent by
 * the server or a slash scream makes the angles differ from zero, and after 40 ticks they return
 * to zero. Each test first ticks 40 so that shake left over from another test has settled.
 */
package com.torrolor.saga.client.fx;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.torrolor.saga.fx.BossFx;
import com.torrolor.saga.fx.Slashes;
import com.torrolor.saga.underworld.lords.TitanFx;

import host.Launcher;

import java.util.Arrays;

import net.minecraft.client.Camera;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The camera shake, from what the server and the other client effects send it. */
class ScreenShakeTest {

    /**
     * The angles the event is seeded with; getting them back unchanged means no shake was applied.
     */
    private static final float[] STILL = {0, 0, 0};
    private static Launcher launcher;

    @BeforeAll
    static void start() throws Exception {
        launcher = Launcher.running();
    }

    @Test
    void aShakeTheServerSendsRocksTheCameraThenSettles() {
        launcher.tick(40);
        assertArrayEquals(STILL, angles());
        BossFx.shake(launcher.player, 1F);
        assertFalse(Arrays.equals(STILL, angles()));
        launcher.tick(40);
        assertArrayEquals(STILL, angles());

        // 140 blocks away a titan's blow is not felt.
        TitanFx.shakeHook.accept(3F, launcher.player.position().add(140, 0, 0));
        // A blow of strength 3 set 140 blocks along x leaves the camera untouched.
        assertArrayEquals(STILL, angles());
    }

    @Test
    void aScreamArrivingAsASlashShakesTheCamera() {
        launcher.tick(40);
        Slashes.scream(launcher.server.overworld(), launcher.player, 8F, 20, true);
        assertFalse(Arrays.equals(STILL, angles()));
        // Lets the shake settle so that later tests start still.
        launcher.tick(40);
    }

    /** The camera's pitch, yaw and roll this frame, from a level view. */
    private static float[] angles() {
        // Partial tick 1 with pitch, yaw and roll all seeded at 0.
        var e = NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeCameraAngles(new Camera(), 1F, 0, 0, 0));
        return new float[] {e.getPitch(), e.getYaw(), e.getRoll()};
    }
}
