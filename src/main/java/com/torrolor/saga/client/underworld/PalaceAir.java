/*
 * Pulls the camera's fog toward a longer, dark-red haze near a fixed Nether point. register() must
 * run once to attach both handlers, and each handler weights its change by inside().
 */
package com.torrolor.saga.client.underworld;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * 下界宫殿区域的雾效：相机位于宫殿范围内时拉远雾距并把雾色调向暗红，
 * 离中心越远过渡越弱。
 */
public final class PalaceAir {
    private PalaceAir() {}
    private static final double CX = 0.0, CZ = -360.0;

    public static void register() {
        NeoForge.EVENT_BUS.addListener(PalaceAir::onFog);
        NeoForge.EVENT_BUS.addListener(PalaceAir::onFogColor);
    }

    /** 相机处于宫殿内的程度 0..1：水平距中心 88 格内为 1，再往外 40 格内降到 0；仅限下界 y∈[34,126]。 */
    private static float inside(Vec3 c) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.level.dimension() != Level.NETHER) return 0f;
        double h = Math.hypot(c.x - CX, c.z - CZ);
        if (c.y < 34 || c.y > 126) return 0f;
        // For example, 108 blocks out gives (108 - 88) / 40 = 0.5, so t is 0.5. Any height outside
        // 34..126, or any other dimension, gives 0.
        return 1f - Mth.clamp((float) ((h - 88.0) / 40.0), 0f, 1f);
    }

    private static void onFog(ViewportEvent.RenderFog e) {
        if (e.getCamera().getFluidInCamera() != FogType.NONE) return;   // 相机在流体中时保持原版雾
        float t = inside(e.getCamera().position()); if (t <= 0f) return;
        float far = e.getFarPlaneDistance();
        // At t of 1 with far at 256, near becomes min(89.6, 48) = 48 and far stays 256. With far
        // at 100, near becomes 35 and far grows to 200.
        e.setNearPlaneDistance(Mth.lerp(t, e.getNearPlaneDistance(), Math.min(far * 0.35f, 48f)));
        e.setFarPlaneDistance(Mth.lerp(t, e.getFarPlaneDistance(), Math.max(far, 200f)));
        e.setCanceled(true);   // 取消事件使修改后的雾距生效
    }

    private static void onFogColor(ViewportEvent.ComputeFogColor e) {
        // There is no fluid check here, so the tint also applies when onFog has skipped.
        float t = inside(e.getCamera().position()); if (t <= 0f) return;
        e.setRed(Mth.lerp(t, e.getRed(), 0.16f));
        e.setGreen(Mth.lerp(t, e.getGreen(), 0.045f));
        e.setBlue(Mth.lerp(t, e.getBlue(), 0.030f));
    }
}
