package com.torrolor.saga.client.everglow;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.client.compat.EntityRenderer;
import com.torrolor.saga.client.compat.FxTypes;
import com.torrolor.saga.client.compat.MultiBufferSource;
import com.torrolor.saga.everglow.CrystalSpike;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;

/**
 * Crystal Spike renderer: renders {@link CrystalSpikeModel} as a one-shot
 * eruption — rising, holding, then sinking away — scaled by the spike's size,
 * with the emissive {@code crystal_spike_glow.png} overlay rendered full-bright
 * via {@link FxTypes#glow}.
 */
public class CrystalSpikeRenderer extends EntityRenderer<CrystalSpike> {

    private static final Identifier TEXTURE = Aoso.id("textures/entity/crystal_spike/crystal_spike.png");
    private static final Identifier GLOW = Aoso.id("textures/entity/crystal_spike/crystal_spike_glow.png");

    private final CrystalSpikeModel model;

    public CrystalSpikeRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.model = new CrystalSpikeModel(context.bakeLayer(CrystalSpikeModel.LAYER));
    }

    /**
     * This requires b > a; with a equal to b, the division has no range. For example, x = 1.5, a =
     * 0, b = 3 gives t = 0.5 and a result of 0.5.
     */
    private static float smoothstep(float x, float a, float b) {
        float t = Math.max(0F, Math.min(1F, (x - a) / (b - a)));
        return t * t * (3F - 2F * t);
    }

    @Override
    public void render(CrystalSpike entity, float entityYaw, float partialTick, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight) {
        float age = entity.age(partialTick);
        if (age < 0F) return; // not yet erupted — nothing to draw

        // Rise in, hold fully out for most of the life, then sink away near the end.
        float emerge = smoothstep(age, 0F, 3F);
        // Linger stays at 1 until age 27 and reaches 0 by age 34. Depth is the product of emerge
        // and linger.
        float linger = 1F - smoothstep(age, 27F, 34F);
        float depth = emerge * linger;
        // Nearly sunk spikes are skipped entirely instead of being drawn below ground.
        if (depth <= 0.01F) return;

        // The model is shared by every spike, so it must be posed right before each draw.
        model.pose(depth);
        float s = entity.size();
        poseStack.pushPose();
        poseStack.rotate(Axis.YP.rotationDegrees(-entity.getYRot()));
        // The negative x and y scale turns model space into world orientation while also scaling
        // by size.
        poseStack.scale(-s, -s, s);
        // The 24-unit group offset equals 1.5 blocks (24/16).
        poseStack.translate(0F, -1.501F, 0F); // ground at y=0; model origin ~1.5 above

        // The same pose is drawn twice: the base texture uses world light, then the glow uses
        // 0xF000F0, which packs block and sky light of 15.
        model.renderToBuffer(poseStack,
                bufferSource.getBuffer(RenderTypes.entityCutout(TEXTURE)),
                packedLight, OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
        // Emissive overlay, forced full-bright.
        model.renderToBuffer(poseStack,
                bufferSource.getBuffer(FxTypes.glow(GLOW)),
                0xF000F0, OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
        // The pose stack is popped before super.render so the base call draws in unscaled entity
        // space.
        poseStack.popPose();
        super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
    }

    @Override
    public Identifier getTextureLocation(CrystalSpike entity) {
        return TEXTURE;
    }
}
