/*
 * Declares every item of the mod on one deferred item register and, as each one is declared,
 * records its holder in one of three ordered lists for the Planet, Korz and Arsenal creative tabs.
 * Each public field calls item, or one of the lore and relic shortcuts that wrap it, while the
 * class is statically initialised. The textual order of the fields therefore fixes both the order
 * entries are added to ITEMS and each item's place in its tab list. Item constructors run later,
 * inside the factory lambdas, when the register performs its registration. Factories that call
 * get() on other holders (fluid, blocks, sapphire) need those holders bound by the time they run.
 */
package com.torrolor.saga.registry;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.compat.Ids;
import com.torrolor.saga.compat.item.ArmorItem;
import com.torrolor.saga.compat.item.DeferredSpawnEggItem;
import com.torrolor.saga.compat.item.DiggerItem;
import com.torrolor.saga.compat.item.SwordItem;
import com.torrolor.saga.guide.GuideItem;
import com.torrolor.saga.item.LoreItem;
import com.torrolor.saga.item.NorthernCoffeeItem;
import com.torrolor.saga.item.RoyalSigilItem;
import com.torrolor.saga.item.armor.BloodArmorItem;
import com.torrolor.saga.item.armor.KrekelsArmorItem;
import com.torrolor.saga.item.relic.RelicItem;
import com.torrolor.saga.item.relic.RelicPowers;
import com.torrolor.saga.item.weapon.AigorthalChainItem;
import com.torrolor.saga.item.weapon.BloodSwordItem;
import com.torrolor.saga.item.weapon.EnergyBowItem;
import com.torrolor.saga.item.weapon.EnergyDaggerItem;
import com.torrolor.saga.item.weapon.EnergyGreatswordItem;
import com.torrolor.saga.item.weapon.EyeOfThalaghorItem;
import com.torrolor.saga.item.weapon.FalkrethHammerItem;
import com.torrolor.saga.item.weapon.PriestStaffItem;
import com.torrolor.saga.quest.QuestBookItem;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.ItemLike;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Item catalogue. Registration order is also the creative-tab order.
 */
public final class AosoItems {

    /**
     * The class holds only static registry state and holders, so it is never instantiated.
     */
    private AosoItems() {}

    /**
     * Java runs static initialisers in textual order, so ITEMS and the three tab lists below must
     * stay declared above every item field. If one were moved below, the first item call would see
     * a null register or list and class loading would fail with a NullPointerException.
     */
    public static final DeferredRegister.Items ITEMS = Ids.items("aoso");

    /** Planet-tab order. */
    public static final List<Supplier<? extends ItemLike>> PLANET_TAB = new ArrayList<>();
    /** Korz-tab order. */
    public static final List<Supplier<? extends ItemLike>> KORZ_TAB = new ArrayList<>();
    /** Arsenal-tab order. */
    public static final List<Supplier<? extends ItemLike>> ARSENAL_TAB = new ArrayList<>();

    /**
     * Central registration step: adds the factory to ITEMS under the given name and appends the
     * returned holder to the chosen tab list. The holder it returns becomes the public field.
     * Because every field goes through here in declaration order, the list order matches field
     * order; for example PLANET_TAB ends up as sapphire, guide, quest book, coffee, then the Arash
     * egg declared much later. A name used twice is rejected by the register with an exception,
     * which aborts class loading.
     */
    private static <I extends Item> DeferredItem<I> item(String name, Supplier<I> factory,
                                                         List<Supplier<? extends ItemLike>> tab) {
        // The factory is not called here; the register stores it and invokes it only when
        // registration actually fires, so nothing inside the lambdas may assume the item exists
        // yet.
        DeferredItem<I> holder = ITEMS.register(name, factory);
        // The holder, not an Item, is stored, since the Item does not exist yet. Code reading the
        // tab lists must call get() only after registration has completed, or the unbound holder
        // throws.
        tab.add(holder);
        return holder;
    }

    /**
     * Builds a LoreItem with only a rarity and the cosmetic flag, and otherwise default
     * properties. Every call in this class passes false for the flag.
     */
    private static DeferredItem<LoreItem> lore(String name, Rarity rarity, boolean cosmetic,
                                               List<Supplier<? extends ItemLike>> tab) {
        // The rarity is set on a fresh property builder inside the lambda, so each item gets its
        // own properties object when its factory runs.
        return item(name, () -> new LoreItem(Ids.itemProps().rarity(rarity), cosmetic), tab);
    }

