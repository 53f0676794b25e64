/*
 * Implements a four-piece armor set whose bonus runs from a player tick handler once per second.
 * While all four slots hold Krekels pieces, the handler keeps haste refreshed. When a cooldown
 * stored in the player's persistent data has passed and no absorption remains, it grants
 * absorption, records the next allowed game time, plays a sound and draws a particle ring. The
 * cooldown is kept per player in game-time ticks, not in the item stacks.
 */
package com.torrolor.saga.item.armor;

import com.torrolor.saga.compat.Nbt;
import com.torrolor.saga.compat.item.ArmorItem;
import com.torrolor.saga.registry.AosoArmorMaterials;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.joml.Vector3f;

/** Krekels set: a full set grants haste and a periodic sapphire ward (absorption). */
public class KrekelsArmorItem extends ArmorItem {
    /**
     * Persistent-data key holding the game time at which the next ward may be granted.
     */
    private static final String NEXT = "aoso_sapphire_ward_next";
    private static final int WARD_TICKS = 600; // 30 s
    private static final DustParticleOptions BLUE =
            new DustParticleOptions(Nbt.rgb(new Vector3f(0.35f, 0.60f, 1.00f)), 1.0f);

    public KrekelsArmorItem(Type type, Item.Properties properties) {
        super(AosoArmorMaterials.KREKELS, type, properties);
    }

    /** Wearing Krekels armor in all four armor slots. */
    public static boolean fullSet(Player player) {
        for (EquipmentSlot slot : new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.CHEST,
                EquipmentSlot.LEGS, EquipmentSlot.FEET})
            if (!(player.getItemBySlot(slot).getItem() instanceof KrekelsArmorItem)) return false;
        return true;
    }

    /** Sapphire ward: at most every 30 s, when the wearer has no absorption left,
     *  grants absorption with a sound and a ring of blue particles. */
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !(player.level() instanceof ServerLevel level)) return;
        // The handler does its work only on ticks whose count is divisible by 20, so once per
        // second.
        if (player.tickCount % 20 != 0 || !fullSet(player)) return;

        // Haste lasts 60 ticks and is renewed every 20, so it holds while the set is worn and
        // fades within three seconds after a piece comes off. It is applied before the ward
        // checks, so it continues during the cooldown.
        player.addEffect(new MobEffectInstance(MobEffects.HASTE, 60, 0, true, false, true));

        CompoundTag tag = player.getPersistentData();
        long now = level.getGameTime();
        // A missing key reads as 0, so the first check can grant at once. For example, a ward
        // granted at time 1000 stores 1600, and checks before 1600 or while any absorption remains
        // return here.
        if (now < tag.getLongOr(NEXT, 0L) || player.getAbsorptionAmount() > 0f) return;

        player.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, WARD_TICKS, 0, true, false, true));
        tag.putLong(NEXT, now + WARD_TICKS);
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 0.9f, 1.3f);
        for (int i = 0; i < 24; i++) {
            // 24 steps of pi/12 cover a full circle at 15-degree spacing, with radius 0.8 around
            // the player and one block up.
            double a = i * Math.PI / 12;
            level.sendParticles(BLUE, player.getX() + Math.cos(a) * 0.8,
                    player.getY() + 1, player.getZ() + Math.sin(a) * 0.8, 1, 0, 0.3, 0, 0);
        }
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, TooltipDisplay display, Consumer<Component> tooltip, TooltipFlag flag) {
        tooltip.accept(Component.translatable("item.aoso.krekels_armor.lore").withStyle(ChatFormatting.DARK_AQUA, ChatFormatting.ITALIC));
        tooltip.accept(Component.translatable("item.aoso.krekels_armor.set").withStyle(ChatFormatting.AQUA));
        tooltip.accept(Component.literal(" ").append(Component.translatable("item.aoso.krekels_armor.set1")).withStyle(ChatFormatting.GRAY));
        tooltip.accept(Component.literal(" ").append(Component.translatable("item.aoso.krekels_armor.set2")).withStyle(ChatFormatting.GRAY));
    }
}
