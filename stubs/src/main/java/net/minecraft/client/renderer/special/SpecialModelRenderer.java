// Stand-in of the host's API for this project: not the real host.
package net.minecraft.client.renderer.special;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.serialization.MapCodec;

import java.util.function.Consumer;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

/** An item model drawn by code, from an argument taken from the stack. */
public interface SpecialModelRenderer<T> {
    void submit(@Nullable T argument, PoseStack pose, SubmitNodeCollector collector, int light, int overlay,
                boolean gui, int tint);

    /** The corners of the space the model may draw in. */
    void getExtents(Consumer<Vector3fc> corners);

    @Nullable T extractArgument(ItemStack stack);

    /** What special renderers are baked with. */
    class BakingContext {
    }

    /** A special model as read from an item model file. */
    interface Unbaked<T> {
        MapCodec<? extends Unbaked<T>> type();

        @Nullable SpecialModelRenderer<T> bake(BakingContext context);
    }
}
