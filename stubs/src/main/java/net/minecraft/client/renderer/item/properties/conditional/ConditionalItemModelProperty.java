// Stand-in of the host's API for this project: not the real host.
package net.minecraft.client.renderer.item.properties.conditional;

import com.mojang.serialization.MapCodec;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/** A yes-or-no read from a stack that picks between two item models. */
public interface ConditionalItemModelProperty {
    boolean get(ItemStack stack, @Nullable ClientLevel level, @Nullable LivingEntity holder, int seed,
                ItemDisplayContext context);

    MapCodec<? extends ConditionalItemModelProperty> type();
}
