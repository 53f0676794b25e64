/*
 * Draws the armored whisperer boss from one fixed texture and adds two extra passes of the same
 * parent model: a crack layer and a faint, wobbling ghost copy. Each pass reads the entity's state
 * every frame: invisibility, deathSeconds, crack count and exposure. From these it picks textures,
 * brightness and whether to draw at all. Cracks is added before Ghost, and the ghost's offset is
 * scoped with push/pop, so it cannot move other passes.
 */
package com.torrolor.saga.client.renderer;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.client.compat.FxTypes;
import com.torrolor.saga.client.compat.MultiBufferSource;
import com.torrolor.saga.client.compat.RenderLayer;
import com.torrolor.saga.client.compat.RenderLayerParent;
import com.torrolor.saga.client.model.ArmoredWhispererModel;
import com.torrolor.saga.entity.ArmoredWhisperer;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;

public class ArmoredWhispererRenderer extends AosoBossRenderer<ArmoredWhisperer, ArmoredWhispererModel> {
    private static final Identifier TEXTURE = Aoso.id("textures/entity/armored_whisperer/armored_whisperer.png");

    public ArmoredWhispererRenderer(EntityRendererProvider.Context context) {
        super(context, new ArmoredWhispererModel(context.bakeLayer(ArmoredWhispererModel.LAYER)), 0.7F);
        addLayer(new Cracks(this));
        addLayer(new Ghost(this));
    }

    @Override
    public Identifier getTextureLocation(ArmoredWhisperer mob) {
        return TEXTURE;
    }

    // Translucent duplicate swaying a little around the true position while alive.
    static final class Ghost extends RenderLayer<ArmoredWhisperer, ArmoredWhispererModel> {
        Ghost(RenderLayerParent<ArmoredWhisperer, ArmoredWhispererModel> parent) {
            super(parent);
        }

        @Override
        public void render(PoseStack pose, MultiBufferSource buffers, int light, ArmoredWhisperer whisperer,
                float limb, float limbSpeed, float partial, float age, float yRot, float xRot) {
            // A non-negative deathSeconds marks the dying phase, so the ghost is shown only while
            // alive and visible.
            if (whisperer.isInvisible() || whisperer.deathSeconds() >= 0f) return;
            float t = age + partial;
            // Two sines at unrelated frequencies per axis give a wandering offset with no obvious
            // repeat. Each axis stays within (1 + 0.5) * 0.035 = 0.0525 units of the true
            // position.
            float gx = (Mth.sin(t * 0.23f) + Mth.sin(t * 0.71f) * 0.5f) * 0.035f;
            float gz = (Mth.cos(t * 0.19f) + Mth.sin(t * 0.53f) * 0.5f) * 0.035f;
            // The push/pop pair confines the translate to this pass; without it, later drawing
            // would inherit the sway.
            pose.pushPose();
            pose.translate(gx, 0f, gz);
            // Same texture on a translucent type with alpha 0.16 and the entity's own light, so
            // the copy is faint but lit like the body.
            getParentModel().renderToBuffer(pose, buffers.getBuffer(RenderTypes.entityTranslucent(TEXTURE)), light,
                    OverlayTexture.NO_OVERLAY, ARGB.colorFromFloat(0.16f, 1f, 1f, 1f));
            pose.popPose();
        }
    }

    static final class Cracks extends RenderLayer<ArmoredWhisperer, ArmoredWhispererModel> {
        /**
         * Four glow types built from cracks_1 to cracks_4; crack stage n uses index n - 1.
         */
        private static final RenderType[] CRACKS = new RenderType[4];
        private static final Identifier FLAW = Aoso.id("textures/entity/armored_whisperer/armored_whisperer_flaw.png");
        static {
            for (int i = 0; i < CRACKS.length; i++) {
                CRACKS[i] = FxTypes.glow(Aoso.id("textures/entity/armored_whisperer/armored_whisperer_cracks_"
                        + (i + 1) + ".png"));
            }
        }

        Cracks(RenderLayerParent<ArmoredWhisperer, ArmoredWhispererModel> parent) {
            super(parent);
        }

        @Override
        public void render(PoseStack pose, MultiBufferSource buffers, int light, ArmoredWhisperer whisperer,
                float limb, float limbSpeed, float partial, float age, float yRot, float xRot) {
            if (whisperer.isInvisible()) return;
            float burn = whisperer.getExposed(partial);
            float burst = whisperer.deathSeconds();
            // Crack stage follows the cracks taken; while dying it also grows with time since death.
            int crackStage = burst >= 0f
                    ? Math.min(4, 1 + whisperer.getCracks() + (int) (burst / 1.2f))
                    : whisperer.getCracks() + (burn > 0.05f ? 1 : 0);
            // Worked cases: alive, 1 crack, burn 0.3 gives stage 2. Alive, 0 cracks, burn at most
            // 0.05 gives stage 0, so nothing is drawn. Dying, 0 cracks, burst 2.5 gives 1 + 0 + 2
            // = 3.
            if (crackStage > 0) {
                // flow swings between 0.5 and 1.0 with age.
                float flow = 0.75f + 0.25f * Mth.sin(age * 0.6f);
                // Brightness pulses with exposure and is boosted while dying.
                float g = Mth.clamp(0.3f + 0.7f * burn * flow + (burst >= 0f ? 0.6f : 0f), 0f, 1f);
                // Only the dying branch caps the stage at 4, so the index is clamped to 3 for an
                // alive whisperer with four or more cracks. Example brightness: burn 0.5 and flow
                // 1 give 0.65; while dying, +0.6 clamps it to 1. Full-bright light makes the
                // cracks ignore world lighting.
                getParentModel().renderToBuffer(pose, buffers.getBuffer(CRACKS[Math.min(3, crackStage - 1)]),
                        LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY,
                        ARGB.colorFromFloat(1f, g, g, g));
            }
            // The flaw swirl appears only above 0.02 exposure and its grey scales with burn, so it
            // fades in: burn 0.5 gives 0.4.
            if (burn > 0.02f) {
                float flaw = age + partial;
                RenderType drift = RenderTypes.energySwirl(FLAW,
                        flaw * 0.004f % 1f, flaw * 0.013f % 1f);
                getParentModel().renderToBuffer(pose, buffers.getBuffer(drift),
                        LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY,
                        ARGB.colorFromFloat(1f, 0.8f * burn, 0.8f * burn, 0.8f * burn));
            }
        }
    }
}
