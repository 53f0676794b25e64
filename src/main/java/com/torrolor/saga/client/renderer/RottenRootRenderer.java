/*
 * Builds each root's thorns from its age in ticks alone. render derives a grow factor and lays out
 * 3 or 4 spikes from a random source seeded by the entity id. It passes each spike's base, swaying
 * midpoint and tip to spike, which emits crossed quads through quad and vert into one cutout
 * buffer.
 */
package com.torrolor.saga.client.renderer;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.client.compat.EntityRenderer;
import com.torrolor.saga.client.compat.MultiBufferSource;
import com.torrolor.saga.entity.RottenRoot;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/**
 * Thorns that burst up from the ground, sway for a while, then sink back into
 * the floor.
 */
public class RottenRootRenderer extends EntityRenderer<RottenRoot> {

    private static final Identifier TEX = Aoso.id("textures/entity/rotten/rotten_root.png");

    public RottenRootRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.0F;
    }

    @Override
    public Identifier getTextureLocation(RottenRoot entity) {
        return TEX;
    }

    @Override
    public void render(RottenRoot entity, float yaw, float partialTick, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        float t = entity.tickCount + partialTick;
        // Smoothstep up over the first 3.5 ticks, then down from tick 24 to zero at tick 34; at t
        // = 29 the second ramp is 0.5, so grow is 0.5 and every spike is half length.
        float grow = ramp(t, 0, 3.5F) * (1.0F - ramp(t, 24, 34));
        // At tick 0 and from tick 34 on, grow is about zero, so nothing is drawn.
        if (grow <= 0.01F) {
            return;
        }
        // Seeded per entity, so the spike layout stays the same every frame.
        RandomSource jitter = RandomSource.create(entity.getId() * 31L);
        VertexConsumer consumer = buffer.getBuffer(RenderTypes.entityCutout(TEX));
        PoseStack.Pose pose = poseStack.last();

        // The draws below happen in a fixed order every frame, so adding or reordering a nextInt
        // or nextFloat call changes every root's layout. nextInt(2) gives 0 or 1, hence 3 or 4
        // spikes.
        int spikes = 3 + jitter.nextInt(2);
        for (int i = 0; i < spikes; i++) {
            float angle = (float) (i * Math.PI * 2.0 / spikes + jitter.nextFloat() * 0.8F);
            float lean = 0.2F + jitter.nextFloat() * 0.35F;
            // Between 1.6 and 2.8 at full growth, with the first spike a quarter longer; scaling
            // by grow makes each spike rise and sink with the ramp.
            float length = (1.6F + jitter.nextFloat() * 1.2F) * (i == 0 ? 1.25F : 1.0F) * grow;
            float thickness = 0.32F + jitter.nextFloat() * 0.12F;
            // Base, swaying midpoint and tip of each spike.
            Vec3 root = new Vec3(Mth.cos(angle) * 0.22F, -0.3F, Mth.sin(angle) * 0.22F);
            // The base sits 0.3 below the origin and the tip rises length + 0.3, so the tip ends
            // length above the origin, leaning outward along the angle.
            Vec3 tip = root.add(Mth.cos(angle) * lean * length, length + 0.3F, Mth.sin(angle) * lean * length);
            float slant = 0.1F * Mth.sin(t * 0.5F + i);
            // The midpoint moves sideways, across the lean direction, by up to 0.1 out of step per
            // spike, bending it while base and tip stay put.
            Vec3 mid = root.add(tip).scale(0.5).add(Mth.sin(angle) * slant, 0, -Mth.cos(angle) * slant);
            spike(pose, consumer, root, mid, tip, thickness, packedLight);
        }
    }

    // A spike: wide at the bottom, tapering to a sharp tip.
    private static void spike(PoseStack.Pose pose, VertexConsumer consumer, Vec3 root, Vec3 mid, Vec3 tip, float thickness, int light) {
        // Two crossed quads, so the spike reads from any side.
        for (int i = 0; i < 2; i++) {
            // The quads lie along world X and Z, not the spike's angle.
            Vec3 across = i == 0 ? new Vec3(1, 0, 0) : new Vec3(0, 0, 1);
            Vec3 rootL = root.subtract(across.scale(thickness / 2.0F));
            Vec3 rootR = root.add(across.scale(thickness / 2.0F));
            Vec3 midL = mid.subtract(across.scale(thickness * 0.32));
            Vec3 midR = mid.add(across.scale(thickness * 0.32));
            // Normal perpendicular to the quad's width.
            Vec3 faceN = i == 0 ? new Vec3(0, 0, 1) : new Vec3(1, 0, 0);
            // Lower part.
            quad(pose, consumer, rootL, rootR, midR, midL, 0, 1, 1.0F, 0.5F, faceN, light);
            // Upper part, closing to the tip.
            quad(pose, consumer, midL, midR, tip, tip, 0, 1, 0.5F, 0.0F, faceN, light);
        }
    }

    /**
     * v0 is used for a and b and v1 for c and d; passing the tip as both c and d folds the upper
     * quad into a triangle.
     */
    private static void quad(PoseStack.Pose pose, VertexConsumer consumer, Vec3 a, Vec3 b, Vec3 c, Vec3 d, float u0, float u1, float v0, float v1, Vec3 normal, int light) {
        vert(pose, consumer, a, u0, v0, normal, light);
        vert(pose, consumer, b, u1, v0, normal, light);
        vert(pose, consumer, c, u1, v1, normal, light);
        vert(pose, consumer, d, u0, v1, normal, light);
    }

    private static void vert(PoseStack.Pose pose, VertexConsumer consumer, Vec3 p, float u, float v, Vec3 normal, int light) {
        consumer.addVertex(pose, (float) p.x, (float) p.y, (float) p.z)
                .setColor(0xFFFFFFFF)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(pose, (float) normal.x, (float) normal.y, (float) normal.z);
    }

    /**
     * x is clamped to 0..1 and eased as x*x*(3-2x); x = 0.25 gives 0.15625.
     */
    private static float ramp(float t, float a, float b) {
        float x = Math.max(0, Math.min(1, (t - a) / (b - a)));
        return x * x * (3 - 2 * x);
    }
}
