package com.torrolor.saga.client.fx;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/** 发光层:EYES 渲染类型配闪电式透明混合 */
public final class Glow {
    private Glow() {}

    public static RenderType eyes(ResourceLocation texture) {
        // EYES draws full-bright, and lightning transparency blends additively.
        return RenderType.EYES.apply(texture, RenderStateShard.LIGHTNING_TRANSPARENCY);
    }
}
