package com.torrolor.saga.client.compat;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * A block entity renderer with a single {@code render} call, run from the state-based
 * {@link #submit} with the block entity and partial tick carried in the state.
 */
public interface BlockEntityRenderer<T extends BlockEntity> extends net.minecraft.client.renderer.blockentity.BlockEntityRenderer<T, BlockEntityRenderer.State> {

    /** What was asked for to draw, held between extraction and submit. */
    final class State extends BlockEntityRenderState {

        public @Nullable BlockEntity blockEntity;
        public float partialTick;
    }

    @Override
    default State createRenderState() { return new State(); }

    @Override
    default void extractRenderState(
            T blockEntity, State state, float partialTicks, Vec3 cameraPosition,
            ModelFeatureRenderer.@Nullable CrumblingOverlay breakProgress
    ) {
        // Fills the shared base fields, including lightCoords, which submit passes to render as
        // the light value.
        BlockEntityRenderState.extractBase(blockEntity, state, breakProgress);
        state.blockEntity = blockEntity;
        state.partialTick = partialTicks;
    }

    @Override
    default void submit(State state, PoseStack poseStack, SubmitNodeCollector nodeCollector, CameraRenderState cameraRenderState) {
        // States whose block entity was never extracted carry null here and are skipped without
        // drawing anything.
        if (state.blockEntity == null) return;
        var buffers = new MultiBufferSource.Submitting(nodeCollector);
        // The unchecked cast holds because extractRenderState only ever stores a T in the state.
        render((T) state.blockEntity, state.partialTick, poseStack, buffers, state.lightCoords, OverlayTexture.NO_OVERLAY);
        // Runs after render returns, so it comes after everything render wrote into the buffers.
        buffers.submit();
    }

    /**
     * @param blockEntity  The block entity to render
     * @param partialTick  Partial tick between last and current tick count
     * @param poseStack    The pose stack to transform
     * @param bufferSource The buffer source for this render call
     * @param light        A packed lightmap texture coordinate
     * @param overlay      A packed overlay texture coordinate
     * @see BlockEntityRenderState
     */
    void render(T blockEntity, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int light, int overlay);

    /**
     * By default, block entities of this renderer are not drawn while off screen.
     */
    default boolean shouldRenderOffScreen(T blockEntity) { return false; }
}
