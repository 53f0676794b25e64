/*
 * A sigil that always glints, stays in the grid after crafting, and on server-side use shows a
 * configurable particle burst, plays two sounds, shows a gold overlay message and puts itself on
 * cooldown.
 */
package com.torrolor.saga.item;

import com.torrolor.saga.config.AosoConfig;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

/** A glinting sigil that is kept when crafted with and answers its user with light and sound. */
public class RoyalSigilItem extends Item {

    public RoyalSigilItem(Properties props) {
        super(props);
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        return true;
    }

    @Override
    public ItemStackTemplate getCraftingRemainder(ItemInstance instance) {
        // Returns one fresh sigil as the crafting remainder, so recipes keep it; its components
        // are not carried over.
        return new ItemStackTemplate(instance.typeHolder(), 1, DataComponentPatch.EMPTY);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        player.getItemInHand(hand);
        if (!level.isClientSide() && level instanceof ServerLevel server) {
            double ox = player.getX(), oy = player.getY(), oz = player.getZ();
            // The config switch only covers particles; the sounds, message and cooldown always
            // happen.
            if (AosoConfig.SIGIL_EFFECTS.get()) {
                int rays = 40;
                // Forty points spaced 9 degrees apart on a 1.8-block circle; with a count of 0 the
                // offsets act as a direction, so each particle shoots straight up at speed 0.09.
                for (int i = 0; i < rays; i++) {
                    double ang = i * Math.PI * 2.0 / rays;
                    server.sendParticles(ParticleTypes.END_ROD,
                            ox + Math.cos(ang) * 1.8, oy + 0.1, oz + Math.sin(ang) * 1.8,
                            0, 0.0, 1.0, 0.0, 0.09);
                }
                // Eighty enchant particles scattered around head height.
                server.sendParticles(ParticleTypes.ENCHANT, ox, oy + 1.6, oz, 80, 0.6, 0.8, 0.6, 1.0);
            }
            // A null player sends the sound to everyone nearby, the user included.
            level.playSound(null, player.blockPosition(), SoundEvents.AMETHYST_BLOCK_RESONATE,
                    SoundSource.PLAYERS, 1.0F, 0.8F);
            level.playSound(null, player.blockPosition(), SoundEvents.BEACON_POWER_SELECT,
                    SoundSource.PLAYERS, 0.45F, 1.6F);
            player.sendOverlayMessage(
                    Component.translatable("item.aoso.royal_sigil.answer")
                            .withStyle(ChatFormatting.GOLD));
            // Sixty ticks, three seconds, before the sigil can be used again.
            player.getCooldowns().addCooldown(new ItemStack(this), 60);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, TooltipDisplay display,
                                Consumer<Component> tooltip, TooltipFlag flag) {
        tooltip.accept(Component.translatable("item.aoso.royal_sigil.desc")
                .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        tooltip.accept(Component.translatable("item.aoso.royal_sigil.hint")
                .withStyle(ChatFormatting.DARK_PURPLE));
    }
}
