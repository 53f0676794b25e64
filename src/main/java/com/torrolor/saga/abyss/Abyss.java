/*
 * Declares the Abyss item line as static fields, so loading the class (which init triggers) runs
 * every registration in declaration order. Each item goes through item(), which registers a
 * deferred supplier in AosoItems.ITEMS and adds the returned holder to ARSENAL_TAB. part() and
 * armor() are thin wrappers that fix the properties for crafting parts and armor pieces. The tier
 * and the armor material name VOID_STEEL_INGOT only inside suppliers, so the ingot is read when
 * those suppliers are called, not when the field is declared. The four armor pieces share the
 * single ABYSSAL material holder.
 */
package com.torrolor.saga.abyss;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.compat.Ids;
import com.torrolor.saga.compat.item.ArmorItem;
import com.torrolor.saga.compat.item.ArmorMaterial;
import com.torrolor.saga.compat.item.SimpleTier;
import com.torrolor.saga.compat.item.SwordItem;
import com.torrolor.saga.compat.item.Tier;
import com.torrolor.saga.registry.AosoArmorMaterials;
import com.torrolor.saga.registry.AosoItems;
import com.torrolor.saga.underworld.life.LoreItem;

import java.util.EnumMap;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Util;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.crafting.Ingredient;
import net.neoforged.neoforge.registries.DeferredItem;

/**
 * The Abyss line: the crafting parts, the Void Steel tier, the Greatsword of the Abyss and the Abyssal armor set.
 */
public final class Abyss {
    /**
     * Holds only static members, so no instance is ever created.
     */
    private Abyss() {}

    /** Touch the class so the static registrations run. */
    public static void init() {}

    /**
     * Registers sup under name and puts the holder in the arsenal tab. The supplier is not called
     * here, because a NeoForge deferred register builds the item later, during registration.
     */
    private static <I extends net.minecraft.world.item.Item> DeferredItem<I> item(String name, Supplier<I> sup) {
        // var keeps the concrete DeferredItem<I> type, so each field gets its typed holder back.
        var it = AosoItems.ITEMS.register(name, sup);
        // Adding to the tab here, rather than at each field, puts every item this class registers
        // in the tab.
        AosoItems.ARSENAL_TAB.add(it);
        return it;
    }

    /**
     * Makes a fire-resistant LoreItem of the given rarity for a crafting part. Every part passes
     * true as the second constructor argument.
     */
    private static DeferredItem<net.minecraft.world.item.Item> part(String name, net.minecraft.world.item.Rarity rarity) {
        return item(name, () -> new LoreItem(Ids.itemProps().rarity(rarity).fireResistant(), true));
    }

    /**
     * Five parts are RARE (ingot, shard, rune, core, thread). The ten below them (plate, the four
     * blade sections, both guards, heart, grip and pommel) are EPIC. TIER and ABYSSAL both use
     * this ingot as their repair ingredient.
     */
    public static final DeferredItem<net.minecraft.world.item.Item> VOID_STEEL_INGOT = part("void_steel_ingot", net.minecraft.world.item.Rarity.RARE);
    public static final DeferredItem<net.minecraft.world.item.Item> ABYSS_SHARD      = part("abyss_shard",       net.minecraft.world.item.Rarity.RARE);
    public static final DeferredItem<net.minecraft.world.item.Item> BLOOD_RUNE       = part("blood_rune",        net.minecraft.world.item.Rarity.RARE);
    public static final DeferredItem<net.minecraft.world.item.Item> HELLFIRE_CORE    = part("hellfire_core",     net.minecraft.world.item.Rarity.RARE);
    public static final DeferredItem<net.minecraft.world.item.Item> SHADOW_THREAD    = part("shadow_thread",     net.minecraft.world.item.Rarity.RARE);
    public static final DeferredItem<net.minecraft.world.item.Item> ABYSSAL_PLATE    = part("abyssal_plate",     net.minecraft.world.item.Rarity.EPIC);
    public static final DeferredItem<net.minecraft.world.item.Item> BLADE_TIP        = part("abyss_blade_tip",    net.minecraft.world.item.Rarity.EPIC);
    public static final DeferredItem<net.minecraft.world.item.Item> BLADE_UPPER      = part("abyss_blade_upper",  net.minecraft.world.item.Rarity.EPIC);
    public static final DeferredItem<net.minecraft.world.item.Item> BLADE_MIDDLE     = part("abyss_blade_middle", net.minecraft.world.item.Rarity.EPIC);
    public static final DeferredItem<net.minecraft.world.item.Item> BLADE_LOWER      = part("abyss_blade_lower",  net.minecraft.world.item.Rarity.EPIC);
    public static final DeferredItem<net.minecraft.world.item.Item> GUARD_LEFT       = part("abyss_guard_left",   net.minecraft.world.item.Rarity.EPIC);
    public static final DeferredItem<net.minecraft.world.item.Item> GUARD_RIGHT      = part("abyss_guard_right",  net.minecraft.world.item.Rarity.EPIC);
    public static final DeferredItem<net.minecraft.world.item.Item> HEART            = part("abyss_heart",        net.minecraft.world.item.Rarity.EPIC);
    public static final DeferredItem<net.minecraft.world.item.Item> GRIP             = part("abyss_grip",         net.minecraft.world.item.Rarity.EPIC);
    public static final DeferredItem<net.minecraft.world.item.Item> POMMEL           = part("abyss_pommel",       net.minecraft.world.item.Rarity.EPIC);

