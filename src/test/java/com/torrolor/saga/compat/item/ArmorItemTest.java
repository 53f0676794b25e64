/*
 * Builds an ArmorMaterial wrapped in Holder.direct, with defense 10, 20, 15 and 10 for helmet,
 * chestplate, leggings and boots and a repair supplier returning null. It makes ArmorItem pieces
 * from it. The first test checks that each piece puts its modifiers only on its own slot group,
 * with a distinct armor modifier id per piece. The armor sums to 55 and the knockback resistance
 * to 1.0. The second test checks a chestplate's Equippable slot and asset id, and that a knockback
 * value of 0 adds no resistance modifier.
 */
package com.torrolor.saga.compat.item;

import static org.junit.jupiter.api.Assertions.*;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.equipment.Equippable;

import org.junit.jupiter.api.Test;

class ArmorItemTest {

    /**
     * Only the knockback value varies between the two tests.
     */
    private static Holder<ArmorMaterial> material(float knockback) {
        Map<ArmorItem.Type, Integer> defense = new EnumMap<>(ArmorItem.Type.class);
        defense.put(ArmorItem.Type.HELMET, 10);
        defense.put(ArmorItem.Type.CHESTPLATE, 20);
        defense.put(ArmorItem.Type.LEGGINGS, 15);
        defense.put(ArmorItem.Type.BOOTS, 10);
        return Holder.direct(new ArmorMaterial(defense, 25, SoundEvents.ARMOR_EQUIP_NETHERITE, () -> null,
                List.of(new ArmorMaterial.Layer(Identifier.fromNamespaceAndPath("aoso", "abyssal"))), 12.5f, knockback));
    }

    @Test
    void eachPieceArmoursItsOwnSlotSoASetAddsUp() {
        // 0.25 per piece over four pieces gives the 1.0 checked below.
        Holder<ArmorMaterial> abyssal = material(0.25f);
        double armor = 0, knockback = 0;
        Set<Object> ids = new HashSet<>();
        for (ArmorItem.Type type : new ArmorItem.Type[] {ArmorItem.Type.HELMET, ArmorItem.Type.CHESTPLATE,
                ArmorItem.Type.LEGGINGS, ArmorItem.Type.BOOTS}) {
            ArmorItem piece = new ArmorItem(abyssal, type, new net.minecraft.world.item.Item.Properties());
            for (ItemAttributeModifiers.Entry e : piece.getDefaultAttributeModifiers().modifiers()) {
                // A modifier tied to any other slot group would apply even when this piece is not
                // worn there.
                assertEquals(EquipmentSlotGroup.bySlot(type.getSlot()), e.slot());
                if (e.attribute().is(Attributes.ARMOR)) {
                    armor += e.modifier().amount();
                    // Pieces sharing an id would replace each other when worn together.
                    assertTrue(ids.add(e.modifier().id()));
                }
                if (e.attribute().is(Attributes.KNOCKBACK_RESISTANCE)) knockback += e.modifier().amount();
            }
        }
        // 10 + 20 + 15 + 10 = 55.
        assertEquals(55, armor);
        // A full set reaches full knockback resistance, which ArmorWard reads as unmovable.
        assertEquals(1.0, knockback, 1e-6);
    }

    @Test
    void theEquippableNamesTheMaterialsAssetAndNoResistanceIsGivenAtZero() {
        ArmorItem chest = new ArmorItem(material(0f), ArmorItem.Type.CHESTPLATE,
                new net.minecraft.world.item.Item.Properties());
        // The Equippable component is read from the item's components, where ArmorItem sets it.
        Equippable eq = (Equippable) chest.components().get(DataComponents.EQUIPPABLE);
        assertEquals(EquipmentSlot.CHEST, eq.slot());
        // The client's ArmorDetails maps this id to the "abyssal" style.
        assertEquals("aoso:abyssal", eq.assetId().orElseThrow().identifier().toString());
        // At zero no knockback entry exists at all, not even one of amount 0.
        assertTrue(chest.getDefaultAttributeModifiers().modifiers().stream()
                .noneMatch(e -> e.attribute().is(Attributes.KNOCKBACK_RESISTANCE)));
    }
}
