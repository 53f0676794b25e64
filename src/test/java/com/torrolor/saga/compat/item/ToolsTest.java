/*
 * Checks the tiered tool items. The Krekels pickaxe's Tool component lists a drop-denying rule for
 * the incorrect-for-diamond tag before its pickaxe-mineable rule at speed 8.5. It has 1800
 * durability and is repairable with the Krekels sapphire, and its attack modifiers add the tier's
 * bonus to the pickaxe's own. A second test shows that a SimpleTier reads its repair supplier
 * once, when an item is built from it, and not before. A null repair item leaves no REPAIRABLE
 * component.
 */
package com.torrolor.saga.compat.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrolor.saga.registry.AosoItems;

import host.Launcher;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.HolderSet;
import net.minecraft.core.component.DataComponents;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.component.Tool;
import net.minecraft.world.item.component.Weapon;
import net.minecraft.world.item.enchantment.Repairable;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ToolsTest {

    @BeforeAll
    static void start() throws Exception {
        Launcher.running();
    }

    /**
     * Sums every modifier entry for the attribute, so a base value and a tier bonus show up as one
     * number.
     */
    private static double modifier(Item item, Object attribute) {
        return item.getDefaultAttributeModifiers().modifiers().stream().filter(e -> e.attribute().equals(attribute))
                .mapToDouble(e -> e.modifier().amount()).sum();
    }

    @Test
    void aTiersPickaxeDeniesItsIncorrectBlocksFirstMinesItsOwnAndIsRepairedWithItsItem() {
        Item pick = AosoItems.KREKELS_PICKAXE.get();
        Tool tool = (Tool) pick.components().get(DataComponents.TOOL);
        // The Tool component checks its rules in order, so the denying rule must come first or
        // diamond-tier blocks would count as mined correctly.
        assertEquals(BlockTags.INCORRECT_FOR_DIAMOND_TOOL, ((HolderSet.Named<?>) tool.rules().get(0).blocks()).key());
        assertEquals(Optional.of(false), tool.rules().get(0).correctForDrops());
        assertEquals(BlockTags.MINEABLE_WITH_PICKAXE, ((HolderSet.Named<?>) tool.rules().get(1).blocks()).key());
        assertEquals(Optional.of(8.5f), tool.rules().get(1).speed());
        assertEquals(1800, pick.getMaxDamage());
        Repairable repair = (Repairable) pick.components().get(DataComponents.REPAIRABLE);
        assertTrue(repair.items().contains(AosoItems.KREKELS_SAPPHIRE.get().builtInRegistryHolder()));
        // The tier's bonus of 3.5 adds to the pickaxe's own 1.
        assertEquals(4.5, modifier(pick, Attributes.ATTACK_DAMAGE), 1e-6);
        // Only the entries for ATTACK_SPEED add up to -2.8.
        assertEquals(-2.8, modifier(pick, Attributes.ATTACK_SPEED), 1e-6);
    }

    @Test
    void aTiersRepairItemIsReadOnlyWhenAnItemIsMadeAndMayBeNone() {
        AtomicInteger reads = new AtomicInteger();
        // The supplier counts its calls and returns no repair item.
        Tier tier = new SimpleTier(BlockTags.INCORRECT_FOR_DIAMOND_TOOL, 59, 2f, 0f, 15, () -> { reads.incrementAndGet(); return null; });
        // Building the tier alone does not read the supplier.
        assertEquals(0, reads.get());
        SwordItem sword = new SwordItem(tier, new Item.Properties(), 5f);
        // Building the sword reads it exactly once.
        assertEquals(1, reads.get());
        assertFalse(sword.components().containsKey(DataComponents.REPAIRABLE));
        // The 5f given to the sword becomes the Weapon component's second value, with 1 as the
        // first.
        assertEquals(new Weapon(1, 5f), sword.components().get(DataComponents.WEAPON));
        // The tier hands the supplier's null straight back.
        assertNull(tier.getRepairIngredient());
    }
}
