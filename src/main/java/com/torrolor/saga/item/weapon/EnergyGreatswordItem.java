/*
 * Makes a greatsword whose use, on the server side only, damages and pushes each living entity
 * that Abilities.cone returns within RANGE blocks, then draws a sweep, plays two sounds, spends
 * durability and starts a cooldown. The client side does nothing but report success.
 */
package com.torrolor.saga.item.weapon;

import com.torrolor.saga.compat.Dmg;
import com.torrolor.saga.compat.item.SwordItem;
import com.torrolor.saga.compat.item.Tier;
import com.torrolor.saga.fx.Slashes;
import com.torrolor.saga.item.Lore;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

public class EnergyGreatswordItem extends SwordItem {

    /**
     * Public reach in blocks, used both as the cone reach and, cast to float, as the length of the
     * visible swing.
     */
    public static final double RANGE = 16.0;
    public EnergyGreatswordItem(Tier tier, Properties properties) { super(tier, properties); }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Both sides return SUCCESS, but only the server applies damage, effects, wear and
        // cooldown.
        if (level instanceof ServerLevel sl) {
            for (LivingEntity t : Abilities.cone(sl, player, RANGE, 0.5)) {
                // Each target takes a flat 11 damage credited to the player as a melee-style
                // attack.
                t.hurt(player.damageSources().playerAttack(player), 11f);
                Abilities.push(t, player.position(), 1.4, 0.3);
                Slashes.hit(sl, t, 2);
            }
            Slashes.swing(sl, player, 0, (float) RANGE, 14);
            sl.playSound(null, player.blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 1.2f, 0.7f);
            sl.playSound(null, player.blockPosition(), SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 0.5f, 1.8f);
            // The 2 durability is spent on every cast, even when the cone returned no targets.
            stack.hurtAndBreak(2, player, hand.asEquipmentSlot());
            // 40 ticks is 2 seconds at the standard 20 ticks per second, and a fresh stack of this
            // item keys the cooldown to the item rather than to this stack.
            player.getCooldowns().addCooldown(new ItemStack(this), 40);
        }
        return InteractionResult.SUCCESS;
    }

    /**
     * The tooltip is built by Lore, writing through the list that Dmg.list wraps around the
     * output.
     */
    @Override public void appendHoverText(ItemStack s, TooltipContext c, TooltipDisplay d, Consumer<Component> out, TooltipFlag f) { Lore.add(s, Dmg.list(out), true); }
}
