package com.torrolor.saga.armor;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.compat.item.ArmorItem;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.CombatRules;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * Armour warding. Gear tagged <b>ward/1 … ward/20</b> reduces damage taken from creatures by one
 * percent per ward level, summed over the four armour slots and capped at {@link #CAP}.
 *
 * <p>Damage from another player is untouched.
 */
public final class ArmorWard {

    public static final int MAX_LEVEL = 20;

    /** No ward stack soaks more than this fraction of a creature's damage. */
    public static final float CAP = 0.75F;

    private ArmorWard() {}

    /**
     * Indexed by ward level, so TAGS[level] is that level's tag; slot 0 is never filled or read.
     */
    private static final TagKey<Item>[] TAGS = new TagKey[MAX_LEVEL + 1];

    /** Damage types the ward always reduces, whatever their source. */
    private static final TagKey<DamageType> WARDED = TagKey.create(
            net.minecraft.core.registries.Registries.DAMAGE_TYPE, Aoso.id("warded"));

    static {
        for (var slot = 1; slot <= MAX_LEVEL; slot++) TAGS[slot] = tag(slot);
    }

    public static TagKey<Item> tag(int level) {
        return TagKey.create(Registries.ITEM, Aoso.id("ward/" + level));
    }

    public static void register() {
        // LOW priority runs after the NORMAL and HIGH listeners, so getNewDamage already includes
        // their changes when the ward applies.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOW, ArmorWard::onDamage);
        NeoForge.EVENT_BUS.addListener(ArmorWard::onLevelTick);
    }

    /**
     * While a player with full knockback resistance is still in the hurt animation, any pending
     * horizontal motion is dropped and upward motion is cut to zero.
     */
    private static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        for (var player : level.players()) {
            if (player.syncVelocity && player.hurtTime > 0 && !player.isSpectator()
                    && !(player.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE) < 0.999)) {
                player.setDeltaMovement(0.0, Math.min(player.getDeltaMovement().y, 0.0), 0.0);
            }
        }
    }

    public static void registerClient() {
        NeoForge.EVENT_BUS.addListener(ArmorWard::onTooltip);
    }

    /** The ward level of one stack — 0 for an empty or untagged stack. */
    public static int ward(ItemStack stack) {
        if (stack.isEmpty()) return 0;
        // Scanning from the top down means a stack carrying several ward tags counts only at its
        // highest level.
        for (var slot = MAX_LEVEL; slot >= 1; slot--) {
            if (stack.is(TAGS[slot])) return slot;
        }
        return 0;
    }

    /** The fraction of creature damage the four worn armour pieces soak. */
    public static float ward(Player player) {
        var total = 0;
        for (var slot : new EquipmentSlot[] {EquipmentSlot.HEAD, EquipmentSlot.CHEST,
                EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            total += ward(player.getItemBySlot(slot));
        }
        // Levels are summed as an int and then scaled. For example, four pieces at ward 20 give
        // 80, which is 0.80 and is capped to 0.75.
        return Math.min(CAP, total / 100F);
    }

    /**
     * Whether the damage counts as coming from a creature: never for damage that bypasses
     * invulnerability, always for {@link #WARDED} types, otherwise only when the attacker (or
     * direct entity) exists, is not the target and is not a player.
     */
    private static boolean fromCreature(DamageSource source, Player target) {
        // This test comes first, so damage that bypasses invulnerability is never reduced, even
        // when it is also tagged WARDED.
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;
        if (source.is(WARDED)) return true;
        // The owner is preferred over the direct entity, so an arrow shot by a player counts as
        // player damage. A projectile with no owner is judged by itself.
        var agent = source.getEntity() != null ? source.getEntity() : source.getDirectEntity();
        // Self-inflicted damage is excluded.
        return agent != null && agent != target && !(agent instanceof Player);
    }

    private static void onDamage(LivingDamageEvent.Pre event) {
        if (!(event.getEntity() instanceof Player target) || target.level().isClientSide()) return;
        var source = event.getSource();
        if (!fromCreature(source, target)) return;
        var warding = ward(target);
        // With no ward worn the event is left untouched, including the armour step below.
        if (warding <= 0F) return;

        var damage = event.getNewDamage();
        if (damage <= 0F) return;

        /*
         * Armour-bypassing damage still gets half the armour and toughness of the warded
         * pieces applied before the ward itself.
         */
        if (source.is(DamageTypeTags.BYPASSES_ARMOR)) {
            var armor = 0F;
            var toughness = 0F;
            for (var slot : new EquipmentSlot[] {EquipmentSlot.HEAD, EquipmentSlot.CHEST,
                    EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
                var piece = target.getItemBySlot(slot);
                // Only armour pieces that carry a ward tag contribute. A ward-tagged item that is
                // not an ArmorItem adds nothing here.
                if (ward(piece) > 0 && piece.getItem() instanceof ArmorItem item) {
                    armor += item.getDefense();
                    toughness += item.getToughness();
                }
            }
            if (armor > 0F) {
                // The totals are clamped to 30 armour and 20 toughness and then halved, so at most
                // 15 and 10 reach the vanilla formula.
                damage = CombatRules.getDamageAfterAbsorb(target, damage, source,
                        Math.min(30F, armor) * 0.5F, Math.min(20F, toughness) * 0.5F);
            }
        }
        // For example, 10 damage with a warding of 0.25 becomes 7.5.
        event.setNewDamage(damage * (1F - warding));
    }

    private static void onTooltip(ItemTooltipEvent event) {
        var amount = ward(event.getItemStack());
        if (amount <= 0) return;
        event.getToolTip().add(Component.translatable("aoso.ward.tooltip", amount).withStyle(ChatFormatting.DARK_AQUA));
    }
}
