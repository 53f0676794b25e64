// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A crafting recipe whose matching is code rather than a pattern. */
public abstract class CustomRecipe {
    public abstract boolean matches(CraftingInput input, Level level);

    public abstract ItemStack assemble(CraftingInput input);

    public abstract RecipeSerializer<? extends CustomRecipe> getSerializer();
}
