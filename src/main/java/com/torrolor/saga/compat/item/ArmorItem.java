package com.torrolor.saga.compat.item;

import java.util.Locale;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.equipment.Equippable;

/**
 * Armor piece of an {@link ArmorMaterial}: the equippable component (slot, equip sound and the
 * material's asset id), armor, toughness and knockback resistance for its slot, and the
 * material's enchantability and repair ingredient.
 */
public class ArmorItem extends Item {

    /** Armor slot types, each with its equipment slot and base durability. */
    public enum Type {
        HELMET(EquipmentSlot.HEAD, 11),
        CHESTPLATE(EquipmentSlot.CHEST, 16),
        LEGGINGS(EquipmentSlot.LEGS, 15),
        BOOTS(EquipmentSlot.FEET, 13),
        BODY(EquipmentSlot.BODY, 16);

        private final EquipmentSlot slot;
        private final int durability;

        Type(EquipmentSlot slot, int durability) {
            this.slot = slot;
            this.durability = durability;
        }

        /** Base durability times the multiplier: a helmet at 35 has 385 uses. */
        public int getDurability(int multiplier) { return durability * multiplier; }

        EquipmentSlot getSlot() { return slot; }

        String getName() { return name().toLowerCase(Locale.ROOT); }
    }

    private final Holder<ArmorMaterial> material;
    private final Type type;

    public ArmorItem(Holder<ArmorMaterial> material, Type type, Item.Properties properties) {
        super(armor(properties, material.value(), type));
        this.material = material;
        this.type = type;
    }

    private static Item.Properties armor(Item.Properties properties, ArmorMaterial material, Type type) {
        // One id per slot, so the pieces of a set add up instead of replacing each other.
        Identifier id = Identifier.withDefaultNamespace("armor." + type.getName());
        EquipmentSlotGroup group = EquipmentSlotGroup.bySlot(type.getSlot());
        ItemAttributeModifiers.Builder modifiers = ItemAttributeModifiers.builder()
                .add(Attributes.ARMOR, new AttributeModifier(id, material.getDefense(type),
                        AttributeModifier.Operation.ADD_VALUE), group)
                .add(Attributes.ARMOR_TOUGHNESS, new AttributeModifier(id, material.toughness(),
                        AttributeModifier.Operation.ADD_VALUE), group);
        if (material.knockbackResistance() > 0) {
            modifiers.add(Attributes.KNOCKBACK_RESISTANCE, new AttributeModifier(id,
                    material.knockbackResistance(), AttributeModifier.Operation.ADD_VALUE), group);
        }
        properties.enchantable(material.enchantmentValue())
                .attributes(modifiers.build())
                .component(DataComponents.EQUIPPABLE, Equippable.builder(type.getSlot())
                        .setEquipSound(material.equipSound())
                        .setAsset(material.assetId())
                        .build());
        return Tools.repair(properties, material.repairIngredient().get());
    }

    public Holder<ArmorMaterial> getMaterial() { return material; }

    public int getDefense() { return material.value().getDefense(type); }

    public float getToughness() { return material.value().toughness(); }
}
