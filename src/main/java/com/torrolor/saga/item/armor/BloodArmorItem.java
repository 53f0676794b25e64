/*
 * Implements a four-piece armor set whose bonuses come from static event handlers rather than from
 * per-piece behavior. Both handlers call fullSet first, so a bonus applies only while all four
 * armor slots hold Blood pieces. onDamage reads the attacker from the damage source, heals it
 * after a direct hit, and draws a particle line from the victim back to it. onEffect vetoes a
 * bleeding effect before it lands. The item class itself only adds tooltip lines.
 */
package com.torrolor.saga.item.armor;

import com.torrolor.saga.compat.Nbt;
import com.torrolor.saga.compat.item.ArmorItem;
import com.torrolor.saga.registry.AosoArmorMaterials;
import com.torrolor.saga.registry.AosoEffects;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;

import org.joml.Vector3f;

/** Blood set: a direct hit dealt by a full-set wearer heals them for a share of the
 *  damage dealt, and a full set cannot receive bleeding. */
public class BloodArmorItem extends ArmorItem {
    /**
     * Shared dust options for every trail particle, built once because they never change.
     */
    private static final DustParticleOptions RED =
            new DustParticleOptions(Nbt.rgb(new Vector3f(0.7f, 0.02f, 0.06f)), 1.0f);

    public BloodArmorItem(Type type, Item.Properties properties) {
        super(AosoArmorMaterials.BLOOD, type, properties);
    }

    /** Wearing Blood armor in all four armor slots. */
    public static boolean fullSet(Player player) {
        // Returns false at the first slot whose item is not a BloodArmorItem, so an empty slot or
        // any other armor breaks the set.
        for (EquipmentSlot slot : new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.CHEST,
                EquipmentSlot.LEGS, EquipmentSlot.FEET})
            if (!(player.getItemBySlot(slot).getItem() instanceof BloodArmorItem)) return false;
        return true;
    }

    /** A direct hit on another entity heals the wearer for 15% of the damage dealt,
     *  with a particle trail from the target to the wearer. */
    public static void onDamage(LivingDamageEvent.Post event) {
        // Needs a player attacker, and the identity check stops damage a player deals to itself
        // from healing it.
        if (!(event.getSource().getEntity() instanceof Player player) || player == event.getEntity()
                || !fullSet(player)) return;
        if (!event.getSource().isDirect()) return; // only direct hits leech
        // The heal is 15% of the damage actually inflicted, so 20 inflicted gives 3.0 health.
        float leech = event.getInflictedDamage() * 0.15f;
        // Zero inflicted damage gives no heal and no trail.
        if (leech <= 0f) return;
        player.heal(leech);
        if (player.level() instanceof ServerLevel level) {
            LivingEntity target = event.getEntity();
            for (int i = 0; i < 6; i++) {
                // t runs 0, 1/6, ... 5/6, so the six points start at the target's body and stop
                // short of the wearer, each at 60% of the entity's height.
                double t = i / 6.0;
                level.sendParticles(RED, target.getX() + (player.getX() - target.getX()) * t,
                        target.getY(0.6) + (player.getY(0.6) - target.getY(0.6)) * t,
                        target.getZ() + (player.getZ() - target.getZ()) * t, 1, 0.05, 0.05, 0.05, 0.0);
            }
        }
    }

    /** A full set is immune to bleeding. */
    public static void onEffect(MobEffectEvent.Applicable event) {
        if (!(event.getEntity() instanceof Player player)) return;
        if (event.getEffectInstance() == null
                || !event.getEffectInstance().getEffect().is(AosoEffects.BLEEDING)) return;
        // Without a full set the result is left untouched and the effect applies normally.
        if (fullSet(player)) event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, TooltipDisplay display, Consumer<Component> tooltip, TooltipFlag flag) {
        tooltip.accept(Component.translatable("item.aoso.blood_armor.lore").withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC));
        tooltip.accept(Component.translatable("item.aoso.blood_armor.set").withStyle(ChatFormatting.RED));
        tooltip.accept(Component.literal(" ").append(Component.translatable("item.aoso.blood_armor.set1")).withStyle(ChatFormatting.GRAY));
        tooltip.accept(Component.literal(" ").append(Component.translatable("item.aoso.blood_armor.set2")).withStyle(ChatFormatting.GRAY));
    }
}
