/*
 * Draws a Legionnaire at 0.92 scale with an emissive eye layer whose strength is recomputed each
 * frame from the entity's collapse progress, rise count, state and id. While it collapses, the
 * model tips forward along a smoothstep curve in place of the vanilla death flip.
 */
package com.torrolor.saga.client.underworld;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.client.compat.MobRenderer;
import com.torrolor.saga.underworld.life.Legionnaire;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

/**
 * 渲染 {@link Legionnaire}：眼部发光层随复活次数增强、倒下时减弱；倒下时模型平滑放倒。
 */
public class LegionnaireRenderer extends MobRenderer<Legionnaire, LegionnaireModel> {

    private static final Identifier TEX =
            Aoso.id("textures/entity/legionnaire/legionnaire.png");

    /** 模型整体缩放。 */
    private static final float SCALE = 0.92f;

    public LegionnaireRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new LegionnaireModel(ctx.bakeLayer(LegionnaireModel.LAYER)), 0.5f);
        addLayer(new GlowLayer<>(this, Aoso.id("textures/entity/legionnaire/legionnaire_eyes.png"),
                (e, pt) -> {
            float su = e.collapse(Mth.frac(pt));
            // Base brightness grows by 0.036 per rise and caps after nine rises: 0 rises gives
            // 0.7, 3 gives 0.808, and 9 or more gives 1.0. The sine factor then wobbles it between
            // 0.9 and 1.0, phased by id.
            float g = (0.7f + 0.3f * Math.min(1f, e.timesRisen() * 0.12f))
                    * (0.9f + 0.1f * Mth.sin(pt * 0.6f + e.getId()));
            if (e.state() == 2) {
                // 该状态下眼光快速闪烁，至少保持 0.4 的亮度。
                return Math.max(g * (1 - su), 0.4f + 0.6f * Mth.abs(Mth.sin(pt * 0.5f)));
            }
            // Collapse dims the eyes to as little as 15%: su of 1 leaves g × 0.15.
            return g * (1 - 0.85f * su);
        }));
    }

    @Override public Identifier getTextureLocation(Legionnaire e) { return TEX; }

    @Override
    protected void scale(Legionnaire e, PoseStack pose, float pt) {
        pose.scale(SCALE, SCALE, SCALE);
    }

    /** 倒下：按 collapse 平滑插值，平移并绕 X 轴转到 90°。 */
    @Override
    protected void setupRotations(Legionnaire e, PoseStack pose, float bob, float yawFrom, float pt, float scale) {
        super.setupRotations(e, pose, bob, yawFrom, pt, scale);
        float c = e.collapse(pt);
        if (c > 0) {
            // Smoothstep eases both ends: c 0.25 gives k ≈ 0.156, c 0.5 gives 0.5, and c 1 lays
            // the model flat, lifted 0.18 and moved one block back.
            float k = c * c * (3 - 2 * c);
            pose.translate(0, 0.18f * k, -1.0f * k);
            pose.rotate(Axis.XP.rotationDegrees(90f * k));
        }
    }

    /** 不使用原版死亡翻倒。 */
    @Override protected float getFlipDegrees(Legionnaire e) { return 0f; }
}
