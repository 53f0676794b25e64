/*
 * Posts boss bar progress events into a recording Drawn frame to check which bars the saga takes
 * over. A bar whose name's own translation key is the Arash entity is cancelled for vanilla, drawn
 * by the mod with its name and given a taller increment. Other bars pass through untouched. A
 * second test follows the white trail left when progress drops: it is held for twelve ticks and
 * then drains.
 */
package com.torrolor.saga.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Launcher;

import java.util.UUID;

import net.minecraft.client.gui.components.LerpingBossEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.BossEvent;
import net.neoforged.neoforge.client.event.CustomizeGuiOverlayEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AosoBossBarsTest {

    /** Arash's trail colour. */
    private static final int TRAIL = 0xFFFFFFFF;

    private static Launcher launcher;

    @BeforeAll
    static void start() throws Exception {
        launcher = Launcher.running();
    }

    private static CustomizeGuiOverlayEvent.BossEventProgress draw(Drawn g, LerpingBossEvent bar) {
        // The last argument is the increment; an untouched bar reports it back as 19.
        return NeoForge.EVENT_BUS.post(new CustomizeGuiOverlayEvent.BossEventProgress(g, bar, 12, 19));
    }

    private static LerpingBossEvent bar(Component name) {
        // Every bar starts full, at progress 1, so a later setProgress shows as lost health.
        return new LerpingBossEvent(UUID.randomUUID(), name, 1F, BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.PROGRESS);
    }

    @Test
    void aSagaBossGetsHisOwnBarAndOthersKeepTheEngines() {
        Drawn g = new Drawn();
        var wither = draw(g, bar(Component.translatable("entity.minecraft.wither")));
        assertFalse(wither.isCanceled());
        assertEquals(19, wither.getIncrement());

        // a name whose own key is unlisted is decided by that key, even with a listed sibling
        assertFalse(draw(g, bar(Component.translatable("entity.minecraft.wither")
                .append(Component.translatable("entity.aoso.arash")))).isCanceled());
        // Here the Arash key is a sibling of a literal root, and the bar is still taken over.
        var arash = draw(g, bar(Component.literal("").append(Component.translatable("entity.aoso.arash"))));
        assertTrue(arash.isCanceled());
        // A taken bar spaces the next one by 34 instead of 19.
        assertEquals(34, arash.getIncrement());
        assertTrue(g.texts.contains("entity.aoso.arash"));
    }

    @Test
    void lostHealthTrailsBehindTheBarThenDrainsAfterTwelveTicks() {
        LerpingBossEvent bar = bar(Component.translatable("entity.aoso.arash"));
        draw(new Drawn(), bar);
        bar.setProgress(0.5F);
        Drawn held = new Drawn();
        draw(held, bar);
        // With a full width of 208, losing half the health leaves a trail of 208 × 0.5 = 104.
        assertEquals(104, held.width(TRAIL));

        launcher.tick(12);
        draw(new Drawn(), bar);
        Drawn drained = new Drawn();
        draw(drained, bar);
        // The expected width is round(208 × 0.992) − 104 = 206 − 104 = 102, so the trail has begun
        // to drain.
        assertEquals(Math.round(208 * 0.992F) - 104, drained.width(TRAIL));

        // a refill covers the trail at once
        bar.setProgress(1F);
        Drawn full = new Drawn();
        draw(full, bar);
        // Back at full progress, no trail colour is filled.
        assertEquals(0, full.width(TRAIL));
    }
}
