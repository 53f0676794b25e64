package com.torrolor.saga.client.renderer;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.client.compat.FxTypes;
import com.torrolor.saga.client.compat.MultiBufferSource;
import com.torrolor.saga.client.compat.RenderLayer;
import com.torrolor.saga.client.compat.RenderLayerParent;
import com.torrolor.saga.client.fx.BossFxClient;
import com.torrolor.saga.client.fx.EclipseDraw;
import com.torrolor.saga.client.model.AigorthalModel;
import com.torrolor.saga.client.model.GeoModel;
import com.torrolor.saga.entity.Aigorthal;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** Renders Aigorthal through {@link AigorthalModel}: the shell, plus
 *  fullbright glow layers for the core, flame, eyes and rot, the comet
 *  trails the model collects, and the eclipse above its home. */
public class AigorthalRenderer extends AosoBossRenderer<Aigorthal, AigorthalModel> {

    private static final Identifier TEXTURE =
            Aoso.id("textures/entity/aigorthal/aigorthal.png");

    public AigorthalRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new AigorthalModel(ctx.bakeLayer(AigorthalModel.LAYER)), 0f);
        // Each kind needs an aigorthal_<kind>.png texture and a GEO subset of the same name.
        for (String kind : new String[] {"core", "flame", "eyes", "rot"}) addLayer(new Glow(this, kind));
    }

    @Override
    public Identifier getTextureLocation(Aigorthal entity) {
        return TEXTURE;
    }

    @Override
    protected void scale(Aigorthal e, PoseStack pose, float partialTick) {
        pose.scale(4f, 4f, 4f);
    }

    @Override
    public void render(Aigorthal e, float yaw, float partialTick,
                                 PoseStack pose, MultiBufferSource buffers, int light) {
        // hide hurtTime from the base render so no hurt flash is drawn
        int hurt = e.hurtTime;
        e.hurtTime = 0;
        // try/finally puts the real hurtTime back even if rendering throws.
        try {
            super.render(e, yaw, partialTick, pose, buffers, light);
        } finally {
            e.hurtTime = hurt;
        }
        // Comes after super.render because the trails are read from what the model collected while
        // posing this frame.
        eclipse(e, partialTick, pose, buffers);
        // comet trails collected by the model while posing
        for (float[] tr : ((AigorthalModel) getModel()).trails) {
            // Each trail array holds two points (xyz, xyz) followed by tr[6].
            BossFxClient.comet(new Vec3(tr[0], tr[1], tr[2]),
                    new Vec3(tr[3], tr[4], tr[5]), tr[6], 4);
        }
    }

    /** Queues the eclipse disc above the boss's home, sized and opened by
     *  {@link #eclipseOpen} and raised by {@code eclipseY}. */
    private void eclipse(Aigorthal e, float partialTick,
                         PoseStack pose, MultiBufferSource buffers) {
        float open = eclipseOpen(e, partialTick);
        if (open <= 0.01f) return;   // closed: nothing to draw

        BlockPos home = e.home();
        float y = Mth.lerp(partialTick, e.eclipseYO, e.eclipseY);
        float time = e.tickCount + partialTick;
        // The radius grows from 55% to 100% of 42.64 as the disc opens: open 0.5 gives 42.64 *
        // 0.775 ≈ 33.05.
        float radius = 42.64f * (0.55f + 0.45f * open);
        // Only queued here; EclipseDraw does the drawing.
        EclipseDraw.queue(
                new Vec3(home.getX() + 0.5, home.getY() + y, home.getZ() + 0.5),
                radius, open, time);
    }

    /** How open the eclipse is — ramped on the cast clock in state 15,
     *  otherwise interpolated from the synced value. */
    public static float eclipseOpen(Aigorthal e, float partialTick) {
        // In state 15 the synced value is ignored. The disc is shut before cast time 0.1 and fully
        // open by 2.6.
        if (e.getState() == 15) {
            return ramp(e.clock.time(partialTick), 0.1f, 2.6f);
        }
        return Mth.lerp(partialTick, e.eclipseOpenO, e.eclipseOpen);
    }

    /** A fullbright glow layer drawing one named geo subset of the model,
     *  its brightness set per state, phase and death time. */
    static final class Glow extends RenderLayer<Aigorthal, AigorthalModel> {
        private final RenderType type;
        private final String kind;
        private final GeoModel.Subset subset;

        Glow(RenderLayerParent<Aigorthal, AigorthalModel> parent, String kind) {
            super(parent);
            this.kind = kind;
            this.type = FxTypes.glow(Aoso.id(
                    "textures/entity/aigorthal/aigorthal_" + kind + ".png"));
            this.subset = AigorthalModel.GEO.subset(kind);
        }

        @Override
        public void render(PoseStack pose, MultiBufferSource buffers, int light,
                           Aigorthal e, float lvl, float lvu, float pt, float age,
                           float netYaw, float pitch) {
            // The branches below treat d >= 0 as the death sequence.
            float d = e.deathSeconds();
            float t = age / 20f;   // ticks to seconds
            boolean windup = e.getState() == 15;
            // the cast clock during state 15
            float cast = windup ? e.clock.time(pt) : -1f;

            float alpha;
            int passes = 1;   // extra passes brighten the glow
            switch (kind) {
                case "core" -> {
                    // heartbeat pulse, brighter with each phase
                    float b = AigorthalModel.beat(t, AigorthalModel.period(e));
                    alpha = 0.35f + 0.55f * b;
                    // Phase 1 adds nothing; each later phase adds 0.08.
                    alpha += (e.phase() - 1) * 0.08f;
                    if (e.getState() == 7
                            || e.getState() == 14) alpha += 0.2f;
                    // Death: fades toward half from 6.0 to 8.4, swells with extra passes up to
                    // 11.0, then fades out by 15.0.
                    if (d >= 0f) {
                        if (d < 8.4f) alpha *= 1f - 0.5f * ramp(d, 6.0f, 8.4f);
                        else if (d < 11.0f) {
                            alpha = 0.6f + 0.4f * b + 0.6f * ramp(d, 8.4f, 11.0f);
                            // Three passes past 9.8, two from 8.4 to 9.8.
                            passes = d > 9.8f ? 3 : 2;
                        } else {
                            alpha = 1f - ramp(d, 11.0f, 15.0f);
                        }
                    }
                    // Fades in over cast 0.3 to 2.2 and holds at 55% until 9.0 to 11.0 brings it
                    // to full.
                    if (windup) alpha *= ramp(cast, 0.3f, 2.2f)
                                       * (0.55f + 0.45f * ramp(cast, 9.0f, 11.0f));
                }
                case "flame" -> {
                    // flicker; flaring doubles the layer
                    alpha = 0.85f + 0.10f * Mth.sin(t * 11.0f) + 0.05f * Mth.sin(t * 23.0f);
                    if (e.flaring()) passes = 2;
                    if (windup) alpha *= ramp(cast, 0.6f, 2.6f);
                }
                case "eyes" -> {
                    // slow glow; states 11 and 13 double it, death fades it
                    alpha = 0.8f + 0.1f * Mth.sin(t * 2.7f) + 0.06f * Mth.sin(t * 7.9f);
                    if (e.getState() == 11
                            || e.getState() == 13) passes = 2;
                    if (windup) alpha *= ramp(cast, 1.0f, 3.0f)
                                       * (0.6f + 0.4f * ramp(cast, 11.0f, 11.9f));
                    if (d >= 0f) alpha *= 1f - ramp(d, 11.5f, 14.0f);
                }
                default -> {   // rot: only in phase 3, and through the death
                    // Outside phase 3 the layer is dark unless the death ramp brightens it;
                    // Math.max keeps the brighter of the two.
                    alpha = e.phase() == 3 ? 0.35f + 0.25f * Mth.sin(t * 1.7f) : 0f;
                    if (d >= 0f)
                        alpha = Math.max(alpha, d < 11.0f
                                ? ramp(d, 7.7999997f, 11.0f)
                                : 1f - ramp(d, 12.0f, 16.0f));
                }
            }
            // Nearly invisible layers are skipped rather than drawn as faint passes.
            if (alpha <= 0.02f) return;
            // The bonuses can push alpha past 1: the phase 3 core at b = 1 gives 0.35 + 0.55 +
            // 0.16 = 1.06.
            float a = Math.min(1f, alpha);
            int color = ARGB.colorFromFloat(1f, a, a, a);   // the layer's white, scaled
            AigorthalModel model = getParentModel();
            for (int i = 0; i < passes; i++) {
                // Full block and sky light, so the glow ignores world lighting.
                subset.render(model.root(), model.parts(), pose,
                        buffers.getBuffer(type), LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, color);
            }
        }
    }
}
