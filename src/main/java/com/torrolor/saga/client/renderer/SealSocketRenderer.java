/*
 * Renders one item floating just in front of a socket block's facing side. When the socket reports
 * filled, the held item is drawn fullbright and pulsing. Otherwise a fresh stack of the accepted
 * item is drawn smaller, still and dimly lit. All state comes from the block entity; the renderer
 * keeps none.
 */
package com.torrolor.saga.client.renderer;

import com.torrolor.saga.block.SealSocketBlockEntity;
import com.torrolor.saga.client.compat.BlockEntityRenderer;
import com.torrolor.saga.client.compat.Items;
import com.torrolor.saga.client.compat.MultiBufferSource;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;

/**
 * Draws the item on the socket's face — the held item when filled, a dim copy
 * of the accepted item when waiting.
 */
public class SealSocketRenderer implements BlockEntityRenderer<SealSocketBlockEntity> {

    public SealSocketRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(SealSocketBlockEntity socket, float partialTick, PoseStack poseStack,
                       MultiBufferSource buffer, int packedLight, int packedOverlay) {
        boolean filled = socket.isFilled();
        // When waiting, a stack of the accepted item is built each frame only for display.
        ItemStack item = filled ? socket.held() : new ItemStack(socket.accepted());
        // An empty held stack, or an accepted item that yields an empty stack, draws nothing.
        if (item.isEmpty()) {
            return;
        }
        Direction facing = socket.getBlockState().getValue(HorizontalDirectionalBlock.FACING);
        // Without a level the pulse is computed from time 0; partialTick smooths it between ticks.
        float time = (socket.getLevel() == null ? 0 : socket.getLevel().getGameTime()) + partialTick;
        poseStack.pushPose();
        poseStack.translate(0.5, 0.5, 0.5);
        // Turning about the block centre by the facing's yaw points the next +Z step out of the
        // face, so 0.535 lands just past the block's 0.5 half-width.
        poseStack.rotate(Axis.YP.rotationDegrees(-facing.toYRot()));
        // Just off the face, so it floats in the socket rather than inside it.
        poseStack.translate(0.0, 0.0, 0.535);
        // A filled socket's item pulses between 0.60 and 0.64; a waiting one stays at 0.52.
        float scale = filled ? 0.62F + 0.02F * Mth.sin(time * 0.08F) : 0.52F;
        poseStack.scale(scale, scale, scale);
        // Filled: full light. Waiting: dim.
        int light = filled ? LightTexture.FULL_BRIGHT : LightCoordsUtil.pack(3, 3);
        Items.renderStatic(item, ItemDisplayContext.FIXED, light, OverlayTexture.NO_OVERLAY,
                poseStack, buffer, socket.getLevel(), 0);
        // Pops the pose pushed above, leaving the caller's stack as it was.
        poseStack.popPose();
    }
}
