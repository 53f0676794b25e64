// Stand-in of the host's API for this project: not the real host.
package net.minecraft.client.renderer.block;

import net.minecraft.client.renderer.block.model.BlockDisplayContext;
import net.minecraft.world.level.block.state.BlockState;

/** Finds the model of a block state. */
public class BlockModelResolver {
    public void update(BlockModelRenderState model, BlockState state, BlockDisplayContext context) {
        model.state = state;
    }
}
