/*
 * Builds two armor materials and registers them by name in one shared ArmorMaterials register,
 * each from a supplier so the material is constructed when the register asks for it rather than
 * while this class loads. Each material pairs a per-piece defense map with a number, an equip
 * sound, a repair ingredient, one texture layer and two float values. register(bus) must be called
 * to attach the register to the mod event bus.
 */
package com.torrolor.saga.registry;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.compat.item.ArmorItem;
import com.torrolor.saga.compat.item.ArmorMaterial;
import com.torrolor.saga.compat.item.ArmorMaterials;

import java.util.EnumMap;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Util;
import net.minecraft.world.item.crafting.Ingredient;
import net.neoforged.bus.api.IEventBus;

/**
 * Custom armor materials.
 * <ul>
 *   <li>{@link #KREKELS} — repaired with krekels sapphire.</li>
 *   <li>{@link #BLOOD} — repaired with blood ingots; every defense stat is a bit stronger.</li>
 * </ul>
 */
public final class AosoArmorMaterials {
    private AosoArmorMaterials() {}

    /**
     * Declared above KREKELS and BLOOD because static initialisers run top to bottom and both
     * fields call it.
     */
    public static final ArmorMaterials MATERIALS = new ArmorMaterials();

    public static final Holder<ArmorMaterial> KREKELS = MATERIALS.register("krekels", () -> new ArmorMaterial(
            Util.make(new EnumMap<>(ArmorItem.Type.class), map -> {
                map.put(ArmorItem.Type.BOOTS, 4);
                map.put(ArmorItem.Type.LEGGINGS, 7);
                map.put(ArmorItem.Type.CHESTPLATE, 9);
                map.put(ArmorItem.Type.HELMET, 4);
                map.put(ArmorItem.Type.BODY, 13);
            }),
            16,
            SoundEvents.ARMOR_EQUIP_DIAMOND,
            () -> Ingredient.of(AosoItems.KREKELS_SAPPHIRE.get()),
            List.of(new ArmorMaterial.Layer(Aoso.id("krekels"))),
            4.0F,
            0.1F));

    /**
     * Against KREKELS: leggings 8 vs 7, chestplate 10 vs 9, body 14 vs 13, then 18 vs 16, 5.0 vs
     * 4.0 and 0.15 vs 0.1, while boots and helmet both stay at 4.
     */
    public static final Holder<ArmorMaterial> BLOOD = MATERIALS.register("blood", () -> new ArmorMaterial(
            Util.make(new EnumMap<>(ArmorItem.Type.class), map -> {
                map.put(ArmorItem.Type.BOOTS, 4);
                map.put(ArmorItem.Type.LEGGINGS, 8);
                map.put(ArmorItem.Type.CHESTPLATE, 10);
                map.put(ArmorItem.Type.HELMET, 4);
                map.put(ArmorItem.Type.BODY, 14);
            }),
            18,
            SoundEvents.ARMOR_EQUIP_NETHERITE,
            () -> Ingredient.of(AosoItems.BLOOD_INGOT.get()),
            List.of(new ArmorMaterial.Layer(Aoso.id("blood"))),
            5.0F,
            0.15F));

    /** Attaches the material register to the mod event bus. */
    public static void register(IEventBus bus) {
        MATERIALS.register(bus);
    }
}
