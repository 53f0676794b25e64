// Stand-in of the host's API for this project: not the real host.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/** The block model to draw, as resolved for one block state; block models hold no geometry here. */
public class BlockModelRenderState {
    @Nullable BlockState state;

    public void submit(PoseStack pose, SubmitNodeCollector collector, int light, int overlay, int outline) {
    }
}
