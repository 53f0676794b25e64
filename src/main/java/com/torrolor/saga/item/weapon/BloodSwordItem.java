/*
 * Sword that, on the server, rolls the attacker's random source on each hit and may apply Bleeding
 * before passing the hit to the parent's `hurtEnemy`. Its tooltip adds two fixed translated lines,
 * a description and a power line.
 */
package com.torrolor.saga.item.weapon;

import com.torrolor.saga.compat.item.SwordItem;
import com.torrolor.saga.compat.item.Tier;
import com.torrolor.saga.registry.AosoEffects;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

/** The Blood Sword — hits have a 30% chance to make the target bleed. */
public class BloodSwordItem extends SwordItem {
    public BloodSwordItem(Tier tier, Properties properties) {
        super(tier, properties);
    }

    @Override
    public void hurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        // `nextFloat` returns a value in [0, 1), so values below 0.3 give a 30% chance; the roll
        // happens only on the server, with both entities present.
        if (attacker != null && target != null && !attacker.level().isClientSide()
                && attacker.getRandom().nextFloat() < 0.3f) {
            // Bleeding lasts 80 ticks at amplifier 0, with the attacker recorded as its source.
            target.addEffect(new MobEffectInstance(AosoEffects.BLEEDING, 80, 0), attacker);
        }
        super.hurtEnemy(stack, target, attacker);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay tooltipDisplay, Consumer<Component> lines, TooltipFlag flag) {
        // The translation keys are fixed strings rather than being built from the description ID.
        lines.accept(Component.translatable("item.aoso.blood_sword.desc")
                .withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC));
        lines.accept(Component.translatable("item.aoso.blood_sword.power")
                .withStyle(ChatFormatting.GOLD));
    }
}
