/*
 * Draws the Great Clock as a stack of flat textured quads in front of its block, facing the way
 * the block's FACING property points. The back plate comes first, then three gears turned by game
 * time, then the ring, the hour and minute hands set from the level's clock, and last the centre
 * cap. Each layer sits at a slightly larger z than the one behind it. gear and hand push a pose,
 * rotate it and then call quad, which writes four vertices to the buffer for that texture.
 */
package com.torrolor.saga.client.steam;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.client.compat.BlockEntityRenderer;
import com.torrolor.saga.client.compat.MultiBufferSource;
import com.torrolor.saga.steam.GreatClockBlock;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.AABB;

/** Draws the Great Clock face with its turning gears and hands. */
public class GreatClockRenderer implements BlockEntityRenderer<GreatClockBlock.Face> {
    private static Identifier tex(String n) {
        return Aoso.id("textures/entity/great_clock/" + n + ".png");
    }

    private static final Identifier WORKS = tex("works");
    private static final Identifier GEAR = tex("gear");
    private static final Identifier RING = tex("ring");
    private static final Identifier HOUR = tex("hour");
    private static final Identifier MINUTE = tex("minute");
    private static final Identifier CAP = tex("cap");

    /**
     * This is the half-size of the back plate and the ring, so both span 7 by 7 blocks around the
     * centre.
     */
    private static final float R = 3.5F;

    public GreatClockRenderer(BlockEntityRendererProvider.Context ctx) {
    }

    @Override
    public void render(
            GreatClockBlock.Face face,
            float partialTick,
            PoseStack pose,
            MultiBufferSource buffers,
            int packedLight,
            int packedOverlay) {
        // Both game time and the clock are read from the level, so nothing can be drawn without
        // one.
        if (face.getLevel() == null) {
                return;
            }
        Direction facing = face.getBlockState().getValue(GreatClockBlock.FACING);
        // Full brightness
        int light = LightTexture.FULL_BRIGHT;

        pose.pushPose();
        pose.translate(0.5, 0.5, 0.5);
        // Moves the origin to the block centre and turns it by the facing's yaw, so that local +Z
        // is the direction the face points.
        pose.rotate(Axis.YP.rotationDegrees(-facing.toYRot()));

        VertexConsumer works = buffers.getBuffer(RenderTypes.entityCutout(WORKS));
        // The z depths climb in steps of 0.01 to 0.04, from -0.47 here to -0.25 at the cap, so no
        // two layers share a depth.
        quad(pose, works, -R, -R, R, R, -0.47F, light, 255, 255, 255);

        // Adding partialTick lets the gears turn smoothly between ticks; they turn 0.035 rad per
        // tick, so 3.5 rad after 100 ticks.
        float work = ((face.getLevel().getGameTime()) + partialTick) * 0.035F;
        gear(pose, buffers, -0.74F, 0.66F, 0.88F, work, -0.43F, light, 255, 230, 190);
        // The negated factors make the second and third gears turn against the first, 1.33 and
        // 1.22 times as fast. Their fixed offsets keep the teeth from lining up.
        gear(pose, buffers, 1.06F, 0.22F, 0.66F, -work * 1.33F + 0.30F, -0.42F, light, 255, 190, 150);
        gear(pose, buffers, -0.12F, -1.12F, 0.72F, -work * 1.22F + 0.20F, -0.41F, light, 255, 240, 200);

        VertexConsumer ring = buffers.getBuffer(RenderTypes.entityCutout(RING));
        quad(pose, ring, -R, -R, R, R, -0.37F, light, 255, 255, 255);

        long dayTime = face.getLevel().getOverworldClockTime();
        // When the clock reads 0, game time drives the hands instead.
        double total = (double) (dayTime != 0 ? dayTime : face.getLevel().getGameTime()) + partialTick;
        // Day time 0 is six o'clock; 1000 ticks make one hour.
        double hours = (total / 1000.0 + 6.0) % 12.0;
        // This is the fraction of the current 1000-tick hour; total 1250 gives 0.25, a quarter
        // turn.
        double minutes = (total % 1000.0) / 1000.0;
        hand(pose, buffers, HOUR, (float) (hours / 12.0 * Math.PI * 2.0), 2.9F, -0.33F, light);
        hand(pose, buffers, MINUTE, (float) (minutes * Math.PI * 2.0), 4.1F, -0.29F, light);

        VertexConsumer cap = buffers.getBuffer(RenderTypes.entityCutout(CAP));
        quad(pose, cap, -0.3F, -0.3F, 0.3F, 0.3F, -0.25F, light, 255, 255, 255);

        pose.popPose();
    }

    private static void gear(PoseStack pose, MultiBufferSource buffers, float cx, float cy,
                             float radius, float angle, float z, int light, int r, int g, int b) {
        pose.pushPose();
        pose.translate(cx, cy, 0.0F);
        pose.rotate(Axis.ZP.rotation(angle));
        VertexConsumer consumer = buffers.getBuffer(RenderTypes.entityCutout(GEAR));
        quad(pose, consumer, -radius, -radius, radius, radius, z, light, r, g, b);
        pose.popPose();
    }

    private static void hand(PoseStack pose, MultiBufferSource buffers, Identifier texture,
                             float angle, float length, float z, int light) {
        pose.pushPose();
        // A hand at angle 0 points up, toward +Y. Negating the angle makes larger angles turn
        // clockwise when seen from +Z.
        pose.rotate(Axis.ZP.rotation(-angle));
        // The hand is one eighth of its length wide: 0.3625 for the 2.9 hour hand.
        float half = length / 8.0F / 2.0F;
        VertexConsumer consumer = buffers.getBuffer(RenderTypes.entityCutout(texture));
        // A quarter of the length sticks out behind the centre pivot and three quarters in front,
        // so the hour hand runs from -0.725 to 2.175.
        quad(pose, consumer, -half, -length * 0.25F, half, length * 0.75F, z, light, 255, 255, 255);
        pose.popPose();
    }

    private static void quad(PoseStack pose, VertexConsumer consumer, float x0, float y0,
                             float x1, float y1, float z, int light, int r, int g, int b) {
        PoseStack.Pose entry = pose.last();
        // The vertices go (x0,y0), (x1,y0), (x1,y1), (x0,y1), which is counter-clockwise seen from
        // +Z. The y0 edge gets v 1, so the image stands upright. The +Z normal is carried through
        // the current pose.
        consumer.addVertex(entry, x0, y0, z).setColor(r, g, b, 255).setUv(0.0F, 1.0F)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                .setNormal(entry, 0.0F, 0.0F, 1.0F);
        consumer.addVertex(entry, x1, y0, z).setColor(r, g, b, 255).setUv(1.0F, 1.0F)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                .setNormal(entry, 0.0F, 0.0F, 1.0F);
        consumer.addVertex(entry, x1, y1, z).setColor(r, g, b, 255).setUv(1.0F, 0.0F)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                .setNormal(entry, 0.0F, 0.0F, 1.0F);
        consumer.addVertex(entry, x0, y1, z).setColor(r, g, b, 255).setUv(0.0F, 0.0F)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                .setNormal(entry, 0.0F, 0.0F, 1.0F);
    }

    @Override
    public boolean shouldRenderOffScreen(GreatClockBlock.Face f){
        return true;
    }
    public int getViewDistance() { return 256; }
    @Override
    public AABB getRenderBoundingBox(GreatClockBlock.Face face) {
        // The face reaches 3.5 blocks out from the block centre.
        return new AABB(face.getBlockPos()).inflate(4.0);
    }
}