    /** Fire-resistant rare relic; the duration is given in seconds and passed on in ticks. */
    private static DeferredItem<RelicItem> relic(String name, int duration, RelicItem.Power power) {
        // Seconds become ticks at 20 ticks per second, so ARMORED_SEAL's 90 becomes 1800 and
        // RING_OF_THE_ROTTEN's 8 becomes 160. Rare rarity and fire resistance are fixed for every
        // relic, and all relics land in ARSENAL_TAB after the Eye of Thalaghor because they are
        // declared last.
        return item(name, () -> new RelicItem(Ids.itemProps().rarity(Rarity.RARE)
                .fireResistant(), duration * 20, power), ARSENAL_TAB);
    }

    // ===== Planet tab =====
    public static final DeferredItem<Item> KREKELS_SAPPHIRE = item("krekels_sapphire",
            () -> new Item(Ids.itemProps().rarity(Rarity.UNCOMMON)), PLANET_TAB);
    /**
     * Limited to a stack of one; opening and using the guide is handled by GuideItem.
     */
    public static final DeferredItem<GuideItem> AOSO_GUIDE = item("aoso_guide",
            () -> new GuideItem(Ids.itemProps().stacksTo(1).rarity(Rarity.UNCOMMON)), PLANET_TAB);
    /**
     * Single-stack and rarer than the guide; its behaviour lives in QuestBookItem.
     */
    public static final DeferredItem<QuestBookItem> QUEST_BOOK = item("quest_book",
            () -> new QuestBookItem(Ids.itemProps().stacksTo(1).rarity(Rarity.RARE)), PLANET_TAB);

    /** Drink giving 90 s of Speed I and Haste I; leaves a glass bottle behind. */
    public static final DeferredItem<NorthernCoffeeItem> NORTHERN_COFFEE = item("northern_coffee",
            () -> new NorthernCoffeeItem(Ids.itemProps().stacksTo(16).food(
                    new net.minecraft.world.food.FoodProperties.Builder()
                            .nutrition(2).saturationModifier(0.3f).alwaysEdible().build(),
                    net.minecraft.world.item.component.Consumables.defaultDrink()
                            .onConsume(new net.minecraft.world.item.consume_effects
                                    .ApplyStatusEffectsConsumeEffect(
                                    new net.minecraft.world.effect.MobEffectInstance(
                                            net.minecraft.world.effect.MobEffects.SPEED,
                                            90 * 20, 0), 1.0f))
                            .onConsume(new net.minecraft.world.item.consume_effects
                                    .ApplyStatusEffectsConsumeEffect(
                                    new net.minecraft.world.effect.MobEffectInstance(
                                            net.minecraft.world.effect.MobEffects.HASTE,
                                            90 * 20, 0), 1.0f))
                            .build())
                    .usingConvertsTo(net.minecraft.world.item.Items.GLASS_BOTTLE)),
            PLANET_TAB);

    // ===== Korz tab =====
    public static final DeferredItem<LoreItem> ANALOG_SPLINTER = lore("analog_splinter",
            Rarity.RARE, false, KORZ_TAB);
    /**
     * Same LoreItem shape as the splinter above but uncommon; these essences and the fragment keep
     * this order in the Korz tab.
     */
    public static final DeferredItem<LoreItem> WHISPER_ESSENCE = lore("whisper_essence",
            Rarity.UNCOMMON, false, KORZ_TAB);
    public static final DeferredItem<LoreItem> BLOOD_ESSENCE = lore("blood_essence",
            Rarity.UNCOMMON, false, KORZ_TAB);
    public static final DeferredItem<LoreItem> RIDDLE_FRAGMENT = lore("riddle_fragment",
            Rarity.UNCOMMON, false, KORZ_TAB);

