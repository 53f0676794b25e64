/*
 * Keeps the older humanoid model shape on top of a vanilla HumanoidModel<HumanoidRenderState>
 * built from the same root part. setupAnim builds a fresh HumanoidRenderState from the entity,
 * overwrites its animation fields with the caller's values, stores it, and then poses the vanilla
 * model with it. Because the public part fields are the vanilla model's parts, rendering the root
 * draws the vanilla pose. The stored state is what StateLayer later hands to vanilla layers, so
 * setupAnim must run before layer rendering. Arm poses left null are inferred from held items and
 * can only be SPEAR or EMPTY.
 */
package com.torrolor.saga.client.compat;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;

import org.jspecify.annotations.Nullable;

/**
 * 兼容层 HumanoidModel(旧形状)：包装原版 HumanoidModel。
 * setupAnim 内部合成 HumanoidRenderState（未指定的 armPose 从 entity 手持物推断）。
 */
public class HumanoidModel<T extends LivingEntity> extends EntityModel<T> {

    public final net.minecraft.client.model.HumanoidModel<HumanoidRenderState> vanilla;
    /**
     * These are the vanilla model's part objects, so visibility or rotation changes made here are
     * what get rendered.
     */
    public final ModelPart root, head, hat, body, rightArm, leftArm, rightLeg, leftLeg;
    public boolean crouching;
    /**
     * Non-null values override inference for that arm on every setupAnim until they are cleared.
     */
    public net.minecraft.client.model.HumanoidModel.@Nullable ArmPose leftArmPose;  // 为 null 时按手持物推断
    public net.minecraft.client.model.HumanoidModel.@Nullable ArmPose rightArmPose;
    /**
     * Replaced by each setupAnim; null until the first call.
     */
    private @Nullable HumanoidRenderState state;

    public HumanoidModel(ModelPart root) {
        this(root, RenderTypes::entityCutout);
    }

    public HumanoidModel(ModelPart root, Function<Identifier, RenderType> renderType) {
        super(renderType);
        // Built over the same root, so both models share one part tree.
        this.vanilla = new net.minecraft.client.model.HumanoidModel<>(root, renderType);
        this.root = root;
        this.head = vanilla.head;
        this.hat = vanilla.hat;
        this.body = vanilla.body;
        this.rightArm = vanilla.rightArm;
        this.leftArm = vanilla.leftArm;
        this.rightLeg = vanilla.rightLeg;
        this.leftLeg = vanilla.leftLeg;
    }

    /** 委托原版 createMesh */
    public static MeshDefinition createMesh(CubeDeformation cubeDeformation, float yOffset) {
        return net.minecraft.client.model.HumanoidModel.createMesh(cubeDeformation, yOffset);
    }

    public ModelPart root() { return root; }

    /** 最近一次 setupAnim 合成的状态,供 StateLayer 转给原版层用 */
    public @Nullable HumanoidRenderState state() { return state; }

    @Override
    public void setupAnim(T entity, float walkAnimationPos, float walkAnimationSpeed, float ageInTicks, float yRot,
                          float xRot) {
        // Partial tick comes from a static field on the renderer, not from a parameter.
        float pt = LivingEntityRenderer.partialTick;
        HumanoidRenderState s = new HumanoidRenderState();
        // Extraction fills the state from the entity first; the assignments that follow then
        // overwrite the animation values with the caller's arguments.
        net.minecraft.client.renderer.entity.HumanoidMobRenderer.extractHumanoidRenderState(
                entity, s, pt, Minecraft.getInstance().getItemModelResolver());
        s.entityType = entity.getType();
        s.partialTick = pt;
        s.walkAnimationPos = walkAnimationPos;
        s.walkAnimationSpeed = walkAnimationSpeed;
        s.ageInTicks = ageInTicks;
        s.yRot = yRot;
        s.xRot = xRot;
        // The passenger flag comes from this model's riding field, not from the entity.
        s.isPassenger = this.riding;
        s.isCrouching = this.crouching;
        s.isInvisible = entity.isInvisible();
        // Packs light level 15 into both halves of the light value; StateLayer overwrites it with
        // the real light before submitting.
        s.lightCoords = 15 << 20 | 15 << 4;
        s.leftArmPose = leftArmPose != null ? leftArmPose : pose(entity, HumanoidArm.LEFT);
        s.rightArmPose = rightArmPose != null ? rightArmPose : pose(entity, HumanoidArm.RIGHT);
        // Stored before vanilla posing, so the state is available even if posing reads it back.
        this.state = s;
        vanilla.setupAnim(s);
    }

    private static net.minecraft.client.model.HumanoidModel.ArmPose pose(LivingEntity e, HumanoidArm arm) {
        // Only the spear case is detected; any other held item, or none, yields EMPTY.
        return net.minecraft.client.renderer.entity.HumanoidMobRenderer.usesSpearPose(e.getItemHeldByArm(arm), arm, e)
                ? net.minecraft.client.model.HumanoidModel.ArmPose.SPEAR
                : net.minecraft.client.model.HumanoidModel.ArmPose.EMPTY;
    }

    @Override
    public void renderToBuffer(PoseStack pose, VertexConsumer vertices, int light, int overlay, int color) {
        // Draws the whole shared tree as last posed by vanilla.setupAnim.
        root.render(pose, vertices, light, overlay, color);
    }

    public ModelPart getArm(HumanoidArm arm) {
        return arm == HumanoidArm.LEFT ? this.leftArm : this.rightArm;
    }

    public ModelPart getHead() {
        return this.head;
    }

    public void translateToHand(HumanoidArm arm, PoseStack pose) {
        // The root transform is applied before the arm's, so hand-held items follow both.
        root.translateAndRotate(pose);
        this.getArm(arm).translateAndRotate(pose);
    }

    /**
     * Only these seven parts are toggled; the root's own visibility is left unchanged.
     */
    public void setAllVisible(boolean visible) {
        this.head.visible = visible;
        this.hat.visible = visible;
        this.body.visible = visible;
        this.rightArm.visible = visible;
        this.leftArm.visible = visible;
        this.rightLeg.visible = visible;
        this.leftLeg.visible = visible;
    }

    /** 把姿态、状态与部件复制到另一模型 */
    public void copyPropertiesTo(HumanoidModel<T> other) {
        // The state is shared by reference, so both models point at the same HumanoidRenderState
        // object.
        super.copyPropertiesTo(other);
        other.leftArmPose = this.leftArmPose;
        other.rightArmPose = this.rightArmPose;
        other.crouching = this.crouching;
        other.state = this.state;
        Parts.copy(other.head, this.head);
        Parts.copy(other.body, this.body);
        Parts.copy(other.rightArm, this.rightArm);
        Parts.copy(other.leftArm, this.leftArm);
        Parts.copy(other.rightLeg, this.rightLeg);
        Parts.copy(other.leftLeg, this.leftLeg);
    }
}
