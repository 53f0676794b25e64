/*
 * Helmet armor whose static per-tick handler, on the server and once every 20 ticks, refreshes
 * night vision on a player wearing it and briefly makes nearby living hostile mobs glow. The
 * handler keeps no state of its own and runs only where it is subscribed to the post-tick player
 * event.
 */
package com.torrolor.saga.everglow;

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
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/** 永明枭冠：佩戴时赋予夜视，并让周围怪物发出微光。 */
public class CrownOfGlowItem extends ArmorItem {

    public CrownOfGlowItem(Holder<ArmorMaterial> mat, Properties props) {
        super(mat, Type.HELMET, props);
    }

    public static void onPlayerTick(PlayerTickEvent.Post e) {
        // Client-side players are skipped. The modulo on the player's own tickCount lets the rest
        // run once in every 20 ticks, so each player's timing is independent.
        if (!(e.getEntity() instanceof ServerPlayer sp) || sp.tickCount % 20 != 0) return;
        // Only the head slot is checked, so a crown carried anywhere else has no effect.
        if (!sp.getItemBySlot(EquipmentSlot.HEAD).is(EverglowLife.CROWN_OF_GLOW.get())) return;

        // 夜视（13 秒覆盖窗，每秒刷新，无粒子）
        sp.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 260, 0, true, false, true));

        // 周围 16 格内的怪物发光 1.5 秒
        for (LivingEntity le : sp.level().getEntitiesOfClass(LivingEntity.class,
                sp.getBoundingBox().inflate(16), en -> en instanceof Enemy && en.isAlive())) {
            // The 30-tick glow outlasts the 20-tick refresh by 10 ticks, so a mob that stays
            // within 16 blocks glows without a gap. Once it leaves, the glow fades within 30
            // ticks.
            le.addEffect(new MobEffectInstance(MobEffects.GLOWING, 30, 0, true, false), sp);
        }
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, TooltipDisplay display, Consumer<Component> out, TooltipFlag flag) {
        // Tooltip lines come only from Lore. No superclass tooltip text is added.
        Lore.add(stack, Dmg.list(out), true);
    }
}
