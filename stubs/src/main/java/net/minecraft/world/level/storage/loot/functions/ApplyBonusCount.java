// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.level.storage.loot.functions;

import net.minecraft.core.Holder;
import net.minecraft.world.item.enchantment.Enchantment;

/** Adds to the count by the tool's level of the enchantment, in one of two ways. */
public record ApplyBonusCount(Holder<Enchantment> enchantment, Formula formula) implements LootItemFunction {
    /** Uniform: up to the level more. Ore drops: the count times a random factor that grows with the level. */
    public enum Formula { UNIFORM, ORE_DROPS }

    public static LootItemFunction.Builder addUniformBonusCount(Holder<Enchantment> enchantment) {
        return () -> new ApplyBonusCount(enchantment, Formula.UNIFORM);
    }

    public static LootItemFunction.Builder addOreBonusCount(Holder<Enchantment> enchantment) {
        return () -> new ApplyBonusCount(enchantment, Formula.ORE_DROPS);
    }
}
