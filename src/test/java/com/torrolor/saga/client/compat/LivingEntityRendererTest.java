package com.torrolor.saga.client.compat;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalLong;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;

import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;

class LivingEntityRendererTest {

    private static final Identifier SKIN = Identifier.fromNamespaceAndPath("aoso", "textures/entity/test.png");

    /** Records what it was posed with and the pose it was drawn in. */
    static final class Probe extends EntityModel<Mob> {
        float[] posed;
        Matrix4f drawnAt;

        @Override
        public void setupAnim(Mob e, float limbSwing, float limbSwingAmount, float age, float yaw, float pitch) {
            posed = new float[] {limbSwing, limbSwingAmount, age, yaw, pitch};
        }

        @Override
        public void renderToBuffer(PoseStack pose, VertexConsumer buffer, int light, int overlay, int color) {
            drawnAt = new Matrix4f(pose.last().pose());
        }
    }

    static final class Layer extends RenderLayer<Mob, Probe> {
        float[] got;

        Layer(RenderLayerParent<Mob, Probe> parent) { super(parent); }

        @Override
        public void render(PoseStack pose, MultiBufferSource buffer, int light, Mob e, float limbSwing,
                           float limbSwingAmount, float partialTick, float age, float yaw, float pitch) {
            got = new float[] {limbSwing, limbSwingAmount, partialTick, age, yaw, pitch};
        }
    }

    static final class Renderer extends MobRenderer<Mob, Probe> {
        final Layer layer = new Layer(this);

        Renderer() {
            super(new EntityRendererProvider.Context(new EntityRenderDispatcher(), null, null), new Probe(), 0.5F);
            addLayer(layer);
        }

        @Override
        public Identifier getTextureLocation(Mob e) { return SKIN; }
    }

    private static Mob mob() {
        ClientLevel level = new ClientLevel(Level.OVERWORLD,
                Holder.direct(new DimensionType(0, 256, OptionalLong.empty(), Optional.empty())), 63);
        return new Mob(EntityTypes.HORSE, level) {};
    }

    /** Draws into a list of the render types asked for. */
    private static MultiBufferSource buffers(List<RenderType> asked) {
        return type -> {
            asked.add(type);
            return null;
        };
    }

    @Test
    void renderPosesTheModelFromTheEntityThenDrawsItAndEachLayer() {
        Renderer r = new Renderer();
        Mob e = mob();
        e.yBodyRotO = 10; e.yBodyRot = 30;
        e.yHeadRotO = 20; e.yHeadRot = 60;
        e.setXRot(20);
        e.tickCount = 5;
        e.oAttackAnim = 0.2F; e.attackAnim = 0.6F;
        List<RenderType> asked = new ArrayList<>();
        PoseStack pose = new PoseStack();

        r.render(e, 0, 0.5F, pose, buffers(asked), 0xF000F0);

        assertEquals(0.5F, LivingEntityRenderer.partialTick);
        assertEquals(0.4F, r.getModel().attackTime, 1e-6);
        // body yaw 20, head yaw 40, so the head turns 20 past the body; pitch lerps 0 -> 20
        assertArrayEquals(new float[] {0, 0, 5.5F, 20, 10}, r.getModel().posed, 1e-5F);
        assertArrayEquals(new float[] {0, 0, 0.5F, 5.5F, 20, 10}, r.layer.got, 1e-5F);
        assertEquals(1, asked.size());
        Matrix4f expected = new Matrix4f().rotate(Axis.YP.rotationDegrees(160))
                .scale(-1, -1, 1).translate(0, -1.501F, 0);
        assertTrue(expected.equals(r.getModel().drawnAt, 1e-5F));
        // the pose stack is left as it was found
        assertTrue(new Matrix4f().equals(pose.last().pose(), 0));
    }

    @Test
    void anInvisibleBodyIsNotDrawnButItsLayersAreAndTheDeadTipOver() {
        Renderer r = new Renderer();
        Mob e = mob();
        e.setInvisible(true);
        List<RenderType> asked = new ArrayList<>();
        r.render(e, 0, 1F, new PoseStack(), buffers(asked), 0xF000F0);
        assertTrue(asked.isEmpty());
        assertNull(r.getModel().drawnAt);
        assertEquals(1F, r.layer.got[2]);

        e.setInvisible(false);
        // 20 ticks into dying the body lies on its side
        e.deathTime = 20;
        r.render(e, 0, 1F, new PoseStack(), buffers(asked), 0xF000F0);
        Matrix4f expected = new Matrix4f().rotate(Axis.YP.rotationDegrees(180))
                .rotate(Axis.ZP.rotationDegrees(90)).scale(-1, -1, 1).translate(0, -1.501F, 0);
        assertTrue(expected.equals(r.getModel().drawnAt, 1e-5F));
    }
}
