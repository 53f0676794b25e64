package com.torrolor.saga.client.compat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;

/** Compat for {@code ModelPart} helpers. */
public final class Parts {
    private Parts() {
    }

    /** Copy a ModelPart's position, rotation and scale onto another. */
    public static void copy(ModelPart dst, ModelPart src) {
        // Only position, rotation and scale are copied; every other field of dst keeps its value.
        dst.x = src.x;
        dst.y = src.y;
        dst.z = src.z;
        dst.xRot = src.xRot;
        dst.yRot = src.yRot;
        dst.zRot = src.zRot;
        dst.xScale = src.xScale;
        dst.yScale = src.yScale;
        dst.zScale = src.zScale;
    }

    /** Whether the in-game HUD is currently hidden. */
    public static boolean hideGui() {
        Minecraft mc = Minecraft.getInstance();
        // Reports false while the game renderer does not exist yet.
        return mc.gameRenderer != null && mc.gameRenderer.gameRenderState().guiRenderState.isHudHidden;
    }
}
