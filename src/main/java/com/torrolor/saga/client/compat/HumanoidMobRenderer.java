/*
 * Base renderer for humanoid mobs built on the compat HumanoidModel, always fitted with a
 * held-item layer and optionally with an armor layer. Vanilla layers expect a HumanoidRenderState
 * and a vanilla model, so each one is wrapped in StateLayer. StateLayer feeds the vanilla layer
 * the state that the compat model built in its last setupAnim. That state must therefore exist
 * before the layers render.
 */
package com.torrolor.saga.client.compat;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.function.Function;

import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.ArmorModelSet;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

/** 兼容层:旧 HumanoidMobRenderer -- 手持物品层(ItemInHandLayer)+ 可选护甲层(HumanoidArmorLayer)
    (以 StateLayer 挂上,配合兼容层 HumanoidModel) */
public abstract class HumanoidMobRenderer<T extends Mob, M extends HumanoidModel<T>>
        extends MobRenderer<T, M> {
    /**
     * Kept so that addArmorLayer can reach the model set and the equipment renderer after
     * construction.
     */
    protected final EntityRendererProvider.Context context;

    public HumanoidMobRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context, model, shadowRadius);
        this.context = context;
        // The held-item layer is added in the constructor and therefore comes before any armor
        // layer added later.
        addLayer(new StateLayer<>(this, p -> new ItemInHandLayer<>(p)));
    }

    /** 加护甲层 */
    protected void addArmorLayer() {
        // Bakes player-armor models on each call, so calling this twice adds two armor layers.
        var modelSet = ArmorModelSet.bake(ModelLayers.PLAYER_ARMOR, context.getModelSet(),
                net.minecraft.client.model.HumanoidModel::new);
        addLayer(new StateLayer<>(this, p ->
                new HumanoidArmorLayer<>(p, modelSet, context.getEquipmentRenderer())));
    }

    /** 把原版状态式 RenderLayer 挂到兼容层渲染器上:用模型 setupAnim 时合成的 HumanoidRenderState 提交 */
    public static final class StateLayer<T extends LivingEntity, M extends HumanoidModel<T>>
            extends RenderLayer<T, M> {
        /**
         * The vanilla layer that does the actual drawing.
         */
        private final net.minecraft.client.renderer.entity.layers.RenderLayer<HumanoidRenderState, net.minecraft.client.model.HumanoidModel<HumanoidRenderState>> inner;

        @SuppressWarnings("unchecked")
        public StateLayer(RenderLayerParent<T, M> parent, Function<net.minecraft.client.renderer.entity.RenderLayerParent<HumanoidRenderState, net.minecraft.client.model.HumanoidModel<HumanoidRenderState>>, net.minecraft.client.renderer.entity.layers.RenderLayer<HumanoidRenderState, net.minecraft.client.model.HumanoidModel<HumanoidRenderState>>> factory) {
            super(parent);
            // The vanilla layer's parent resolves the compat model's vanilla model each time it is
            // asked, rather than capturing it once.
            this.inner = factory.apply(() -> ((HumanoidModel<T>) getParentModel()).vanilla);
        }

        @Override
        public void render(PoseStack pose, MultiBufferSource bufferSource, int packedLight, T entity,
                           float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                           float netHeadYaw, float headPitch) {
            // The state comes from the most recent setupAnim; if none has run yet, or the buffer
            // source has no collector, this layer draws nothing.
            HumanoidRenderState state = ((HumanoidModel<T>) getParentModel()).state();
            if (state == null || bufferSource.collector() == null) return;
            // Replaces the fixed light value that setupAnim wrote with the real packed light for
            // this frame.
            state.lightCoords = packedLight;
            inner.submit(pose, bufferSource.collector(), packedLight, state, netHeadYaw, headPitch);
        }
    }
}
