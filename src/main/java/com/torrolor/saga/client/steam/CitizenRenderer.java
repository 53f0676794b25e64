/*
 * Draws citizens with player-shaped models. Wide-arm and slim-arm models are built once, and the
 * right one goes into the shared `model` field before each draw. Shadow size and body scale shrink
 * for citizens that look like children. The skin comes from a clamped index into a fixed table of
 * 20 textures.
 */
package com.torrolor.saga.client.steam;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.client.FolkLayers;
import com.torrolor.saga.client.compat.HumanoidMobRenderer;
import com.torrolor.saga.client.compat.MultiBufferSource;
import com.torrolor.saga.client.compat.PlayerModel;
import com.torrolor.saga.steam.Citizen;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

/**
 * 发条城居民渲染：复用玩家几何体——宽臂 / 细臂（{@link Citizen#slim()}）各缓存一份 {@link PlayerModel}，
 * 每帧按个体切换；幼体整体缩小。
 */
public class CitizenRenderer extends HumanoidMobRenderer<Citizen, PlayerModel<Citizen>> {
    /** 居民外观贴图，按索引取用。 */
    private static final Identifier[] SKINS = new Identifier[20];
    static {
        // This fills in citizen_0.png through citizen_19.png.
        for (int i = 0; i < SKINS.length; i++) SKINS[i] = Aoso.id("textures/entity/citizen/citizen_" + i + ".png");
    }

    private final PlayerModel<Citizen> wide;
    private final PlayerModel<Citizen> slim;

    public CitizenRenderer(EntityRendererProvider.Context ctx) {
        // The wide model is built from the CITIZEN layer and handed to the superclass, which
        // stores it in `model`.
        super(ctx, new PlayerModel<>(ctx.bakeLayer(FolkLayers.CITIZEN), false), 0.5F);
        // `model` is overwritten on every render, so the first model is kept here as well.
        this.wide = model;
        this.slim = new PlayerModel<>(ctx.bakeLayer(ModelLayers.PLAYER_SLIM), true);
    }

    @Override
    public void render(Citizen entity, float entityYaw, float partialTicks, PoseStack poseStack,
                       MultiBufferSource buffer, int packedLight) {
        // One renderer draws every citizen, so `model` must be set before each super.render.
        // Otherwise a citizen would be drawn with the arm type of the one drawn before it.
        model = entity.slim() ? slim : wide;
        // The shadow radius is also shared, so it is set again on every frame.
        shadowRadius = entity.isChildLook() ? 0.3F : 0.5F;
        super.render(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
    }

    /** 成年居民缩到 0.9375，幼体缩到 0.62。 */
    @Override
    protected void scale(Citizen livingEntity, PoseStack poseStack, float partialTickTime) {
        float s = livingEntity.isChildLook() ? 0.62F : 0.9375F;
        poseStack.scale(s, s, s);
    }

    @Override
    public Identifier getTextureLocation(Citizen entity) {
        // Out-of-range look values are clamped, so 25 maps to citizen_19 and -3 maps to citizen_0.
        return SKINS[Mth.clamp(entity.look(), 0, SKINS.length - 1)];
    }
}