    public static final DeferredItem<Item> RAW_BLOOD_WOLF_MEAT = item("raw_blood_wolf_meat",
            () -> new Item(Ids.itemProps().food(
                    new net.minecraft.world.food.FoodProperties.Builder()
                            .nutrition(3).saturationModifier(0.3f).build(),
                    net.minecraft.world.item.component.Consumables.defaultFood()
                            .onConsume(new net.minecraft.world.item.consume_effects
                                    .ApplyStatusEffectsConsumeEffect(
                                    new net.minecraft.world.effect.MobEffectInstance(
                                            net.minecraft.world.effect.MobEffects.HUNGER,
                                            600, 0), 0.4f))
                            .build())),
            KORZ_TAB);
    /**
     * Cooking removes the Hunger chance and raises nutrition from 3 to 8 and the saturation
     * modifier from 0.3 to 0.8; defaultFood() is built with no consume effects.
     */
    public static final DeferredItem<Item> COOKED_BLOOD_WOLF_MEAT = item("cooked_blood_wolf_meat",
            () -> new Item(Ids.itemProps().food(
                    new net.minecraft.world.food.FoodProperties.Builder()
                            .nutrition(8).saturationModifier(0.8f).build(),
                    net.minecraft.world.item.component.Consumables.defaultFood().build())),
            KORZ_TAB);
    public static final DeferredItem<Item> RAW_RAVEN = item("raw_raven",
            () -> new Item(Ids.itemProps().food(
                    new net.minecraft.world.food.FoodProperties.Builder()
                            .nutrition(2).saturationModifier(0.25f).build(),
                    net.minecraft.world.item.component.Consumables.defaultFood()
                            .onConsume(new net.minecraft.world.item.consume_effects
                                    .ApplyStatusEffectsConsumeEffect(
                                    new net.minecraft.world.effect.MobEffectInstance(
                                            net.minecraft.world.effect.MobEffects.HUNGER,
                                            500, 0), 0.3f))
                            .build())),
            KORZ_TAB);
    /**
     * Cooked raven sits between the two raw foods and cooked wolf: nutrition 5, saturation
     * modifier 0.6, no effect.
     */
    public static final DeferredItem<Item> COOKED_RAVEN = item("cooked_raven",
            () -> new Item(Ids.itemProps().food(
                    new net.minecraft.world.food.FoodProperties.Builder()
                            .nutrition(5).saturationModifier(0.6f).build(),
                    net.minecraft.world.item.component.Consumables.defaultFood().build())),
            KORZ_TAB);

