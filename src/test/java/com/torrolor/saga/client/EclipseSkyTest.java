/*
 * Feeds eclipse packets to the player and ticks the launcher to check the client's sky state, read
 * through EclipseSky. An on report raises the level towards 1, closing 3 percent of the gap each
 * tick, and holds the rush at 1; the GUI wash, the fog colour and the near fog follow that level.
 * A report holds for 70 ticks. A dying report fades the level by 1 percent per tick and an off
 * report by 3 percent. After each test an off report and 260 ticks bring the sky back almost to
 * clear.
 */
package com.torrolor.saga.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.cosmos.CosmosNet;

import host.Launcher;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class EclipseSkyTest {

    private static Launcher launcher;

    @BeforeAll
    static void start() throws Exception {
        launcher = Launcher.running();
    }

    @AfterEach
    void clear() {
        PacketDistributor.sendToPlayer(launcher.player, new CosmosNet.Eclipse(false, false));
        // 260 ticks at 3 percent leave 0.97^260 of the level, under 0.0004.
        launcher.tick(260);
    }

    private static void report(boolean on, boolean dying, int ticks) {
        PacketDistributor.sendToPlayer(launcher.player, new CosmosNet.Eclipse(on, dying));
        launcher.tick(ticks);
    }

    @Test
    void anEclipseReportedByTheServerDarkensTheSkyWhileReportsKeepComing() {
        report(true, false, 40);
        float dark = EclipseSky.level(1F);
        // After 40 ticks the level is 1 − 0.97^40 ≈ 1 − 0.296 = 0.704.
        assertEquals(1 - Math.pow(0.97, 40), dark, 1e-3);
        assertEquals(1F, EclipseSky.rush(1F));

        // the screen wash, the red fog colour and the nearer fog follow the intensity
        Drawn g = new Drawn();
        launcher.guiLayers.getLayers().stream().filter(l -> l.id().equals(Aoso.id("eclipse"))).findFirst()
                .orElseThrow().layer().render(g, Minecraft.getInstance().getDeltaTracker());
        // The wash alpha is the level times 30, truncated, in the top byte over colour 0x3A0306.
        assertEquals((int) (EclipseSky.level(0F) * 30F) << 24 | 0x3A0306, g.fills.get(0)[4]);
        var colour = NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeFogColor(new Camera(), 1F, 1F, 1F, 1F));
        // Red moves 85 percent of the way to 0.30 at full level; at 0.704 it is about 1 − 0.7 ×
        // 0.85 × 0.704 ≈ 0.581.
        assertEquals(1F + (0.30F - 1F) * 0.85F * dark, colour.getRed(), 1e-4F);
        var fog = NeoForge.EVENT_BUS.post(new ViewportEvent.RenderFog(new Camera(), 1F,
                net.minecraft.world.level.material.FogType.NONE, 0F, 256F));
        // At level 0.704 the near plane is 256 × 0.18 × 0.704 ≈ 32.4.
        assertEquals(256F * 0.18F * dark, fog.getNearPlaneDistance(), 1e-3F);

        // a report is believed for 70 ticks; past that the sky clears
        launcher.tick(29);
        // 69 ticks after the report, the level is still rising.
        assertTrue(EclipseSky.level(1F) > dark);
        float peak = EclipseSky.level(1F);
        launcher.tick(3);
        // At 72 ticks the report has lapsed and the level falls.
        assertTrue(EclipseSky.level(1F) < peak);
        assertEquals(0F, EclipseSky.rush(1F));
    }

    @Test
    void aDyingEclipseFadesSlowlyAndAnOffReportClearsAtOnce() {
        report(true, false, 60);
        float up = EclipseSky.level(1F);
        report(true, true, 1);
        // One dying tick keeps 99 percent of the level.
        assertEquals(up * 0.99F, EclipseSky.level(1F), 1e-4F);
        assertEquals(1F, EclipseSky.rush(1F));
        report(false, false, 1);
        // The off report then takes a further 3 percent, and the rush drops to 0.
        assertEquals(up * 0.99F * 0.97F, EclipseSky.level(1F), 1e-4F);
        assertEquals(0F, EclipseSky.rush(1F));
    }
}
