/*
 * Posts an ItemAttributeModifierEvent for a fresh stack of each item and reads back the resulting
 * modifier list. A sword gets one main-hand modifier adding 25% to total attack damage, while an
 * axe and a legendary hammer get nothing from the handler.
 */
package com.torrolor.saga.item;

import static org.junit.jupiter.api.Assertions.*;

import com.torrolor.saga.registry.AosoItems;

import host.Launcher;

import java.util.List;

import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.ItemAttributeModifierEvent;

import org.junit.jupiter.api.Test;

class SwordBoostTest {

    private static List<ItemAttributeModifierEvent.Entry> added(Item item) {
        return NeoForge.EVENT_BUS.post(new ItemAttributeModifierEvent(new ItemStack(item))).getModifiers();
    }

    @Test
    void swordsHitAQuarterHarderInTheMainHandUnlessLegendary() throws Exception {
        // Called only so that the game, the mod and its event handlers are loaded before posting.
        Launcher.running();
        var boost = added(AosoItems.KREKELS_SWORD.get());
        assertEquals(1, boost.size());
        assertTrue(boost.get(0).attribute().is(Attributes.ATTACK_DAMAGE));
        assertEquals(0.25, boost.get(0).modifier().amount());
        // ADD_MULTIPLIED_TOTAL scales the final value, so 8 attack damage becomes 8 × 1.25 = 10.
        assertEquals(AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, boost.get(0).modifier().operation());
        assertEquals(EquipmentSlotGroup.MAINHAND, boost.get(0).slot());
        assertTrue(added(AosoItems.KREKELS_AXE.get()).isEmpty(), "not a sword");

        assertTrue(added(AosoItems.FALKRETH_HAMMER.get()).isEmpty(), "legendary in the mod's data");
    }
}