    // Spawn eggs.
    public static final DeferredItem<DeferredSpawnEggItem> RAVEN_SPAWN_EGG = item("raven_spawn_egg",
            () -> new DeferredSpawnEggItem(
                    AosoEntities.RAVEN, 0x0B0B10, 0x2E3352, Ids.itemProps()),
            KORZ_TAB);
    /**
     * Each spawn egg takes its entity holder from AosoEntities plus two colour ints and default
     * properties. The holder is passed rather than resolved, so the entity type is read only when
     * the egg needs it.
     */
    public static final DeferredItem<DeferredSpawnEggItem> CAMP_DWELLER_SPAWN_EGG = item("camp_dweller_spawn_egg",
            () -> new DeferredSpawnEggItem(
                    AosoEntities.CAMP_DWELLER, 0x5A3820, 0x7A060C, Ids.itemProps()),
            KORZ_TAB);
    public static final DeferredItem<DeferredSpawnEggItem> CAMP_VICTIM_SPAWN_EGG = item("camp_victim_spawn_egg",
            () -> new DeferredSpawnEggItem(
                    AosoEntities.CAMP_VICTIM, 0x8E8280, 0x3A3436, Ids.itemProps()),
            KORZ_TAB);
    public static final DeferredItem<DeferredSpawnEggItem> BLOOD_WOLF_SPAWN_EGG = item("blood_wolf_spawn_egg",
            () -> new DeferredSpawnEggItem(
                    AosoEntities.BLOOD_WOLF, 0x2B0A0C, 0xD08A1E, Ids.itemProps()),
            KORZ_TAB);
    public static final DeferredItem<DeferredSpawnEggItem> RUIN_WHISPERER_SPAWN_EGG = item("ruin_whisperer_spawn_egg",
            () -> new DeferredSpawnEggItem(
                    AosoEntities.RUIN_WHISPERER, 0x0E0C0D, 0xD0200F, Ids.itemProps()),
            KORZ_TAB);
    public static final DeferredItem<DeferredSpawnEggItem> ECHO_WHISPERER_SPAWN_EGG = item("echo_whisperer_spawn_egg",
            () -> new DeferredSpawnEggItem(
                    AosoEntities.ECHO_WHISPERER, 0x1A2618, 0xC9C3A6, Ids.itemProps()),
            KORZ_TAB);
    public static final DeferredItem<DeferredSpawnEggItem> SILENT_WHISPERER_SPAWN_EGG = item("silent_whisperer_spawn_egg",
            () -> new DeferredSpawnEggItem(
                    AosoEntities.SILENT_WHISPERER, 0x0C0C0E, 0xD8DADE, Ids.itemProps()),
            KORZ_TAB);
    public static final DeferredItem<DeferredSpawnEggItem> THALAGHOR_SPAWN_EGG = item("thalaghor_spawn_egg",
            () -> new DeferredSpawnEggItem(
                    AosoEntities.THALAGHOR, 0x2D0608, 0xD42A25, Ids.itemProps()),
            KORZ_TAB);
    public static final DeferredItem<DeferredSpawnEggItem> MOUNTAIN_ENTITY_SPAWN_EGG = item("mountain_entity_spawn_egg",
            () -> new DeferredSpawnEggItem(
                    AosoEntities.MOUNTAIN_ENTITY, 0x161314, 0x8B1A1E, Ids.itemProps()),
            KORZ_TAB);
    public static final DeferredItem<DeferredSpawnEggItem> FALKRETH_SPAWN_EGG = item("falkreth_spawn_egg",
            () -> new DeferredSpawnEggItem(
                    AosoEntities.FALKRETH, 0x1E1411, 0xFF5A1A, Ids.itemProps()),
            KORZ_TAB);
    public static final DeferredItem<DeferredSpawnEggItem> PRIEST_SPAWN_EGG = item("priest_spawn_egg",
            () -> new DeferredSpawnEggItem(
                    AosoEntities.PRIEST, 0x17100E, 0xE5DBCB, Ids.itemProps()),
            KORZ_TAB);
    public static final DeferredItem<DeferredSpawnEggItem> CHAINED_SMILE_SPAWN_EGG = item("chained_smile_spawn_egg",
            () -> new DeferredSpawnEggItem(
                    AosoEntities.CHAINED_SMILE, 0x2E3134, 0xECE4D2, Ids.itemProps()),
            KORZ_TAB);
    public static final DeferredItem<DeferredSpawnEggItem> ROTTEN_SPAWN_EGG = item("rotten_spawn_egg",
            () -> new DeferredSpawnEggItem(
                    AosoEntities.ROTTEN, 0x1C1412, 0xC8CCB0, Ids.itemProps()),
            KORZ_TAB);
    public static final DeferredItem<DeferredSpawnEggItem> AIGORTHAL_SPAWN_EGG = item("aigorthal_spawn_egg",
            () -> new DeferredSpawnEggItem(
                    AosoEntities.AIGORTHAL, 0x120B0C, 0xB3121C, Ids.itemProps()),
            KORZ_TAB);
    public static final DeferredItem<DeferredSpawnEggItem> BLOOD_MUTANT_SPAWN_EGG = item("blood_mutant_spawn_egg",
            () -> new DeferredSpawnEggItem(
                    AosoEntities.BLOOD_MUTANT, 0x4E402F, 0x8A191D, Ids.itemProps()),
            KORZ_TAB);
    /**
     * The only spawn egg with epic rarity and the only one placed in PLANET_TAB. Being declared
     * after the coffee, it becomes the last entry of that tab instead of sitting among the Korz
     * eggs.
     */
    public static final DeferredItem<DeferredSpawnEggItem> ARASH_SPAWN_EGG = item("arash_spawn_egg",
            () -> new DeferredSpawnEggItem(
                    AosoEntities.ARASH, 0x0B0A0C, 0xE8B84A, Ids.itemProps().rarity(Rarity.EPIC)),
            PLANET_TAB);
    /**
     * Last egg declared, so it closes the run of spawn eggs in the Korz tab, just before the
     * shadow plate.
     */
    public static final DeferredItem<DeferredSpawnEggItem> ARMORED_WHISPERER_SPAWN_EGG = item("armored_whisperer_spawn_egg",
            () -> new DeferredSpawnEggItem(
                    AosoEntities.ARMORED_WHISPERER, 0x101014, 0x8E1A14, Ids.itemProps()),
            KORZ_TAB);

    /**
     * Rare lore item; it follows the spawn eggs in the Korz tab because of where it is declared.
     */
    public static final DeferredItem<LoreItem> SHADOW_PLATE = lore("shadow_plate",
            Rarity.RARE, false, KORZ_TAB);
    /**
     * Plain crafting material with only an uncommon rarity; its uses come from data, not code.
     */
    public static final DeferredItem<Item> BLOOD_INGOT = item("blood_ingot",
            () -> new Item(Ids.itemProps().rarity(Rarity.UNCOMMON)), KORZ_TAB);
    /**
     * AosoFluids.BLOOD.get() is called inside the factory, so the fluid holder must already be
     * bound when the item registers. Calling it outside the lambda, at class load, would throw.
     * The bucket stacks to one, and craftRemainder leaves an empty vanilla bucket behind when it
     * is used in a crafting recipe.
     */
    public static final DeferredItem<net.minecraft.world.item.BucketItem> BLOOD_BUCKET = item("blood_bucket",
            () -> new net.minecraft.world.item.BucketItem(AosoFluids.BLOOD.get(),
                    Ids.itemProps().craftRemainder(net.minecraft.world.item.Items.BUCKET).stacksTo(1)),
            KORZ_TAB);
    /**
     * Pairs the standing and wall torch blocks in one item. Direction.DOWN tells the item to
     * prefer the standing block when placed on a floor, falling back to the wall block otherwise.
     * useBlockDescriptionPrefix makes the item use the block's translation key for its name. Both
     * block holders are resolved inside the factory, so they must be registered first.
     */
    public static final DeferredItem<net.minecraft.world.item.StandingAndWallBlockItem> BLOOD_TORCH = item("blood_torch",
            () -> new net.minecraft.world.item.StandingAndWallBlockItem(
                    AosoBlocks.BLOOD_TORCH.get(), AosoBlocks.BLOOD_WALL_TORCH.get(),
                    net.minecraft.core.Direction.DOWN, Ids.itemProps().useBlockDescriptionPrefix()),
            KORZ_TAB);

