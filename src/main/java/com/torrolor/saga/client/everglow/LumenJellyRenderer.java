/*
 * Draws the jelly with the baked LumenJellyModel, a translucent base texture and no shadow. It
 * adds a GlowLayer with a second texture whose strength follows the entity's pulse.
 */
package com.torrolor.saga.client.everglow;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.client.compat.MobRenderer;
import com.torrolor.saga.client.underworld.GlowLayer;
import com.torrolor.saga.everglow.LumenJelly;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

/**
 * 光水母渲染：MobRenderer + GlowLayer。
 * shadowRadius=0 无影子；translucent 半透明底纹，发光 layer 自发光.
 */
public class LumenJellyRenderer extends MobRenderer<LumenJelly, LumenJellyModel> {

    private static final Identifier TEXTURE = Aoso.id("textures/entity/lumen_jelly/lumen_jelly.png");

    public LumenJellyRenderer(EntityRendererProvider.Context context) {
        // The last argument 0f is the shadow radius, so the mob casts no shadow.
        super(context, new LumenJellyModel(context.bakeLayer(LumenJellyModel.LAYER)), 0f);
        // 自发光 layer——随脉冲加强
        this.addLayer(new GlowLayer<>(this,
                Aoso.id("textures/entity/lumen_jelly/lumen_jelly_glow.png"),
                (e, pt) -> 0.6f + 0.4f * e.pulse(Mth.frac(pt))));
    }

    @Override
    public Identifier getTextureLocation(LumenJelly entity) {
        return TEXTURE;
    }

    @Nullable
    @Override
    protected RenderType getRenderType(LumenJelly entity, boolean visible, boolean invisible, boolean glow) {
        // The visibility and glow flags are ignored, and the same translucent type is returned for
        // every call.
        return RenderTypes.entityTranslucent(TEXTURE);
    }
}
