/*
 * Draws a living entity in a single pass. render stores the partial tick in a shared static and
 * fills the model's swing and riding fields. It then builds the pose in this order: entity scale,
 * body turn with death tilt, flip, the subclass scale hook, then the foot offset. Next it works
 * out limb and head angles, poses the model, and draws the body with a render type chosen from
 * visibility. Every added layer then runs with the same angles.
 */
package com.torrolor.saga.client.compat;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

import org.jspecify.annotations.Nullable;

/**
 * 兼容层:旧 LivingEntityRenderer -- 按实体摆模型(旋转、缩放、翻倒),画身体,再画每一层。
 */
public abstract class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>>
        extends EntityRenderer<T> implements RenderLayerParent<T, M> {

    /** 当前所画实体的 partialTick,供按实体摆姿势而拿不到它的模型读取(见 HumanoidModel.setupAnim) */
    public static float partialTick;

    protected M model;
    /**
     * Layers are drawn in the order they were added, after the body, and are skipped entirely when
     * the entity is a spectator.
     */
    protected final List<RenderLayer<T, M>> layers = new ArrayList<>();

    protected LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.model = model;
        this.shadowRadius = shadowRadius;
    }

    public final boolean addLayer(RenderLayer<T, M> layer) {
        return layers.add(layer);
    }

    @Override
    public M getModel() {
        return model;
    }

    /** 受伤变红、白闪 */
    public static int getOverlayCoords(LivingEntity entity, float whiteOverlayProgress) {
        // The v coordinate switches the red hurt tint on while hurtTime or deathTime is above
        // zero; u carries the white flash, which overlayCoords always passes as 0.
        return OverlayTexture.pack(OverlayTexture.u(whiteOverlayProgress),
                OverlayTexture.v(entity.hurtTime > 0 || entity.deathTime > 0));
    }

    @Override
    public void render(T entity, float entityYaw, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        // The static is set first so that models reading it inside setupAnim see this entity's
        // tick. Every renderer shares it, so it only holds for the entity currently being drawn.
        LivingEntityRenderer.partialTick = partialTick;
        pose.pushPose();
        model.attackTime = entity.getAttackAnim(partialTick);
        model.riding = entity.isPassenger();
        float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
        float headYaw = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
        // Head yaw is made relative to the body and wrapped: body 350 and head 10 give 10 − 350 =
        // −340, which wraps to 20.
        float netHeadYaw = Mth.wrapDegrees(headYaw - bodyYaw);
        float headPitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
        float age = entity.tickCount + partialTick;
        float scale = entity.getScale();
        pose.scale(scale, scale, scale);
        setupRotations(entity, pose, age, bodyYaw, partialTick, scale);
        // 模型空间 y 向下、脚底在 24/16 格处
        pose.scale(-1.0F, -1.0F, 1.0F);
        scale(entity, pose, partialTick);
        pose.translate(0.0F, -1.501F, 0.0F);

        // 骑乘或已死时四肢不随步伐摆动
        float limbSwing = 0.0F, limbSwingAmount = 0.0F;
        if (!entity.isPassenger() && entity.isAlive()) {
            // The swing amount is capped at 1, so fast movement cannot overswing the limbs.
            limbSwingAmount = Math.min(entity.walkAnimation.speed(partialTick), 1.0F);
            limbSwing = entity.walkAnimation.position(partialTick);
        }
        model.prepareMobModel(entity, limbSwing, limbSwingAmount, partialTick);
        model.setupAnim(entity, limbSwing, limbSwingAmount, age, netHeadYaw, headPitch);

        // 旁观者看隐身者为半透明
        boolean visible = !entity.isInvisible();
        Minecraft mc = Minecraft.getInstance();
        boolean translucent = !visible && mc.player != null && mc.player.isSpectator();
        RenderType type = getRenderType(entity, visible, translucent, entity.isCurrentlyGlowing());
        // A null type skips the body, but the layers below are still drawn.
        if (type != null) {
            // Only an invisible entity seen by a spectator is tinted, with alpha 0x26, about 15%
            // of opaque.
            model.renderToBuffer(pose, buffers.getBuffer(type), light, overlayCoords(entity, partialTick),
                    translucent ? 0x26FFFFFF : 0xFFFFFFFF);
        }
        if (!entity.isSpectator()) {
            for (RenderLayer<T, M> layer : layers) {
                layer.render(pose, buffers, light, entity, limbSwing, limbSwingAmount, partialTick, age,
                        netHeadYaw, headPitch);
            }
        }
        pose.popPose();
        super.render(entity, entityYaw, partialTick, pose, buffers, light);
    }

    /** 身体的 RenderType;null 则不画身体(各层照画) */
    protected @Nullable RenderType getRenderType(T entity, boolean visible, boolean translucent, boolean glowing) {
        Identifier texture = getTextureLocation(entity);
        if (translucent) return RenderTypes.entityTranslucent(texture);
        // An invisible entity seen by a non-spectator gets no body; a visible one uses the model's
        // own render type for its texture.
        return visible ? model.renderType(texture) : null;
    }

    protected int overlayCoords(T entity, float partialTick) {
        return getOverlayCoords(entity, 0.0F);
    }

    /** 缩放钩子,在翻转之后、平移之前 */
    protected void scale(T entity, PoseStack pose, float partialTick) {
    }

    /** 转向身体朝向;死亡时按 getFlipDegrees 侧倒 */
    protected void setupRotations(T entity, PoseStack pose, float ageInTicks, float bodyYaw, float partialTick,
                                  float scale) {
        pose.rotate(Axis.YP.rotationDegrees(180.0F - bodyYaw));
        if (entity.deathTime > 0) {
            // 20 刻内倒下,先快后慢
            float fall = Mth.sqrt((entity.deathTime + partialTick - 1.0F) / 20.0F * 1.6F);
            // The tilt is min(fall, 1) × getFlipDegrees, where fall = sqrt((deathTime +
            // partialTick − 1) / 20 × 1.6). At deathTime 6, fall is sqrt(0.4) ≈ 0.63, about 57 of
            // 90 degrees, and it reaches 1 once deathTime + partialTick passes 13.5.
            pose.rotate(Axis.ZP.rotationDegrees(Math.min(fall, 1.0F) * getFlipDegrees(entity)));
        }
    }

    protected float getFlipDegrees(T entity) {
        // Subclasses can return a different angle to change how far the dying body tips.
        return 90.0F;
    }
}