    // ===== Arsenal tab =====
    public static final DeferredItem<RoyalSigilItem> ROYAL_SIGIL = item("royal_sigil",
            () -> new RoyalSigilItem(Ids.itemProps().stacksTo(1).rarity(Rarity.EPIC)
                    .fireResistant()), ARSENAL_TAB);
    /**
     * Uses the KREKELS tier with damage modifier 1 and speed modifier -1.6, the least negative
     * speed modifier of any sword-based item here. The same tier is passed both to the item and to
     * the attribute builder so they stay consistent.
     */
    public static final DeferredItem<EnergyDaggerItem> ENERGY_DAGGER = item("energy_dagger",
            () -> new EnergyDaggerItem(com.torrolor.saga.item.AosoTiers.KREKELS,
                    Ids.itemProps().rarity(Rarity.RARE).attributes(
                            SwordItem.createAttributes(
                                    com.torrolor.saga.item.AosoTiers.KREKELS, 1, -1.6f))), ARSENAL_TAB);
    /**
     * Same KREKELS tier as the dagger, but damage modifier 6 and speed modifier -2.2, trading
     * speed for damage.
     */
    public static final DeferredItem<EnergyGreatswordItem> ENERGY_GREATSWORD = item("energy_greatsword",
            () -> new EnergyGreatswordItem(com.torrolor.saga.item.AosoTiers.KREKELS,
                    Ids.itemProps().rarity(Rarity.EPIC).attributes(
                            SwordItem.createAttributes(
                                    com.torrolor.saga.item.AosoTiers.KREKELS, 6, -2.2f))), ARSENAL_TAB);
    /** Repaired with the Krekels Sapphire. */
    public static final DeferredItem<EnergyBowItem> ENERGY_BOW = item("energy_bow",
            () -> new EnergyBowItem(Ids.itemProps().rarity(Rarity.EPIC).durability(1400)
                    .enchantable(18).repairable(KREKELS_SAPPHIRE.get())), ARSENAL_TAB);

