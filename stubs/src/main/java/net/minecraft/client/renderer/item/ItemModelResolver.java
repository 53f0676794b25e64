// Stand-in of the host's API for this project: not the real host.
package net.minecraft.client.renderer.item;

import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/** Finds the model of an item stack. */
public class ItemModelResolver {
    public void updateForTopItem(ItemStackRenderState state, ItemStack stack, ItemDisplayContext context,
                                 @Nullable Level level, @Nullable ItemOwner owner, int seed) {
        state.stack = stack;
        state.context = context;
    }
}
