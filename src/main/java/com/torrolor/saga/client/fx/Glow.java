/*
 * Returns the glow-layer render type for an entity texture, delegating entirely to FxTypes.glow.
 */
package com.torrolor.saga.client.fx;

import com.torrolor.saga.client.compat.FxTypes;

import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;

/** 发光层:EYES 渲染类型配闪电式透明混合 */
public final class Glow {
    private Glow() {}

    public static RenderType eyes(Identifier texture) {
        return FxTypes.glow(texture);
    }
}