    // Krekels gear.
    public static final DeferredItem<SwordItem> KREKELS_SWORD = item("krekels_sword",
            () -> new SwordItem(com.torrolor.saga.item.AosoTiers.KREKELS_GEAR,
                    Ids.itemProps().rarity(Rarity.UNCOMMON).attributes(
                            SwordItem.createAttributes(
                                    com.torrolor.saga.item.AosoTiers.KREKELS_GEAR, 3, -2.4f))), ARSENAL_TAB);
    /**
     * Tool values shared by both gear sets: axe 5.0/-3.0, pickaxe 1.0/-2.8 and shovel 1.5/-3.0 as
     * damage and speed modifiers. Only the tier constant differs between the Krekels and Blood
     * versions.
     */
    public static final DeferredItem<com.torrolor.saga.compat.item.AxeItem> KREKELS_AXE = item("krekels_axe",
            () -> new com.torrolor.saga.compat.item.AxeItem(com.torrolor.saga.item.AosoTiers.KREKELS_GEAR,
                    Ids.itemProps().rarity(Rarity.UNCOMMON).attributes(
                            DiggerItem.createAttributes(
                                    com.torrolor.saga.item.AosoTiers.KREKELS_GEAR, 5.0f, -3.0f))), ARSENAL_TAB);
    /**
     * Pickaxe built on KREKELS_GEAR with damage 1.0 and speed -2.8, the same pair the Blood
     * pickaxe uses.
     */
    public static final DeferredItem<com.torrolor.saga.compat.item.PickaxeItem> KREKELS_PICKAXE = item("krekels_pickaxe",
            () -> new com.torrolor.saga.compat.item.PickaxeItem(com.torrolor.saga.item.AosoTiers.KREKELS_GEAR,
                    Ids.itemProps().rarity(Rarity.UNCOMMON).attributes(
                            DiggerItem.createAttributes(
                                    com.torrolor.saga.item.AosoTiers.KREKELS_GEAR, 1.0f, -2.8f))), ARSENAL_TAB);
    /**
     * Shovel modifiers 1.5 and -3.0 match the Blood shovel, so its stats differ only by the tier
     * passed in.
     */
    public static final DeferredItem<com.torrolor.saga.compat.item.ShovelItem> KREKELS_SHOVEL = item("krekels_shovel",
            () -> new com.torrolor.saga.compat.item.ShovelItem(com.torrolor.saga.item.AosoTiers.KREKELS_GEAR,
                    Ids.itemProps().rarity(Rarity.UNCOMMON).attributes(
                            DiggerItem.createAttributes(
                                    com.torrolor.saga.item.AosoTiers.KREKELS_GEAR, 1.5f, -3.0f))), ARSENAL_TAB);
    /**
     * The hoe's negative damage modifier (-3.5) offsets tier damage, and its speed modifier is 0.
     * The Blood hoe uses -4.0 instead, the only tool value that differs between the two sets.
     */
    public static final DeferredItem<com.torrolor.saga.compat.item.HoeItem> KREKELS_HOE = item("krekels_hoe",
            () -> new com.torrolor.saga.compat.item.HoeItem(com.torrolor.saga.item.AosoTiers.KREKELS_GEAR,
                    Ids.itemProps().rarity(Rarity.UNCOMMON).attributes(
                            DiggerItem.createAttributes(
                                    com.torrolor.saga.item.AosoTiers.KREKELS_GEAR, -3.5f, 0f))), ARSENAL_TAB);
    /**
     * Armour durability comes from the slot type multiplied by 35, the multiplier shared by all
     * four Krekels pieces. Changing one piece's multiplier alone would leave the set uneven.
     */
    public static final DeferredItem<KrekelsArmorItem> KREKELS_HELMET = item("krekels_helmet",
            () -> new KrekelsArmorItem(ArmorItem.Type.HELMET,
                    Ids.itemProps().rarity(Rarity.UNCOMMON)
                            .durability(ArmorItem.Type.HELMET.getDurability(35))), ARSENAL_TAB);
    /**
     * Same multiplier 35 as the helmet; only the slot type changes the resulting durability.
     */
    public static final DeferredItem<KrekelsArmorItem> KREKELS_CHESTPLATE = item("krekels_chestplate",
            () -> new KrekelsArmorItem(ArmorItem.Type.CHESTPLATE,
                    Ids.itemProps().rarity(Rarity.UNCOMMON)
                            .durability(ArmorItem.Type.CHESTPLATE.getDurability(35))), ARSENAL_TAB);
    public static final DeferredItem<KrekelsArmorItem> KREKELS_LEGGINGS = item("krekels_leggings",
            () -> new KrekelsArmorItem(ArmorItem.Type.LEGGINGS,
                    Ids.itemProps().rarity(Rarity.UNCOMMON)
                            .durability(ArmorItem.Type.LEGGINGS.getDurability(35))), ARSENAL_TAB);
    public static final DeferredItem<KrekelsArmorItem> KREKELS_BOOTS = item("krekels_boots",
            () -> new KrekelsArmorItem(ArmorItem.Type.BOOTS,
                    Ids.itemProps().rarity(Rarity.UNCOMMON)
                            .durability(ArmorItem.Type.BOOTS.getDurability(35))), ARSENAL_TAB);

