// Stand-in of the host's API for this project: not the real host.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;

/**
 * Holds only a subset of the game's item tag keys; any other item tag is not declared here, so
 * code using it fails to compile against this stub.
 */
public final class ItemTags {
    public static final TagKey<Item> AXES = create("axes");
    public static final TagKey<Item> BEACON_PAYMENT_ITEMS = create("beacon_payment_items");
    public static final TagKey<Item> BOW_ENCHANTABLE = create("bow_enchantable");
    public static final TagKey<Item> CHEST_ARMOR = create("chest_armor");
    public static final TagKey<Item> COALS = create("coals");
    public static final TagKey<Item> DURABILITY_ENCHANTABLE = create("durability_enchantable");
    public static final TagKey<Item> FENCE_GATES = create("fence_gates");
    public static final TagKey<Item> FOOT_ARMOR = create("foot_armor");
    public static final TagKey<Item> HEAD_ARMOR = create("head_armor");
    public static final TagKey<Item> HOES = create("hoes");
    public static final TagKey<Item> LEAVES = create("leaves");
    public static final TagKey<Item> LEG_ARMOR = create("leg_armor");
    public static final TagKey<Item> LOGS = create("logs");
    public static final TagKey<Item> LOGS_THAT_BURN = create("logs_that_burn");
    public static final TagKey<Item> MEAT = create("meat");
    public static final TagKey<Item> PICKAXES = create("pickaxes");
    public static final TagKey<Item> PLANKS = create("planks");
    public static final TagKey<Item> SHOVELS = create("shovels");
    public static final TagKey<Item> SLABS = create("slabs");
    public static final TagKey<Item> SMALL_FLOWERS = create("small_flowers");
    public static final TagKey<Item> STAIRS = create("stairs");
    public static final TagKey<Item> SWORDS = create("swords");
    public static final TagKey<Item> TRIMMABLE_ARMOR = create("trimmable_armor");
    public static final TagKey<Item> VANISHING_ENCHANTABLE = create("vanishing_enchantable");
    public static final TagKey<Item> WALLS = create("walls");
    public static final TagKey<Item> WOODEN_FENCES = create("wooden_fences");
    public static final TagKey<Item> WOODEN_SLABS = create("wooden_slabs");
    public static final TagKey<Item> WOODEN_STAIRS = create("wooden_stairs");

    private ItemTags() {
    }

    private static TagKey<Item> create(String name) {
        return TagKey.create(Registries.ITEM, Identifier.withDefaultNamespace(name));
    }
}