    /** Void Steel tier, repaired with Void Steel ingots. */
    public static final Tier TIER = new SimpleTier(
            BlockTags.INCORRECT_FOR_NETHERITE_TOOL, 20000, 12f, 0f, 25,
            () -> Ingredient.of(VOID_STEEL_INGOT.get()));

    /** Greatsword of the Abyss: interaction range +17 in the main hand. */
    public static final DeferredItem<AbyssGreatswordItem> GREATSWORD = item("abyss_greatsword",
            () -> new AbyssGreatswordItem(TIER, Ids.itemProps()
                    .rarity(net.minecraft.world.item.Rarity.EPIC).fireResistant()
                    .attributes(SwordItem.createAttributes(TIER, 69, 1.0f)
                            .withModifierAdded(Attributes.ENTITY_INTERACTION_RANGE,
                                    new AttributeModifier(Aoso.id("abyss_reach"), 17.0,
                                            AttributeModifier.Operation.ADD_VALUE),
                                    EquipmentSlotGroup.MAINHAND))));

    /** The Greatsword of the Abyss's reach, in blocks. */
    public static final double REACH = 20.0;

    /** The Abyss set's material. */
    public static final net.minecraft.core.Holder<ArmorMaterial> ABYSSAL =
            AosoArmorMaterials.MATERIALS.register("abyssal", () -> new ArmorMaterial(
                    Util.make(new EnumMap<>(ArmorItem.Type.class), m -> {
                        // Defense per armor type. The helmet, chestplate, leggings and boots
                        // registered below add up to 10 + 20 + 15 + 10 = 55.
                        m.put(ArmorItem.Type.BOOTS, 10);
                        m.put(ArmorItem.Type.LEGGINGS, 15);
                        m.put(ArmorItem.Type.CHESTPLATE, 20);
                        m.put(ArmorItem.Type.HELMET, 10);
                        // BODY gets 28, but this class registers no item of that type.
                        m.put(ArmorItem.Type.BODY, 28);
                    }), 25, SoundEvents.ARMOR_EQUIP_NETHERITE,
                    () -> Ingredient.of(VOID_STEEL_INGOT.get()),
                    List.of(new ArmorMaterial.Layer(Aoso.id("abyssal"))), 12.5f, 0.25f));

    /**
     * Every piece shares the ABYSSAL holder and sets durability 10000 directly on its properties,
     * so all four types get the same value.
     */
    private static DeferredItem<AbyssalArmorItem> armor(String name, ArmorItem.Type type) {
        return item(name, () -> new AbyssalArmorItem(ABYSSAL, type,
                Ids.itemProps().rarity(net.minecraft.world.item.Rarity.EPIC)
                        .fireResistant().durability(10000)));
    }

    /**
     * There is one piece for each ArmorItem.Type in the map above except BODY. Each is named with
     * the abyssal_ prefix and registered through item(), like the parts.
     */
    public static final DeferredItem<AbyssalArmorItem> HELMET     = armor("abyssal_helmet",     ArmorItem.Type.HELMET);
    public static final DeferredItem<AbyssalArmorItem> CHESTPLATE = armor("abyssal_chestplate", ArmorItem.Type.CHESTPLATE);
    public static final DeferredItem<AbyssalArmorItem> LEGGINGS   = armor("abyssal_leggings",   ArmorItem.Type.LEGGINGS);
    public static final DeferredItem<AbyssalArmorItem> BOOTS      = armor("abyssal_boots",      ArmorItem.Type.BOOTS);

    /** The shared Abyssal ArmorMaterial holder. */
    static net.minecraft.core.Holder<ArmorMaterial> material() { return ABYSSAL; }
}
