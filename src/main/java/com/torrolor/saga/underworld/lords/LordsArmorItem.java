/*
 * Applies the effects of two head-slot armor pieces from a per-tick player handler that runs on
 * the server only. While the horned mask is worn, fire is cleared every tick and fire resistance
 * is topped up. While the helm of darkness is worn, night vision is topped up, and crouching
 * grants brief invisibility. The tooltip comes from the item's lore.
 */
package com.torrolor.saga.underworld.lords;

import com.torrolor.saga.compat.Dmg;
import com.torrolor.saga.compat.item.ArmorItem;
import com.torrolor.saga.compat.item.ArmorMaterial;
import com.torrolor.saga.item.Lore;

import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public class LordsArmorItem extends ArmorItem {
    public LordsArmorItem(Holder<ArmorMaterial> material, Properties properties) {
        super(material, Type.HELMET, properties);
    }


    public static boolean wears(Player player, LordsArmorItem item) {
        // Checks the head slot only, so holding the item or wearing it elsewhere does not count.
        return player.getItemBySlot(EquipmentSlot.HEAD).is(item);
    }

    public static void onPlayerTick(PlayerTickEvent.Post e) {
        if (!(e.getEntity() instanceof ServerPlayer player)) return;

        if (wears(player, (LordsArmorItem) UnderworldLords.HORNED_MASK.get())) {
            if (player.isOnFire()) {
                player.clearFire();
            }

            // A 60-tick effect refreshed every 20 ticks never lapses while the mask is worn, and
            // it runs out at most 60 ticks after the mask is removed.
            if (player.tickCount % 20 == 0) {
                player.addEffect(
                        new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 60, 0, true, false, true));
            }
        }

        if (wears(player, (LordsArmorItem) UnderworldLords.HELM_OF_DARKNESS.get())) {
            if (player.tickCount % 20 == 0) {
                // Refreshing every 20 ticks keeps the remaining night vision between 240 and 260
                // ticks.
                player.addEffect(
                        new MobEffectInstance(MobEffects.NIGHT_VISION, 260, 0, true, false, true));
            }
            // This is re-applied on every crouching tick, so invisibility ends 12 ticks after the
            // player stands up.
            if (player.isCrouching()) {
                player.addEffect(
                        new MobEffectInstance(MobEffects.INVISIBILITY, 12, 0, true, false, true));
            }
        }
    }


    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display, Consumer<Component> tooltip, TooltipFlag flagIn) {
        Lore.add(stack, Dmg.list(tooltip), true);
    }
}
