/*
 * Registers the Sivaros content: two entity types, a group of items and a status effect. All of
 * them are deferred registrations held in static fields. The empty init method exists so that
 * calling it loads this class and runs those static registrations. Every item goes through the
 * item helper, which also puts it in the arsenal tab. attributes connects each entity type to its
 * attribute set and must be called from the attribute creation event.
 */
package com.torrolor.saga.sivaros;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.compat.Ids;
import com.torrolor.saga.compat.item.DeferredSpawnEggItem;
import com.torrolor.saga.registry.AosoEffects;
import com.torrolor.saga.registry.AosoEntities;
import com.torrolor.saga.registry.AosoItems;
import com.torrolor.saga.underworld.life.LoreItem;

import java.util.function.Supplier;

import net.minecraft.core.component.DataComponents;
import net.minecraft.util.Prediction;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.component.Consumables;
import net.minecraft.world.item.consume_effects.ApplyStatusEffectsConsumeEffect;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;

public final class Sivaros {
    private Sivaros() {}

    /**
     * Calling this static method forces the class to initialise, which runs every static
     * registration below.
     */
    public static void init() {}

    /**
     * Registers the item and appends it to ARSENAL_TAB in one step, so every item in this class
     * appears in that tab in the order it is declared.
     */
    private static <I extends Item> DeferredItem<I> item(String id, Supplier<I> factory) {
        DeferredItem<I> item = AosoItems.ITEMS.register(id, factory);
        AosoItems.ARSENAL_TAB.add(item);
        return item;
    }

    /**
     * The folk are MISC category with a 0.6 by 1.95 hitbox and tracking range 10. The king matches
     * their size but is MONSTER category with range 12.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SivarosFolk>> FOLK = AosoEntities.ENTITIES.register("sivaros_folk", () -> EntityType.Builder.of(SivarosFolk::new, MobCategory.MISC).sized(0.6F, 1.95F).clientTrackingRange(10).build(Ids.entity("sivaros_folk")));
    public static final DeferredHolder<EntityType<?>, EntityType<KingSivaros>> KING = AosoEntities.ENTITIES.register("king_sivaros", () -> EntityType.Builder.of(KingSivaros::new, MobCategory.MONSTER).sized(0.6F, 1.95F).clientTrackingRange(12).build(Ids.entity("king_sivaros")));

    public static final DeferredItem<Item> BLUE_GEM = item("blue_gem", () -> new LoreItem(Ids.itemProps().stacksTo(1).rarity(Rarity.EPIC).component(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true), false));
    public static final DeferredItem<BurningSigilItem> SIGIL = item("burning_sigil", () -> new BurningSigilItem(Ids.itemProps().stacksTo(1).rarity(Rarity.EPIC).fireResistant()));
    public static final DeferredItem<Item> MEDAL = item("krekels_medal", () -> new LoreItem(Ids.itemProps().stacksTo(1).rarity(Rarity.RARE), false));
    public static final DeferredItem<Item> ROAST = item("neptune_roast", () -> new LoreItem(Ids.itemProps().food(new FoodProperties.Builder().nutrition(9).saturationModifier(0.9F).build(), Consumables.defaultFood().build()), false));
    public static final DeferredItem<Item> RICE = item("neptune_rice", () -> new LoreItem(Ids.itemProps().food(new FoodProperties.Builder().nutrition(6).saturationModifier(0.7F).build(), Consumables.defaultFood().build()), false));
    /**
     * The juice is always edible, stacks to 16, and on drinking gives Speed at amplifier 0 for 600
     * ticks, which is 30 seconds, with chance 1.0.
     */
    public static final DeferredItem<Item> JUICE = item("neptune_juice", () -> new Drink(Ids.itemProps().stacksTo(16).food(new FoodProperties.Builder().nutrition(3).saturationModifier(0.5F).alwaysEdible().build(), Consumables.defaultDrink().onConsume(new ApplyStatusEffectsConsumeEffect(new MobEffectInstance(MobEffects.SPEED, 600, 0), 1.0F)).build())));
    public static final DeferredItem<DeferredSpawnEggItem> FOLK_EGG = item("sivaros_folk_spawn_egg", () -> new DeferredSpawnEggItem(FOLK, 0x6A6458, 0x2F6FFF, Ids.itemProps()));
    public static final DeferredItem<DeferredSpawnEggItem> KING_EGG = item("king_sivaros_spawn_egg", () -> new DeferredSpawnEggItem(KING, 0x1C2C7A, 0x9FD0FF, Ids.itemProps()));
    public static final DeferredHolder<MobEffect, MobEffect> WRATH = AosoEffects.EFFECTS.register("royal_wrath", WrathEffect::new);

    /**
     * Marked beneficial. ADD_VALUE entries add a flat amount, such as +26 attack damage and +20
     * armor. ADD_MULTIPLIED_TOTAL entries scale the final value by 1 plus the amount, so movement
     * speed goes from 0.1 to 0.145 and block break speed becomes six times its value.
     */
    public static final class WrathEffect extends MobEffect {
        public WrathEffect() {
            super(MobEffectCategory.BENEFICIAL, 0x6FB4FF);
            addAttributeModifier(Attributes.ATTACK_DAMAGE, Aoso.id("effect.royal_wrath.damage"), 26.0D, AttributeModifier.Operation.ADD_VALUE);
            addAttributeModifier(Attributes.ATTACK_SPEED, Aoso.id("effect.royal_wrath.speed"), 1.5D, AttributeModifier.Operation.ADD_VALUE);
            addAttributeModifier(Attributes.MOVEMENT_SPEED, Aoso.id("effect.royal_wrath.move"), 0.45D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
            addAttributeModifier(Attributes.ARMOR, Aoso.id("effect.royal_wrath.armor"), 20.0D, AttributeModifier.Operation.ADD_VALUE);
            addAttributeModifier(Attributes.KNOCKBACK_RESISTANCE, Aoso.id("effect.royal_wrath.kb"), 1.0D, AttributeModifier.Operation.ADD_VALUE);
            addAttributeModifier(Attributes.BLOCK_BREAK_SPEED, Aoso.id("effect.royal_wrath.dig"), 5.0D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
            addAttributeModifier(Attributes.SAFE_FALL_DISTANCE, Aoso.id("effect.royal_wrath.fall"), 200.0D, AttributeModifier.Operation.ADD_VALUE);
        }
    }

    public static final class Drink extends LoreItem {
        public Drink(Item.Properties properties) { super(properties, false); }
        @Override public ItemUseAnimation getUseAnimation(ItemStack stack) { return ItemUseAnimation.DRINK; }
        /**
         * super handles the eating and the effects first. A player who is not in creative mode
         * then gets a glass bottle. If the stack was used up, the bottle takes its place as the
         * returned stack. Otherwise it goes into the inventory, or is dropped when the inventory
         * has no room. Other entities get the output unchanged.
         */
        @Override public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity living) {
            ItemStack output = super.finishUsingItem(stack, level, living);
            if (living instanceof Player player && !player.getAbilities().instabuild) {
                ItemStack bottle = new ItemStack(Items.GLASS_BOTTLE);
                if (output.isEmpty()) return bottle;
                if (!player.getInventory().add(bottle)) player.drop(bottle, false, Prediction.SERVER_ONLY);
            }
            return output;
        }
    }

    /**
     * Both entity types need attributes registered here; without them the game cannot create their
     * living entities.
     */
    public static void attributes(EntityAttributeCreationEvent event) {
        event.put(FOLK.get(), SivarosFolk.createAttributes().build());
        event.put(KING.get(), KingSivaros.createAttributes().build());
    }
}
