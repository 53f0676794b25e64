package com.torrolor.saga.client.renderer;

import com.torrolor.saga.client.compat.EntityModel;
import com.torrolor.saga.client.compat.LivingEntityRenderer;
import com.torrolor.saga.client.compat.MobRenderer;
import com.torrolor.saga.client.compat.MultiBufferSource;
import com.torrolor.saga.client.compat.RenderLayer;
import com.torrolor.saga.entity.AosoBoss;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;

/** Shared base for the bosses: a {@link Shade} layer darkening the body by
 *  {@link AosoBoss#awakeShade}, a death pose driven through
 *  {@code renderDeath} instead of vanilla's, and the shared ramp. */
public abstract class AosoBossRenderer<T extends AosoBoss, M extends EntityModel<T>>
        extends MobRenderer<T, M> {

    protected AosoBossRenderer(EntityRendererProvider.Context ctx, M model, float shadow) {
        super(ctx, model, shadow);
        addLayer(new Shade<>(this));
    }

    /** How dark the shade layer gets at full awake shade. */
    protected float awakeDarkness(T boss) {
        // Subclasses override this; 0.5 gives an alpha of 127 at full shade.
        return 0.5f;
    }

    @Override
    public void render(T boss, float yaw, float partialTick,
                       PoseStack pose, MultiBufferSource buffers, int light) {
        // hand the death progress to the model via renderDeath, and hide
        // deathTime from vanilla so it applies no death pose of its own
        int dt = boss.deathTime;
        // Death progress in interpolated ticks from 0: deathTime 1 at partialTick 0.5 gives 0.5.
        boss.renderDeath = dt > 0 ? (dt - 1) + partialTick : 0f;
        // Kept above zero once dying, so deathTime 1 at partialTick 0 still reads as dying rather
        // than alive.
        if (dt > 0 && boss.renderDeath <= 0f) boss.renderDeath = 0.001f;
        boss.deathTime = 0;
        // try/finally restores the real deathTime even if rendering throws.
        try {
            super.render(boss, yaw, partialTick, pose, buffers, light);
        } finally {
            boss.deathTime = dt;
        }
    }

    /** Corpses are not flipped over. */
    @Override
    protected float getFlipDegrees(T boss) {
        return 0f;
    }

    /** 0→1 smoothstep over {@code t} in [a,b]. */
    protected static float ramp(float t, float a, float b) {
        // Eased, not linear: ramp(6.5, 6, 8) has x = 0.25 and returns 0.156.
        float x = Mth.clamp((t - a) / (b - a), 0f, 1f);
        return x * x * (3f - 2f * x);
    }

    /** Translucent dark pass over the body while the boss is shaded. */
    static final class Shade<T extends AosoBoss, M extends EntityModel<T>>
            extends RenderLayer<T, M> {
        private final AosoBossRenderer<T, M> owner;

        Shade(AosoBossRenderer<T, M> owner) {
            super(owner);
            this.owner = owner;
        }

        @Override
        public void render(PoseStack pose, MultiBufferSource buffers, int light,
                           T boss, float lvl, float lvu, float pt,
                           float age, float netYaw, float pitch) {
            float f = boss.awakeShade(pt);
            // Skipped when the shade is negligible or the boss is invisible.
            if (f <= 0.001f || boss.isInvisible()) return;
            // near-black overlay with a faint flickering red
            float dark = owner.awakeDarkness(boss) * f;
            float flick = 0.5f + 0.5f * Mth.sin(age * 0.12f);
            // Alpha is capped at 0.95, so the pass never fully blacks out the body. At full shade,
            // red peaks at 40 of 255 and blue stays at 6.
            int color = ARGB.color(
                    (int) (255f * Math.min(0.95f, dark)),       // alpha
                    (int) (40f * flick * f),                    // red
                    0,
                    (int) (6f * f)
            );
            // Drawn with the boss's own texture in a translucent type, tinted by color.
            getParentModel().renderToBuffer(pose,
                    buffers.getBuffer(RenderTypes.entityTranslucent(
                            owner.getTextureLocation(boss))),
                    light, LivingEntityRenderer.getOverlayCoords(boss, 0f), color);
        }
    }
}
