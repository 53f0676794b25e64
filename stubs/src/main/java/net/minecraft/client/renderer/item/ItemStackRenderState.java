// Stand-in of the host's API for this project: not the real host.
package net.minecraft.client.renderer.item;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/** The item to draw, as resolved for one stack; item models hold no geometry here. */
public class ItemStackRenderState {
    @Nullable ItemStack stack;
    @Nullable ItemDisplayContext context;

    public void submit(PoseStack pose, SubmitNodeCollector collector, int light, int overlay, int outline) {
    }
}
