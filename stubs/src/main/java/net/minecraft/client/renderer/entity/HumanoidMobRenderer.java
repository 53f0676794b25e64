// Stand-in of the host's API for this project: not the real host.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;

/** What humanoid renderers share. */
public abstract class HumanoidMobRenderer {
    private HumanoidMobRenderer() {
    }

    /** Fills the state's entity fields and worn armour from the entity; item models are not resolved here. */
    public static void extractHumanoidRenderState(LivingEntity entity, HumanoidRenderState state, float partialTick,
                                                  ItemModelResolver items) {
        state.entityType = entity.getType();
        state.partialTick = partialTick;
        state.ageInTicks = entity.tickCount + partialTick;
        state.isInvisible = entity.isInvisible();
        state.isBaby = entity.isBaby();
        state.headEquipment = entity.getItemBySlot(EquipmentSlot.HEAD).copy();
        state.chestEquipment = entity.getItemBySlot(EquipmentSlot.CHEST).copy();
        state.legsEquipment = entity.getItemBySlot(EquipmentSlot.LEGS).copy();
        state.feetEquipment = entity.getItemBySlot(EquipmentSlot.FEET).copy();
    }

    /** An arm is raised like a spear while the entity is using, in a trident-like way, the stack it holds there. */
    public static boolean usesSpearPose(ItemStack stack, HumanoidArm arm, LivingEntity entity) {
        return entity.isUsingItem() && entity.getUseItem() == stack
                && stack.getItem().getUseAnimation(stack) == ItemUseAnimation.TRIDENT;
    }
}
