/*
 * Defines a relic item that stacks to one and hands its use action to a Power supplied at
 * construction, with a fixed cooldown in ticks. The Power runs only on the server, and its boolean
 * result decides whether the cooldown starts.
 */
package com.torrolor.saga.item.relic;

import com.torrolor.saga.compat.Dmg;
import com.torrolor.saga.item.Lore;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

/** Single-stack item whose use runs a Power on the server and, if it succeeds,
 *  puts the item on cooldown. */
public class RelicItem extends Item {
    private final Power power;
    private final int cooldown;

    public RelicItem(Properties properties, int cooldownTicks, Power power) {
        super(properties.stacksTo(1));
        this.power = power;
        this.cooldown = cooldownTicks;
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        player.getItemInHand(hand);
        // On the client no Power runs and SUCCESS is returned.
        if (level instanceof ServerLevel server && player instanceof ServerPlayer sp) {
            // A false result returns FAIL before the cooldown is added, so a failed use costs no
            // wait.
            if (!this.power.use(server, sp)) return InteractionResult.FAIL;
            player.getCooldowns().addCooldown(new ItemStack(this), this.cooldown);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display, Consumer<Component> tooltip, TooltipFlag flag) {
        Lore.add(stack, Dmg.list(tooltip), true);
        // Integer division truncates, so 300 ticks shows 15 seconds and 30 ticks shows 1.
        tooltip.accept(Component.translatable("item.aoso.relic.cooldown", this.cooldown / 20)
                .withStyle(ChatFormatting.DARK_GRAY));
    }

    @FunctionalInterface
    public interface Power {
        /**
         * Returning true starts the item's cooldown, and returning false makes the use fail with
         * no cooldown.
         */
        boolean use(ServerLevel level, ServerPlayer player);
    }
}
