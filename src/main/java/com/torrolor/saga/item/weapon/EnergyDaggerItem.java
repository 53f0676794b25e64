/*
 * Sword that, when used on the server, spawns energy daggers: a fan of three, or a single faster
 * one when sneaking. Each use plays two sounds, takes one point of durability and sets a cooldown
 * that is shorter for the single throw. On the client it returns SUCCESS without spawning
 * anything.
 */
package com.torrolor.saga.item.weapon;

import com.torrolor.saga.compat.Dmg;
import com.torrolor.saga.compat.item.SwordItem;
import com.torrolor.saga.compat.item.Tier;
import com.torrolor.saga.entity.EnergyDagger;
import com.torrolor.saga.item.Lore;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

/**
 * Energy Dagger — throws a fanned volley of three energy daggers, or a single faster one while
 * sneaking.
 */
public class EnergyDaggerItem extends SwordItem {
    public EnergyDaggerItem(Tier tier, Properties properties) {
        super(tier, properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (!level.isClientSide()) {
            boolean focused = player.isShiftKeyDown();
            int count = focused ? 1 : 3;
            for (int i = 0; i < count; i++) {
                EnergyDagger dagger = new EnergyDagger(level, player);
                // A focused throw is a single straight shot; a normal throw is a fanned volley.
                float offset = focused ? 0 : (i - 1) * 8.0f;
                // A focused dagger flies at 3.2 and a volley dagger at 2.4; all of them share an
                // inaccuracy of 0.3.
                dagger.shootFromRotation(player, player.getXRot(), player.getYRot() + offset,
                        0.0f, focused ? 3.2f : 2.4f, 0.3f);
                level.addFreshEntity(dagger);
            }
            level.playSound(null, player.blockPosition(), SoundEvents.TRIDENT_THROW.value(),
                    SoundSource.PLAYERS, 0.8f, 1.6f);
            level.playSound(null, player.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME,
                    SoundSource.PLAYERS, 1.0f, 1.4f);
            // One point of durability per use, whether one dagger or three were thrown.
            stack.hurtAndBreak(1, player, hand.asEquipmentSlot());
            // A focused throw recovers faster than a full volley.
            player.getCooldowns().addCooldown(new ItemStack(this), focused ? 14 : 24);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay tooltipDisplay, Consumer<Component> lines, TooltipFlag flag) {
        Lore.add(stack, Dmg.list(lines), true);
    }
}
