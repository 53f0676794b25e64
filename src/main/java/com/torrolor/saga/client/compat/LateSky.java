package com.torrolor.saga.client.compat;

import net.minecraft.client.Minecraft;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;

/**
 * 셰이더 패가 쓰일 때, 세계를 다 그린 뒤 {@link Gl#lateBegin} 의 늦은 공간에서 하늘과
 * {@code AFTER_SKY} 그리기를 한다.
 */
public final class LateSky {

    private LateSky() {}

    private static boolean hooked;

    /** {@code AfterLevel} 이벤트에 가장 높은 우선순위로 한 번만 건다. */
    static void hook() {
        // This guard keeps a single listener however often hook is called.
        if (hooked) return;
        hooked = true;
        // HIGHEST makes this run before other AfterLevel listeners.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, LateSky::draw);
    }

    private static void draw(final RenderLevelStageEvent.AfterLevel sky) {
        // 세계가 있고 셰이더 패가 쓰일 때만 그린다.
        if (Minecraft.getInstance().level == null || !IrisLink.packInUse()) return;

        Gl.lateBegin(100.0f);
        try {
            Skies.drawLate(sky);
            LevelStage.fireLate(sky);
        } finally {
            // Being in finally, the late space is ended and Gl is reset to identity even when a
            // drawing throws.
            Gl.lateEnd();
            Gl.reset(new Matrix4f());
        }
    }
}
