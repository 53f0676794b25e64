/*
 * Sends shackle state packets for the player and renders the shackles HUD layer into a Drawn
 * frame. Each render moves the gauge 35 percent of the way to the sent strength on a 180 wide bar,
 * red when powered and amber when weak. An unbound state draws nothing, and the release is sent in
 * a finally block.
 */
package com.torrolor.saga.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.world.Shackles;

import host.Launcher;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ShacklesClientTest {

    private static Launcher launcher;

    @BeforeAll
    static void start() throws Exception {
        launcher = Launcher.running();
    }

    private static void send(boolean bound, float strength, boolean powered) {
        PacketDistributor.sendToPlayer(launcher.player, new Shackles.State(launcher.player.getId(),
                bound, new BlockPos(900, 70, 900), 2, strength, powered));
    }

    private static Drawn hud() {
        Drawn g = new Drawn();
        launcher.guiLayers.getLayers().stream().filter(l -> l.id().equals(Aoso.id("shackles"))).findFirst()
                .orElseThrow().layer().render(g, Minecraft.getInstance().getDeltaTracker());
        return g;
    }

    @Test
    void aBoundPlayerSeesTheGaugeEaseTowardsTheShacklesStrengthUntilReleased() {
        try {
            send(true, 1F, true);
            Drawn first = hud();
            assertTrue(first.texts.containsAll(java.util.List.of("aoso.shackles.hud.title", "aoso.shackles.hud.powered")));
            // First render from 0: 0.35 × 180 = 63.
            assertEquals((int) (180 * 0.35F), first.width(0xFFB01818));
            // Second render: 0.35 + 0.65 × 0.35 = 0.5775, a width of 103.
            assertEquals((int) (180 * 0.5775F), hud().width(0xFFB01818));

            // a weakened ring turns the gauge amber; the bar keeps easing from where it was
            send(true, 0.2F, false);
            Drawn weak = hud();
            assertTrue(weak.texts.contains("aoso.shackles.hud.weak"));
            // Easing from 0.5775 towards 0.2 gives 0.5775 − 0.3775 × 0.35 = 0.445375, a width of
            // 80.
            assertEquals((int) (180 * (0.5775F + (0.2F - 0.5775F) * 0.35F)), weak.width(0xFFE0A030));
        } finally {
            send(false, 0F, false);
        }
        Drawn free = hud();
        assertTrue(free.texts.isEmpty() && free.fills.isEmpty());
    }
}
