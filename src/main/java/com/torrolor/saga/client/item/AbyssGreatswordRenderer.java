package com.torrolor.saga.client.item;

import com.torrolor.saga.client.compat.BlockEntityWithoutLevelRenderer;
import com.torrolor.saga.client.compat.FxTypes;
import com.torrolor.saga.client.compat.MultiBufferSource;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * Renders the Greatsword of the Abyss in 3D: a long black blade with crimson edges and a crimson
 * vein down its fuller that beats slowly, a dark guard with two hooked quillons, a wrapped grip and
 * a pommel stone. While the sword is on cooldown the crimson sinks to embers.
 */
public class AbyssGreatswordRenderer extends BlockEntityWithoutLevelRenderer {

    private static final int BLACK = 0x0C080E;
    private static final int IRON = 0x2B2230;
    private static final int WRAP = 0x3A1A1E;
    private static final int CRIMSON = 0xE0301C;
    private static final float FOOT = 6.5f;
    private static final float TIP = 40f;
    private static final int SEGMENTS = 12;

    @Override
    public void renderByItem(ItemStack stack, ItemDisplayContext context, PoseStack pose,
                             MultiBufferSource buffers, int light, int overlay) {
        Minecraft mc = Minecraft.getInstance();
        float t = (mc.level != null ? mc.level.getGameTime() : 0L)
                + mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        boolean resting = mc.player != null && mc.player.getCooldowns().isOnCooldown(stack);
        // A slow heartbeat between 0.55 and 1, or dim embers while the crescent recharges.
        float beat = 0.55f + 0.45f * (float) Math.pow(0.5f + 0.5f * Mth.sin(t * 0.12f), 3);
        float glow = resting ? 0.2f + 0.1f * beat : beat;

        VertexConsumer body = buffers.getBuffer(FxTypes.solidColor());
        VertexConsumer fire = buffers.getBuffer(RenderTypes.lightning());

        pose.pushPose();
        // Diagonal item pose, one unit per texture pixel.
        pose.translate(0.1875, 0.1875, 0.5);
        pose.rotate(Axis.ZP.rotationDegrees(-45));
        pose.scale(0.0625f, 0.0625f, 0.0625f);

        // Pommel stone, grip and guard.
        EnergyBowRenderer.box(pose, body, -1.4f, -5.6f, -1.4f, 1.4f, -3f, 1.4f, IRON, 1f, true);
        EnergyBowRenderer.box(pose, fire, -0.6f, -4.9f, -1.5f, 0.6f, -3.7f, 1.5f, CRIMSON, glow, false);
        EnergyBowRenderer.box(pose, body, -1f, -3f, -1f, 1f, 5f, 1f, WRAP, 1f, true);
        EnergyBowRenderer.box(pose, body, -5.5f, 5f, -1.2f, 5.5f, FOOT, 1.2f, IRON, 1f, true);
        for (int side : new int[] {-1, 1}) {
            // The quillons hook up toward the blade.
            pose.pushPose();
            pose.translate(side * 5.5f, 5.75f, 0);
            pose.rotate(Axis.ZP.rotationDegrees(side * 35));
            EnergyBowRenderer.box(pose, body, -0.7f, 0, -0.9f, 0.7f, 3f, 0.9f, IRON, 1f, true);
            pose.popPose();
        }

        // The blade, segment by segment, with its edges and fuller lit.
        float span = (TIP - FOOT) / SEGMENTS;
        for (int i = 0; i < SEGMENTS; i++) {
            float u = (float) i / SEGMENTS;
            float y0 = FOOT + i * span, y1 = y0 + span;
            float hw = width(u) * 0.5f;
            float hz = 0.6f * (1f - 0.5f * u);
            EnergyBowRenderer.box(pose, body, -hw, y0, -hz, hw, y1, hz, BLACK, 1f, true);
            // The light runs up the blade, each segment a little behind the one below.
            float run = glow * (0.75f + 0.25f * Mth.sin(t * 0.3f - i * 0.6f));
            EnergyBowRenderer.box(pose, fire, -hw - 0.1f, y0, -hz * 0.6f, -hw + 0.35f, y1, hz * 0.6f, CRIMSON, run, false);
            EnergyBowRenderer.box(pose, fire, hw - 0.35f, y0, -hz * 0.6f, hw + 0.1f, y1, hz * 0.6f, CRIMSON, run, false);
            if (u < 0.8f) {
                EnergyBowRenderer.box(pose, fire, -0.3f, y0, -hz - 0.05f, 0.3f, y1, hz + 0.05f, CRIMSON, run * 0.8f, false);
            }
        }
        pose.popPose();
    }

    /** Blade width at fraction u from guard to tip: 5 px, narrowing to a point over the last fifth. */
    private static float width(float u) {
        if (u < 0.8f) return 5f - 1.2f * u / 0.8f;
        return 3.8f * (1f - (u - 0.8f) / 0.2f) + 0.4f;
    }
}
