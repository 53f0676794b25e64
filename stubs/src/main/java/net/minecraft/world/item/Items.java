// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.item;

import java.util.function.Function;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;

/** The host's own items the mod names, each registered under minecraft:<name>. */
public final class Items {
    public static final Item AIR = register("air");
    public static final Item AMETHYST_SHARD = register("amethyst_shard");
    public static final Item APPLE = register("apple");
    public static final Item ARROW = register("arrow");
    public static final Item BAKED_POTATO = register("baked_potato");
    public static final Item BEEF = register("beef");
    public static final Item BEETROOT = register("beetroot");
    public static final Item BELL = register(Blocks.BELL);
    public static final Item BLACKSTONE = register(Blocks.BLACKSTONE);
    public static final Item BLAZE_POWDER = register("blaze_powder");
    public static final Item BLAZE_ROD = register("blaze_rod");
    public static final Item BLUE_DYE = register("blue_dye");
    public static final Item BLUE_ICE = register(Blocks.BLUE_ICE);
    public static final Item BLUE_WOOL = register(Blocks.WOOL.blue());
    public static final Item BONE = register("bone");
    public static final Item BONE_BLOCK = register(Blocks.BONE_BLOCK);
    public static final Item BONE_MEAL = register("bone_meal", BoneMealItem::new);
    public static final Item BOOK = register("book");
    public static final Item BOW = register("bow", BowItem::new);
    public static final Item BOWL = register("bowl");
    public static final Item BREAD = register("bread");
    public static final Item BUCKET = register("bucket", properties -> new BucketItem(Fluids.EMPTY, properties));
    public static final Item CAKE = register(Blocks.CAKE);
    public static final Item CALCITE = register(Blocks.CALCITE);
    public static final Item CAMPFIRE = register(Blocks.CAMPFIRE);
    public static final Item CANDLE = register(Blocks.CANDLE);
    public static final Item CARROT = register("carrot");
    public static final Item CHAINMAIL_BOOTS = register("chainmail_boots");
    public static final Item CHAINMAIL_CHESTPLATE = register("chainmail_chestplate");
    public static final Item CHAINMAIL_HELMET = register("chainmail_helmet");
    public static final Item CHAINMAIL_LEGGINGS = register("chainmail_leggings");
    public static final Item CHICKEN = register("chicken");
    public static final Item CLOCK = register("clock");
    public static final Item COAL = register("coal");
    public static final Item COBBLESTONE = register(Blocks.COBBLESTONE);
    public static final Item COCOA_BEANS = register("cocoa_beans");
    public static final Item COD = register("cod");
    public static final Item COMPARATOR = register("comparator");
    public static final Item COMPASS = register("compass");
    public static final Item COOKED_BEEF = register("cooked_beef");
    public static final Item COOKED_CHICKEN = register("cooked_chicken");
    public static final Item COOKED_COD = register("cooked_cod");
    public static final Item COOKED_MUTTON = register("cooked_mutton");
    public static final Item COOKED_PORKCHOP = register("cooked_porkchop");
    public static final Item COOKED_SALMON = register("cooked_salmon");
    public static final Item COOKIE = register("cookie");
    public static final Item COPPER_INGOT = register("copper_ingot");
    public static final Item CRACKED_STONE_BRICKS = register(Blocks.CRACKED_STONE_BRICKS);
    public static final Item CRIMSON_FUNGUS = register("crimson_fungus");
    public static final Item CROSSBOW = register("crossbow");
    public static final Item CRYING_OBSIDIAN = register(Blocks.CRYING_OBSIDIAN);
    public static final Item DIAMOND = register("diamond");
    public static final Item DIAMOND_BLOCK = register(Blocks.DIAMOND_BLOCK);
    public static final Item DIAMOND_SWORD = register("diamond_sword");
    public static final Item DRAGON_BREATH = register("dragon_breath");
    public static final Item DRAGON_HEAD = register("dragon_head");
    public static final Item ECHO_SHARD = register("echo_shard");
    public static final Item EGG = register("egg");
    public static final Item ENCHANTED_BOOK = register("enchanted_book");
    public static final Item EMERALD = register("emerald");
    public static final Item ENCHANTED_GOLDEN_APPLE = register("enchanted_golden_apple");
    public static final Item ENDER_EYE = register("ender_eye");
    public static final Item ENDER_PEARL = register("ender_pearl");
    public static final Item END_CRYSTAL = register("end_crystal");
    public static final Item EXPERIENCE_BOTTLE = register("experience_bottle");
    public static final Item FEATHER = register("feather");
    public static final Item FILLED_MAP = register("filled_map");
    public static final Item FIREWORK_ROCKET = register("firework_rocket");
    public static final Item FIRE_CHARGE = register("fire_charge", FireChargeItem::new);
    public static final Item FLINT = register("flint");
    public static final Item FLINT_AND_STEEL = register("flint_and_steel", FlintAndSteelItem::new);
    public static final Item GHAST_TEAR = register("ghast_tear");
    public static final Item GLASS_BOTTLE = register("glass_bottle");
    public static final Item GLOWSTONE_DUST = register("glowstone_dust");
    public static final Item GLOW_BERRIES = register("glow_berries");
    public static final Item GLOW_INK_SAC = register("glow_ink_sac");
    public static final Item GOLDEN_APPLE = register("golden_apple");
    public static final Item GOLDEN_CARROT = register("golden_carrot");
    public static final Item GOLDEN_HELMET = register("golden_helmet");
    public static final Item GOLDEN_HORSE_ARMOR = register("golden_horse_armor");
    public static final Item GOLD_BLOCK = register(Blocks.GOLD_BLOCK);
    public static final Item GOLD_INGOT = register("gold_ingot");
    public static final Item GOLD_NUGGET = register("gold_nugget");
    public static final Item GUNPOWDER = register("gunpowder");
    public static final Item HAY_BLOCK = register(Blocks.HAY_BLOCK);
    public static final Item HEART_OF_THE_SEA = register("heart_of_the_sea");
    public static final Item HONEYCOMB = register("honeycomb");
    public static final Item HONEY_BOTTLE = register("honey_bottle");
    public static final Item INK_SAC = register("ink_sac");
    public static final Item IRON_AXE = register("iron_axe");
    public static final Item IRON_BARS = register(Blocks.IRON_BARS);
    public static final Item IRON_BLOCK = register(Blocks.IRON_BLOCK);
    public static final Item IRON_BOOTS = register("iron_boots");
    public static final Item IRON_CHAIN = register(Blocks.IRON_CHAIN);
    public static final Item IRON_CHESTPLATE = register("iron_chestplate");
    public static final Item IRON_DOOR = register(Blocks.IRON_DOOR);
    public static final Item IRON_HELMET = register("iron_helmet");
    public static final Item IRON_HOE = register("iron_hoe");
    public static final Item IRON_HORSE_ARMOR = register("iron_horse_armor");
    public static final Item IRON_INGOT = register("iron_ingot");
    public static final Item IRON_LEGGINGS = register("iron_leggings");
    public static final Item IRON_NUGGET = register("iron_nugget");
    public static final Item IRON_PICKAXE = register("iron_pickaxe");
    public static final Item IRON_SHOVEL = register("iron_shovel");
    public static final Item IRON_SWORD = register("iron_sword");
    public static final Item LANTERN = register(Blocks.LANTERN);
    public static final Item LAPIS_BLOCK = register(Blocks.LAPIS_BLOCK);
    public static final Item LAPIS_LAZULI = register("lapis_lazuli");
    public static final Item LEAD = register("lead");
    public static final Item LEATHER = register("leather");
    public static final Item LEATHER_BOOTS = register("leather_boots");
    public static final Item LEATHER_CHESTPLATE = register("leather_chestplate");
    public static final Item LEATHER_HELMET = register("leather_helmet");
    public static final Item LEATHER_HORSE_ARMOR = register("leather_horse_armor");
    public static final Item LEATHER_LEGGINGS = register("leather_leggings");
    public static final Item MACE = register("mace");
    public static final Item MAGMA_BLOCK = register(Blocks.MAGMA_BLOCK);
    public static final Item MAGMA_CREAM = register("magma_cream");
    public static final Item MAP = register("map");
    public static final Item MELON_SLICE = register("melon_slice");
    public static final Item MUSHROOM_STEW = register("mushroom_stew");
    public static final Item MUTTON = register("mutton");
    public static final Item NAME_TAG = register("name_tag");
    public static final Item NETHERITE_AXE = register("netherite_axe");
    public static final Item NETHERITE_BLOCK = register("netherite_block");
    public static final Item NETHERITE_HELMET = register("netherite_helmet");
    public static final Item NETHERITE_INGOT = register("netherite_ingot");
    public static final Item NETHERITE_SCRAP = register("netherite_scrap");
    public static final Item NETHERITE_SWORD = register("netherite_sword");
    public static final Item NETHER_STAR = register("nether_star");
    public static final Item NETHER_WART = register("nether_wart");
    public static final Item NOTE_BLOCK = register("note_block");
    public static final Item PAINTING = register("painting");
    public static final Item PAPER = register("paper");
    public static final Item PHANTOM_MEMBRANE = register("phantom_membrane");
    public static final Item POLISHED_DEEPSLATE = register(Blocks.POLISHED_DEEPSLATE);
    public static final Item POPPY = register("poppy");
    public static final Item PORKCHOP = register("porkchop");
    public static final Item POTATO = register("potato");
    public static final Item POTION = register("potion");
    public static final Item PUMPKIN = register(Blocks.PUMPKIN);
    public static final Item PUMPKIN_PIE = register("pumpkin_pie");
    public static final Item QUARTZ = register("quartz");
    public static final Item RABBIT = register("rabbit");
    public static final Item RABBIT_HIDE = register("rabbit_hide");
    public static final Item RABBIT_STEW = register("rabbit_stew");
    public static final Item RAW_GOLD = register("raw_gold");
    public static final Item REDSTONE_BLOCK = register("redstone_block");
    public static final Item RED_BED = register(Blocks.RED_BED);
    public static final Item RED_CARPET = register(Blocks.CARPET.red());
    public static final Item RED_WOOL = register(Blocks.WOOL.red());
    public static final Item ROTTEN_FLESH = register("rotten_flesh");
    public static final Item SADDLE = register("saddle");
    public static final Item SALMON = register("salmon");
    public static final Item SHEARS = register("shears");
    public static final Item SHIELD = register("shield", properties -> new Item(properties) {
        @Override
        public ItemUseAnimation getUseAnimation(ItemStack stack) {
            return ItemUseAnimation.BLOCK;
        }
    });
    public static final Item SKELETON_SKULL = register(Blocks.SKELETON_SKULL);
    public static final Item SLIME_BALL = register("slime_ball");
    public static final Item SNOWBALL = register("snowball");
    public static final Item SOUL_CAMPFIRE = register(Blocks.SOUL_CAMPFIRE);
    public static final Item SOUL_LANTERN = register(Blocks.SOUL_LANTERN);
    public static final Item SOUL_TORCH = register("soul_torch");
    public static final Item SPECTRAL_ARROW = register("spectral_arrow");
    public static final Item SPLASH_POTION = register("splash_potion");
    public static final Item SPYGLASS = register("spyglass");
    public static final Item STICK = register("stick");
    public static final Item STONE = register(Blocks.STONE);
    public static final Item STONE_AXE = register("stone_axe");
    public static final Item STONE_SWORD = register("stone_sword");
    public static final Item STRING = register("string");
    public static final Item SUGAR = register("sugar");
    public static final Item SWEET_BERRIES = register("sweet_berries");
    public static final Item TARGET = register(Blocks.TARGET);
    public static final Item TERRACOTTA = register(Blocks.TERRACOTTA);
    public static final Item TORCH = register(Blocks.TORCH);
    public static final Item TOTEM_OF_UNDYING = register("totem_of_undying");
    public static final Item TRIDENT = register("trident");
    public static final Item WHEAT = register("wheat");
    public static final Item WHEAT_SEEDS = register("wheat_seeds");
    public static final Item WHITE_BANNER = register("white_banner");
    public static final Item WHITE_DYE = register("white_dye");
    public static final Item WHITE_WOOL = register(Blocks.WOOL.white());
    public static final Item WITHER_SKELETON_SKULL = register(Blocks.WITHER_SKELETON_SKULL);
    public static final Item WRITABLE_BOOK = register("writable_book");
    public static final Item WRITTEN_BOOK = register("written_book");

    private Items() {
    }

    private static Item register(String name) {
        return register(name, Item::new);
    }

    private static Item register(Block block) {
        return register(BuiltInRegistries.BLOCK.getKey(block).getPath(), properties -> new BlockItem(block, properties));
    }

    private static Item register(String name, Function<Item.Properties, Item> factory) {
        Identifier id = Identifier.withDefaultNamespace(name);
        return Registry.register(BuiltInRegistries.ITEM, id, factory.apply(new Item.Properties().setId(ResourceKey.create(Registries.ITEM, id))));
    }
}
