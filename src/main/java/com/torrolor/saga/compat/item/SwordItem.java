package com.torrolor.saga.compat.item;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.Weapon;

/**
 * Sword: an Item carrying sword tool rules and a weapon component derived from a
 * {@link Tier}. The three-argument constructor replaces the weapon component with
 * one that disables blocking for the given number of seconds.
 */
public class SwordItem extends Item {
    private final Tier tier;

    public SwordItem(Tier tier, Item.Properties properties) {
        super(Tools.sword(properties, tier));
        this.tier = tier;
    }

    public SwordItem(Tier tier, Item.Properties properties, float disableBlockingSeconds) {
        // This replaces the Weapon(1) set by Tools.sword, keeping 1 damage per hit and adding the
        // blocking-disable time.
        super(Tools.sword(properties, tier)
                .component(DataComponents.WEAPON, new Weapon(1, disableBlockingSeconds)));
        this.tier = tier;
    }

    public Tier getTier() {
        return tier;
    }

    /**
     * The int damage widens to float, so the result matches the float overload with the same
     * numbers.
     */
    public static ItemAttributeModifiers createAttributes(Tier tier, int damageFromTier, float attackSpeed) {
        return Tools.attributes(tier, damageFromTier, attackSpeed);
    }

    public static ItemAttributeModifiers createAttributes(Tier tier, float attackDamage, float attackSpeed) {
        return Tools.attributes(tier, attackDamage, attackSpeed);
    }
}