    // Blood gear.
    public static final DeferredItem<BloodSwordItem> BLOOD_SWORD = item("blood_sword",
            () -> new BloodSwordItem(com.torrolor.saga.item.AosoTiers.BLOOD_GEAR,
                    Ids.itemProps().rarity(Rarity.UNCOMMON).attributes(
                            SwordItem.createAttributes(
                                    com.torrolor.saga.item.AosoTiers.BLOOD_GEAR, 3, -2.4f))), ARSENAL_TAB);
    /**
     * The Blood axe mirrors the Krekels axe modifiers exactly and differs only by using the
     * BLOOD_GEAR tier.
     */
    public static final DeferredItem<com.torrolor.saga.compat.item.AxeItem> BLOOD_AXE = item("blood_axe",
            () -> new com.torrolor.saga.compat.item.AxeItem(com.torrolor.saga.item.AosoTiers.BLOOD_GEAR,
                    Ids.itemProps().rarity(Rarity.UNCOMMON).attributes(
                            DiggerItem.createAttributes(
                                    com.torrolor.saga.item.AosoTiers.BLOOD_GEAR, 5.0f, -3.0f))), ARSENAL_TAB);
    public static final DeferredItem<com.torrolor.saga.compat.item.PickaxeItem> BLOOD_PICKAXE = item("blood_pickaxe",
            () -> new com.torrolor.saga.compat.item.PickaxeItem(com.torrolor.saga.item.AosoTiers.BLOOD_GEAR,
                    Ids.itemProps().rarity(Rarity.UNCOMMON).attributes(
                            DiggerItem.createAttributes(
                                    com.torrolor.saga.item.AosoTiers.BLOOD_GEAR, 1.0f, -2.8f))), ARSENAL_TAB);
    public static final DeferredItem<com.torrolor.saga.compat.item.ShovelItem> BLOOD_SHOVEL = item("blood_shovel",
            () -> new com.torrolor.saga.compat.item.ShovelItem(com.torrolor.saga.item.AosoTiers.BLOOD_GEAR,
                    Ids.itemProps().rarity(Rarity.UNCOMMON).attributes(
                            DiggerItem.createAttributes(
                                    com.torrolor.saga.item.AosoTiers.BLOOD_GEAR, 1.5f, -3.0f))), ARSENAL_TAB);
    /**
     * Blood hoe damage modifier is -4.0, half a point lower than the Krekels hoe's -3.5; speed
     * stays 0.
     */
    public static final DeferredItem<com.torrolor.saga.compat.item.HoeItem> BLOOD_HOE = item("blood_hoe",
            () -> new com.torrolor.saga.compat.item.HoeItem(com.torrolor.saga.item.AosoTiers.BLOOD_GEAR,
                    Ids.itemProps().rarity(Rarity.UNCOMMON).attributes(
                            DiggerItem.createAttributes(
                                    com.torrolor.saga.item.AosoTiers.BLOOD_GEAR, -4.0f, 0f))), ARSENAL_TAB);
    /**
     * All four Blood armour pieces use multiplier 37 against the Krekels set's 35, so every Blood
     * piece outlasts its Krekels counterpart in the same slot.
     */
    public static final DeferredItem<BloodArmorItem> BLOOD_HELMET = item("blood_helmet",
            () -> new BloodArmorItem(ArmorItem.Type.HELMET,
                    Ids.itemProps().rarity(Rarity.UNCOMMON)
                            .durability(ArmorItem.Type.HELMET.getDurability(37))), ARSENAL_TAB);
    public static final DeferredItem<BloodArmorItem> BLOOD_CHESTPLATE = item("blood_chestplate",
            () -> new BloodArmorItem(ArmorItem.Type.CHESTPLATE,
                    Ids.itemProps().rarity(Rarity.UNCOMMON)
                            .durability(ArmorItem.Type.CHESTPLATE.getDurability(37))), ARSENAL_TAB);
    public static final DeferredItem<BloodArmorItem> BLOOD_LEGGINGS = item("blood_leggings",
            () -> new BloodArmorItem(ArmorItem.Type.LEGGINGS,
                    Ids.itemProps().rarity(Rarity.UNCOMMON)
                            .durability(ArmorItem.Type.LEGGINGS.getDurability(37))), ARSENAL_TAB);
    public static final DeferredItem<BloodArmorItem> BLOOD_BOOTS = item("blood_boots",
            () -> new BloodArmorItem(ArmorItem.Type.BOOTS,
                    Ids.itemProps().rarity(Rarity.UNCOMMON)
                            .durability(ArmorItem.Type.BOOTS.getDurability(37))), ARSENAL_TAB);

    // Falkreth's Hammer: sword attributes plus extra attack knockback in the main hand.
    public static final DeferredItem<FalkrethHammerItem> FALKRETH_HAMMER =
            item("falkreth_hammer",
                    () -> new FalkrethHammerItem(com.torrolor.saga.item.AosoTiers.BLOOD,
                            Ids.itemProps().rarity(Rarity.EPIC).fireResistant().attributes(
                                    SwordItem.createAttributes(
                                            com.torrolor.saga.item.AosoTiers.BLOOD, 15, -3.2f)
                                            .withModifierAdded(
                                                    net.minecraft.world.entity.ai.attributes
                                                            .Attributes.ATTACK_KNOCKBACK,
                                                    new net.minecraft.world.entity.ai
                                                            .attributes.AttributeModifier(
                                                            Aoso.id("falkreth_hammer.knockback"),
                                                            0.6,
                                                            net.minecraft.world.entity.ai
                                                                    .attributes.AttributeModifier
                                                                    .Operation.ADD_VALUE),
                                                    net.minecraft.world.entity.EquipmentSlotGroup
                                                            .MAINHAND))), ARSENAL_TAB);

