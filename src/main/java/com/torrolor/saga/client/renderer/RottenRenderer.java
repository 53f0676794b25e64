package com.torrolor.saga.client.renderer;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.client.compat.FxTypes;
import com.torrolor.saga.client.compat.MultiBufferSource;
import com.torrolor.saga.client.compat.RenderLayer;
import com.torrolor.saga.client.compat.RenderLayerParent;
import com.torrolor.saga.client.model.RottenModel;
import com.torrolor.saga.entity.Rotten;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;

/**
 * Draws the body with eye and ember glow layers, plus the pool beneath it: a
 * translucent disc and, on top, glowing eyes whose brightness follows the pool.
 */
public class RottenRenderer extends AosoBossRenderer<Rotten, RottenModel> {

    private static final Identifier TEXTURE = Aoso.id("textures/entity/rotten/rotten.png");
    private static final Identifier POOL = Aoso.id("textures/entity/rotten/rotten_pool.png");
    private static final Identifier POOL_EYES = Aoso.id("textures/entity/rotten/rotten_pool_eyes.png");

    public RottenRenderer(EntityRendererProvider.Context context) {
        super(context, new RottenModel(context.bakeLayer(RottenModel.LAYER)), 0.6F);
        addLayer(new Glow(this, "rotten_eyes", true));
        addLayer(new Glow(this, "rotten_ember", false));
    }

    @Override
    public Identifier getTextureLocation(Rotten entity) {
        return TEXTURE;
    }

    @Override
    public void render(Rotten entity, float yaw, float partialTick, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // Draw the body only until it has fully sunk in; once it is deep enough,
        // the pool alone shows. The shadow goes away as soon as it starts sinking.
        float depth = entity.sinkDepth(partialTick);
        // Shadow shows at 0.6, the radius passed to super, only until depth passes 0.5, so it
        // vanishes early in the sink.
        shadowRadius = depth > 0.5F ? 0.0F : 0.6F;
        // At depth 3.85 or more the body is skipped entirely and only the pool below is drawn.
        if (depth < 3.8500001F) {
            super.render(entity, yaw, partialTick, poseStack, buffer, packedLight);
        } else {
            // The body is hidden, so keep the death timer moving here.
            entity.renderDeath = entity.deathTime > 0 ? entity.deathTime - 1 + partialTick : 0F;
        }
        // Runs in both branches and after the body, so the pool still shows once the body is
        // hidden.
        pool(entity, partialTick, poseStack, buffer, packedLight);
    }

    @Override
    protected void scale(Rotten entity, PoseStack poseStack, float partialTick) {
        // Lower into the ground as it sinks, drawn at half size.
        poseStack.translate(0.0F, entity.sinkDepth(partialTick), 0.0F);
        poseStack.scale(0.5F, 0.5F, 0.5F);
    }

    private void pool(Rotten entity, float partialTick, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        float radius = entity.poolRadius(partialTick);
        // A radius of 0.05 or less draws nothing, including a zero or negative radius.
        if (radius <= 0.05F) {
            return;
        }
        float age = entity.tickCount + partialTick;
        // Pulses the radius by up to ±3%, with a period of about 31 ticks (2π / 0.2).
        radius *= 1.0F + 0.03F * Mth.sin(age * 0.2F);
        // 0.004 radians per tick, so one full turn takes about 1571 ticks.
        float spin = age * 0.004F;

        PoseStack.Pose pose = poseStack.last();
        // The pool itself: translucent, lit by the world.
        RenderType water = RenderTypes.entityTranslucent(POOL);
        // At 0.02 it sits just below the eyes at 0.035, so the eyes draw above the disc.
        flat(pose, buffer.getBuffer(water), radius, 0.02F, spin, packedLight, 0xFFFFFFFF);
        // Its eyes: fullbright glow, tinted red and scaled by their strength.
        float eyes = entity.poolEyes(partialTick);
        if (eyes > 0.02F) {
            // Clamped to 1, so a stronger eye value can't push the tint past full.
            float value = Math.min(1.0F, eyes);
            // Red scaled by strength, e.g. value 0.5 gives (0.5, 0.06, 0.04).
            int color = ARGB.colorFromFloat(1.0F, value, 0.12F * value, 0.08F * value);
            // Eyes cover 62% of the pool and never spin; full block and sky light, so
            // they glow in the dark.
            flat(pose, buffer.getBuffer(FxTypes.glow(POOL_EYES)), radius * 0.62F, 0.035F, 0.0F, LightTexture.FULL_BRIGHT, color);
        }
    }

