// Stand-in of the host's API for this project: not the real host.
package net.minecraft.client.renderer.blockentity.state;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/** What a block entity renderer takes from its block entity for one frame. */
public class BlockEntityRenderState {
    public BlockPos blockPos;
    public BlockState blockState;
    /** No light is simulated: states are full bright. */
    public int lightCoords = LightTexture.FULL_BRIGHT;
    public ModelFeatureRenderer.@Nullable CrumblingOverlay breakProgress;

    public static void extractBase(BlockEntity blockEntity, BlockEntityRenderState state,
                                   ModelFeatureRenderer.@Nullable CrumblingOverlay breakProgress) {
        state.blockPos = blockEntity.getBlockPos();
        state.blockState = blockEntity.getBlockState();
        state.breakProgress = breakProgress;
    }
}
