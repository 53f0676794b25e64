// Stand-in of the host's API for this project: not the real host.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;

/** What humanoid renderers share. */
public abstract class HumanoidMobRenderer {
    private HumanoidMobRenderer() {
    }

    /** Fills the state's entity fields from the entity; items are not resolved here. */
    public static void extractHumanoidRenderState(LivingEntity entity, HumanoidRenderState state, float partialTick,
                                                  ItemModelResolver items) {
        state.entityType = entity.getType();
        state.partialTick = partialTick;
        state.ageInTicks = entity.tickCount + partialTick;
        state.isInvisible = entity.isInvisible();
    }

    /** An arm is raised like a spear while the entity is using, in a trident-like way, the stack it holds there. */
    public static boolean usesSpearPose(ItemStack stack, HumanoidArm arm, LivingEntity entity) {
        return entity.isUsingItem() && entity.getUseItem() == stack
                && stack.getItem().getUseAnimation(stack) == ItemUseAnimation.TRIDENT;
    }
}
