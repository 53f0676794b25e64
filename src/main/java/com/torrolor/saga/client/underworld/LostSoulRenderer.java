/*
 * Draws a LostSoul translucently with a texture picked by kind(), no shadow, and a glow layer
 * pulsing between 0.8 and 1.0. A slow vertical bob is phased by entity id so that neighbouring
 * souls drift out of step.
 */
package com.torrolor.saga.client.underworld;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.client.compat.MobRenderer;
import com.torrolor.saga.underworld.life.LostSoul;
import com.mojang.blaze3d.vertex.PoseStack;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

/** 渲染 {@link LostSoul}：按 kind 选纹理，半透明绘制并叠加脉动发光层。 */
public class LostSoulRenderer extends MobRenderer<LostSoul, LostSoulModel> {

    /**
     * The array is indexed directly by kind(), so kind() must stay within 0..2 or the lookup
     * throws.
     */
    private static final Identifier[] TEX = new Identifier[3];

    static {
        for (int i = 0; i < TEX.length; i++)
            TEX[i] = Aoso.id("textures/entity/lost_soul/lost_soul_" + i + ".png");
    }

    public LostSoulRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new LostSoulModel(ctx.bakeLayer(LostSoulModel.LAYER)), 0f);
        addLayer(new GlowLayer<>(this,
                Aoso.id("textures/entity/lost_soul/lost_soul_glow.png"),
                (e, pt) -> 0.8f + 0.2f * Mth.sin(pt * 0.2F + e.getId())));
    }

    @Override public Identifier getTextureLocation(LostSoul e) { return TEX[e.kind()]; }

    /** 半透明渲染。 */
    @Override @Nullable
    protected RenderType getRenderType(LostSoul e, boolean b, boolean v, boolean glow) {
        // Goes through getTextureLocation so that the translucent pass uses the kind's texture;
        // the flag arguments are ignored.
        return RenderTypes.entityTranslucent(getTextureLocation(e));
    }

    @Override
    protected void scale(LostSoul e, PoseStack pose, float pt) {
        pose.scale(0.92f, 0.92f, 0.92f);
    }

    @Override
    protected void setupRotations(LostSoul e, PoseStack pose, float bob, float yawFrom, float pt, float scale) {
        // The bob keeps the model 0.05 to 0.15 blocks up and repeats about every 105 ticks (2π /
        // 0.06).
        super.setupRotations(e, pose, bob, yawFrom, pt, scale);
        // 漂浮：叠加一个缓慢的上下浮动，按实体 id 错开相位。
        pose.translate(0, 0.10f + Mth.sin((e.tickCount + pt + e.getId() * 7f) * 0.06F) * 0.05f, 0);
    }
}
