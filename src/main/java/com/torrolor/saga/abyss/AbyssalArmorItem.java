package com.torrolor.saga.abyss;

import com.torrolor.saga.compat.item.ArmorItem;
import com.torrolor.saga.compat.item.ArmorMaterial;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Abyssal set: the material's knockback resistance makes a full set unmovable, and a full set
 * keeps fire off its wearer.
 */
public class AbyssalArmorItem extends ArmorItem {

    public AbyssalArmorItem(Holder<ArmorMaterial> material, Type type, Item.Properties properties) {
        super(material, type, properties);
    }

    /** Wearing Abyssal armor in all four armor slots. */
    public static boolean fullSet(Player player) {
        for (EquipmentSlot slot : new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.CHEST,
                EquipmentSlot.LEGS, EquipmentSlot.FEET})
            if (!(player.getItemBySlot(slot).getItem() instanceof AbyssalArmorItem)) return false;
        return true;
    }

    /** Fire does not touch a full-set wearer: flames are put out and fire resistance kept up. */
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !fullSet(player)) return;
        if (player.isOnFire()) player.clearFire();
        // 60 ticks renewed every 20 never lapses while the set is worn.
        if (player.tickCount % 20 == 0)
            player.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 60, 0, true, false, true));
    }
}