    /**
     * Uses the BLOOD tier, not BLOOD_GEAR, with damage modifier 30, the highest in this class, and
     * speed -2.6. Like the hammer it is epic and fire-resistant.
     */
    public static final DeferredItem<AigorthalChainItem> AIGORTHAL_CHAIN =
            item("aigorthal_chain",
                    () -> new AigorthalChainItem(com.torrolor.saga.item.AosoTiers.BLOOD,
                            Ids.itemProps().rarity(Rarity.EPIC).fireResistant().attributes(
                                    SwordItem.createAttributes(
                                            com.torrolor.saga.item.AosoTiers.BLOOD, 30, -2.6f))), ARSENAL_TAB);

    /**
     * Shares the BLOOD tier but has a small damage modifier of 2 and speed -2.4; its distinct
     * behaviour lives in PriestStaffItem.
     */
    public static final DeferredItem<PriestStaffItem> PRIEST_STAFF =
            item("priest_staff",
                    () -> new PriestStaffItem(com.torrolor.saga.item.AosoTiers.BLOOD,
                            Ids.itemProps().rarity(Rarity.EPIC).fireResistant().attributes(
                                    SwordItem.createAttributes(
                                            com.torrolor.saga.item.AosoTiers.BLOOD, 2, -2.4f))), ARSENAL_TAB);

    /**
     * Gets no sword attributes, only epic rarity, fire resistance and a durability of 500 that the
     * item's own use logic can consume.
     */
    public static final DeferredItem<EyeOfThalaghorItem> EYE_OF_THALAGHOR =
            item("eye_of_thalaghor",
                    () -> new EyeOfThalaghorItem(Ids.itemProps()
                            .rarity(Rarity.EPIC).fireResistant()
                            .durability(500)), ARSENAL_TAB);

    // ===== Relics =====
    public static final DeferredItem<RelicItem> ARMORED_SEAL = relic("armored_seal",
            90, RelicPowers::armored);
    /**
     * Each relic passes a RelicPowers method reference as its Power. The 10-second duration here
     * becomes 200 ticks.
     */
    public static final DeferredItem<RelicItem> RUIN_SEAL = relic("ruin_seal",
            10, RelicPowers::ruin);
    /**
     * Same 10 seconds (200 ticks) as the ruin seal, but with a different power.
     */
    public static final DeferredItem<RelicItem> ECHO_SEAL = relic("echo_seal",
            10, RelicPowers::echo);
    /**
     * 120 seconds, which becomes 2400 ticks, shared with the Falkreth ring as the longest relic
     * duration.
     */
    public static final DeferredItem<RelicItem> SILENT_SEAL = relic("silent_seal",
            120, RelicPowers::silent);
    /**
     * 90 seconds gives 1800 ticks, the same as the armored seal.
     */
    public static final DeferredItem<RelicItem> RING_OF_THALAGHOR = relic("ring_of_thalaghor",
            90, RelicPowers::thalaghor);

    /**
     * 75 seconds becomes 1500 ticks.
     */
    public static final DeferredItem<RelicItem> RING_OF_THE_MOUNTAIN = relic("ring_of_the_mountain",
            75, RelicPowers::mountain);

    /**
     * 40 seconds becomes 800 ticks.
     */
    public static final DeferredItem<RelicItem> RING_OF_THE_CHAINED_SMILE = relic("ring_of_the_chained_smile",
            40, RelicPowers::chained);

    /**
     * 8 seconds, the shortest duration here, becomes 160 ticks.
     */
    public static final DeferredItem<RelicItem> RING_OF_THE_ROTTEN = relic("ring_of_the_rotten",
            8, RelicPowers::rotten);

    /**
     * 120 seconds becomes 2400 ticks.
     */
    public static final DeferredItem<RelicItem> RING_OF_FALKRETH = relic("ring_of_falkreth",
            120, RelicPowers::falkreth);

    /**
     * 60 seconds becomes 1200 ticks.
     */
    public static final DeferredItem<RelicItem> RING_OF_AIGORTHAL = relic("ring_of_aigorthal",
            60, RelicPowers::aigorthal);

    /**
     * Declared last, so it is the final entry in ARSENAL_TAB. Its 70 seconds become 1400 ticks.
     */
    public static final DeferredItem<RelicItem> RING_OF_THE_PRIEST = relic("ring_of_the_priest",
            70, RelicPowers::priest);

}
