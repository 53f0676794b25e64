// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.item.component;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.item.consume_effects.ConsumeEffect;
import net.minecraft.world.level.Level;

public record Consumable(int consumeTicks, ItemUseAnimation animation, List<ConsumeEffect> onConsumeEffects) {
    public static Builder builder() {
        return new Builder();
    }

    /** Eats or drinks one of the stack: feeds a player, applies the effects, uses up the item. */
    public void onConsume(Level level, LivingEntity entity, ItemStack stack) {
        if (!level.isClientSide()) {
            FoodProperties food = stack.get(DataComponents.FOOD);
            if (food != null && entity instanceof Player player) {
                player.getFoodData().eat(food);
            }
            onConsumeEffects.forEach(effect -> effect.apply(level, stack, entity));
        }
        if (!(entity instanceof Player player && player.getAbilities().instabuild)) {
            stack.shrink(1);
        }
    }

    public static class Builder {
        private ItemUseAnimation animation = ItemUseAnimation.EAT;
        private final List<ConsumeEffect> effects = new ArrayList<>();

        public Builder animation(ItemUseAnimation animation) {
            this.animation = animation;
            return this;
        }

        public Builder onConsume(ConsumeEffect effect) {
            effects.add(effect);
            return this;
        }

        public Consumable build() {
            // The use time is fixed at 32 ticks here; the game's builder lets consumeSeconds set
            // it, 1.6 seconds by default.
            return new Consumable(32, animation, List.copyOf(effects));
        }
    }
}
