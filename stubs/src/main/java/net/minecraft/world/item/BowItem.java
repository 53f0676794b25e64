// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.item;

import net.minecraft.world.entity.LivingEntity;

public class BowItem extends Item {
    public BowItem(Properties properties) {
        super(properties);
    }

    /** A bow can be held drawn for an hour of ticks. */
    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        return 72000;
    }

    @Override
    public ItemUseAnimation getUseAnimation(ItemStack stack) {
        return ItemUseAnimation.BOW;
    }

    /** Draw power for ticks drawn: eases in, under 0.1 before 3 ticks, full at 20. */
    public static float getPowerForTime(int ticks) {
        float f = ticks / 20.0F;
        return Math.min(1.0F, (f * f + f * 2.0F) / 3.0F);
    }

    public int getDefaultProjectileRange() {
        return 15;
    }
}
