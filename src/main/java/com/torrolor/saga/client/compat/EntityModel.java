/*
 * A model base that poses itself from the entity itself. setupAnim receives the entity along with
 * limb, age and head angles, and prepareMobModel runs just before it. attackTime and riding are
 * public fields that the renderer overwrites every frame.
 */
package com.torrolor.saga.client.compat;

import java.util.function.Function;

import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;

/** 兼容层:旧 EntityModel,按实体本身(而非渲染状态)摆姿势 */
public abstract class EntityModel<T extends Entity> extends Model {
    /** 挥击进度 0..1,由 LivingEntityRenderer.render 每帧写入 */
    public float attackTime;
    /** 是否骑乘,由 LivingEntityRenderer.render 每帧写入 */
    public boolean riding;

    /** The default render type is entityCutout. */
    protected EntityModel() {
        // RenderTypes::entityCutout is the texture-to-render-type function handed to Model.
        this(RenderTypes::entityCutout);
    }

    protected EntityModel(Function<Identifier, RenderType> renderType) {
        super(renderType);
    }

    public abstract void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks,
                                   float netHeadYaw, float headPitch);

    /** 摆姿势前的准备;默认无事 */
    public void prepareMobModel(T entity, float limbSwing, float limbSwingAmount, float partialTick) {
    }

    /** 把挥击与骑乘状态复制到另一模型 */
    public void copyPropertiesTo(EntityModel<T> other) {
        // Only these two fields are copied; any part angles that setupAnim has set stay on this
        // model.
        other.attackTime = this.attackTime;
        other.riding = this.riding;
    }
}