    // A horizontal quad at height y, rotated by spin, with an upward normal.
    private static void flat(PoseStack.Pose pose, VertexConsumer consumer, float radius, float y, float spin, int light, int color) {
        // Corners lie at ±radius rotated by spin, so radius is half the side; spin 0 gives
        // (-r,-r), (r,-r), (r,r), (-r,r).
        float cos = Mth.cos(spin) * radius;
        float sin = Mth.sin(spin) * radius;
        float[][] corner = {{-cos + sin, -sin - cos}, {cos + sin, sin - cos}, {cos - sin, sin + cos}, {-cos - sin, -sin + cos}};
        float[][] uv = {{0, 0}, {1, 0}, {1, 1}, {0, 1}};
        // Vertices go in reverse corner order, which sets the quad's winding.
        for (int i = 3; i >= 0; i--) {
            consumer.addVertex(pose, corner[i][0], y, corner[i][1])
                    .setColor(color)
                    .setUv(uv[i][0], uv[i][1])
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(light)
                    .setNormal(pose, 0.0F, 1.0F, 0.0F);
        }
    }

    /**
     * Fullbright overlay for either the eyes or the ember texture.
     */
    static final class Glow extends RenderLayer<Rotten, RottenModel> {

        private final RenderType type;
        private final boolean eyes;

        Glow(RenderLayerParent<Rotten, RottenModel> parent, String name, boolean eyes) {
            super(parent);
            this.type = FxTypes.glow(Aoso.id("textures/entity/rotten/" + name + ".png"));
            this.eyes = eyes;
        }

        @Override
        public void render(PoseStack poseStack, MultiBufferSource buffer, int packedLight, Rotten entity,
                           float limbSwing, float limbSwingAmount, float partialTick,
                           float ageInTicks, float netHeadYaw, float headPitch) {
            // The death fade below applies only when this is non-negative.
            float death = entity.deathSeconds();
            int color;
            if (this.eyes) {
                // Ranges 0.7 to 1.0.
                float flicker = 0.85F + 0.15F * Mth.sin(ageInTicks * 0.23F);
                if (entity.eyesRed(partialTick)) {
                    color = ARGB.colorFromFloat(1.0F, flicker, 0.12F * flicker, 0.08F * flicker);
                } else {
                    // Pale eyes when not red.
                    color = ARGB.colorFromFloat(1.0F, 0.82F * flicker, 0.86F * flicker, 0.66F * flicker);
                }
            } else {
                // Base 0.65 when deep, 0.4 otherwise, swinging by ±0.25, so 0.15 to 0.9 before the
                // death fade.
                float brightness = (entity.isDeep() ? 0.65F : 0.4F) + 0.25F * Mth.sin(ageInTicks * 0.09F);
                if (death >= 0.0F) {
                    // Fade the ember out during the death.
                    brightness *= 1.0F - AosoBossRenderer.ramp(death, 6.0F, 9.0F);
                }
                // Skips the draw once the ember has faded out, or when the swing dips it this low.
                if (brightness <= 0.02F) {
                    return;
                }
                color = ARGB.colorFromFloat(1.0F, brightness, brightness, brightness);
            }
            // Drawn at full light whatever the world light, with the colour carrying the
            // brightness.
            getParentModel().renderToBuffer(poseStack, buffer.getBuffer(this.type), LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, color);
        }
    }
}
