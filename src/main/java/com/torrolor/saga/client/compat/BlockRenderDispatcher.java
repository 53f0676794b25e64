/*
 * Draws one block state at a time into the submit collector behind a MultiBufferSource, using the
 * block model resolver taken from the entity renderer context at construction. Each call resolves
 * the state's model into a fresh render state and submits it with the caller's pose, light and
 * overlay.
 */
package com.torrolor.saga.client.compat;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.BlockModelRenderState;
import net.minecraft.client.renderer.block.BlockModelResolver;
import net.minecraft.client.renderer.block.model.BlockDisplayContext;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Draws single block states through the buffer source's submit collector.
 */
public final class BlockRenderDispatcher {

    private static final BlockDisplayContext CONTEXT = BlockDisplayContext.create();
    private final BlockModelResolver resolver;

    public BlockRenderDispatcher(EntityRendererProvider.Context ctx) {
        resolver = ctx.getBlockModelResolver();
    }

    public void renderSingleBlock(BlockState state, PoseStack poseStack, MultiBufferSource bufferSource, int light, int overlayCoords) {
        SubmitNodeCollector sink = bufferSource.collector();
        // Nothing is drawn when the buffer source has no collector or the state is air.
        if (sink == null || state.isAir()) return;
        var model = new BlockModelRenderState();
        resolver.update(model, state, CONTEXT);
        model.submit(poseStack, sink, light, overlayCoords, 0);
    }
}
