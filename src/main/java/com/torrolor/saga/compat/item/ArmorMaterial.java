package com.torrolor.saga.compat.item;

import com.google.common.base.Suppliers;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.equipment.EquipmentAsset;
import net.minecraft.world.item.equipment.EquipmentAssets;

/**
 * Armor material data: defense per armor type, enchantment value, equip sound,
 * repair ingredient, layers, toughness and knockback resistance, resolvable to an
 * EquipmentAsset key via {@link #assetId()}.
 */
public final class ArmorMaterial {

    private final Map<ArmorItem.Type, Integer> defense;
    private final int enchantmentValue;
    private final Holder<SoundEvent> equipSound;
    private final Supplier<Ingredient> repairIngredient;
    private final List<Layer> layers;
    private final float toughness;
    private final float knockbackResistance;

    public ArmorMaterial(Map<ArmorItem.Type, Integer> defense, int enchantmentValue,
            Holder<SoundEvent> equipSound, Supplier<Ingredient> repairIngredient,
            List<Layer> layers, float toughness, float knockbackResistance) {
        this.defense = defense;
        this.enchantmentValue = enchantmentValue;
        this.equipSound = equipSound;
        // The ingredient is resolved on the first get() and reused afterwards, including a null
        // result. A null supplier yields null instead of throwing.
        this.repairIngredient = Suppliers.memoize(() ->
                repairIngredient == null ? null : repairIngredient.get());
        this.layers = layers;
        this.toughness = toughness;
        this.knockbackResistance = knockbackResistance;
    }

    /** A single equipment layer; the asset name resolves to an EquipmentAsset key. */
    public record Layer(Identifier assetName) {
        // Accepts the three-argument form; only the asset name is kept.
        public Layer(Identifier assetName, String dye, boolean dyeable) {
            this(assetName);
        }
    }

    public Map<ArmorItem.Type, Integer> defense() { return defense; }

    /**
     * A type missing from the map counts as 0 defense, so callers never unbox a null.
     */
    public int getDefense(ArmorItem.Type slot) { return defense.getOrDefault(slot, 0); }

    public int enchantmentValue() { return enchantmentValue; }

    public Holder<SoundEvent> equipSound() { return equipSound; }

    public Supplier<Ingredient> repairIngredient() { return repairIngredient; }

    public List<Layer> layers() { return layers; }

    public float toughness() { return toughness; }

    public float knockbackResistance() { return knockbackResistance; }

    /** The {@link EquipmentAsset} key for the first layer. */
    public ResourceKey<EquipmentAsset>
            assetId() {
        // Only the first layer is used, and an empty layer list throws here.
        return ResourceKey.create(
                EquipmentAssets.ROOT_ID, layers.get(0).assetName());
    }
}
