/*
 * Registers the underworld lords' content as deferred holders: sound events, three boss mobs, four
 * misc entity types, an unbreakable anvil block with its block entity, two armor materials and the
 * items built on them. The static initializers run when the class loads, but each supplier runs
 * only later, when its registry fires, so cross-references such as GREAT_ANVIL.get() inside
 * GREAT_ANVIL_BE resolve at that point. onDamage scales the damage the three bosses take, and
 * attributes gives them their attribute sets. Both take NeoForge event objects, so they work only
 * once they are subscribed to those events.
 */
package com.torrolor.saga.underworld.lords;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.compat.Ids;
import com.torrolor.saga.compat.item.ArmorItem;
import com.torrolor.saga.compat.item.ArmorMaterial;
import com.torrolor.saga.compat.item.DeferredSpawnEggItem;
import com.torrolor.saga.registry.AosoArmorMaterials;
import com.torrolor.saga.registry.AosoBlocks;
import com.torrolor.saga.registry.AosoEntities;
import com.torrolor.saga.registry.AosoItems;
import com.torrolor.saga.registry.AosoSounds;
import com.torrolor.saga.registry.AosoWorld;
import com.torrolor.saga.underworld.Underworld;
import com.torrolor.saga.underworld.life.LoreItem;

import java.util.EnumMap;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Util;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;

/**
 * Static holder only; the private constructor blocks instances.
 */
public final class UnderworldLords {
    private UnderworldLords() {
    }

    /**
     * Shorthand so each sound field is one call; the name goes to AosoSounds.register unchanged.
     */
    private static DeferredHolder<SoundEvent, SoundEvent> sound(String name) {
        return AosoSounds.register(name);
    }

    /**
     * The sound keys are grouped by prefix: hefastos, hades, hades_serpent and titan, each in the
     * dotted entity.<name>.<event> form.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> HEFASTOS_AMBIENT = sound("entity.hefastos.ambient");
    public static final DeferredHolder<SoundEvent, SoundEvent> HEFASTOS_ROAR = sound("entity.hefastos.roar");
    public static final DeferredHolder<SoundEvent, SoundEvent> HEFASTOS_SWING = sound("entity.hefastos.swing");
    public static final DeferredHolder<SoundEvent, SoundEvent> HEFASTOS_SLAM = sound("entity.hefastos.slam");
    public static final DeferredHolder<SoundEvent, SoundEvent> HEFASTOS_QUAKE = sound("entity.hefastos.quake");
    public static final DeferredHolder<SoundEvent, SoundEvent> HEFASTOS_CAST = sound("entity.hefastos.cast");
    public static final DeferredHolder<SoundEvent, SoundEvent> HEFASTOS_THROW = sound("entity.hefastos.throw");
    public static final DeferredHolder<SoundEvent, SoundEvent> HEFASTOS_GLOB_BURST = sound("entity.hefastos.glob_burst");
    public static final DeferredHolder<SoundEvent, SoundEvent> HEFASTOS_RUMBLE = sound("entity.hefastos.rumble");
    public static final DeferredHolder<SoundEvent, SoundEvent> HEFASTOS_ERUPT = sound("entity.hefastos.erupt");
    public static final DeferredHolder<SoundEvent, SoundEvent> HEFASTOS_HURT = sound("entity.hefastos.hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> HEFASTOS_DEATH = sound("entity.hefastos.death");
    public static final DeferredHolder<SoundEvent, SoundEvent> HEFASTOS_STEP = sound("entity.hefastos.step");
    public static final DeferredHolder<SoundEvent, SoundEvent> HADES_AMBIENT = sound("entity.hades.ambient");
    public static final DeferredHolder<SoundEvent, SoundEvent> HADES_SPEAK = sound("entity.hades.speak");
    public static final DeferredHolder<SoundEvent, SoundEvent> HADES_DEAL = sound("entity.hades.deal");
    public static final DeferredHolder<SoundEvent, SoundEvent> HADES_WRATH = sound("entity.hades.wrath");
    public static final DeferredHolder<SoundEvent, SoundEvent> SERPENT_ROAR = sound("entity.hades_serpent.roar");
    public static final DeferredHolder<SoundEvent, SoundEvent> SERPENT_BURROW = sound("entity.hades_serpent.burrow");
    public static final DeferredHolder<SoundEvent, SoundEvent> SERPENT_BREACH = sound("entity.hades_serpent.breach");
    public static final DeferredHolder<SoundEvent, SoundEvent> SERPENT_GROAN = sound("entity.hades_serpent.groan");
    public static final DeferredHolder<SoundEvent, SoundEvent> SERPENT_COIL = sound("entity.hades_serpent.coil");
    public static final DeferredHolder<SoundEvent, SoundEvent> SERPENT_SPEW = sound("entity.hades_serpent.spew");
    public static final DeferredHolder<SoundEvent, SoundEvent> SERPENT_HURT = sound("entity.hades_serpent.hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> SERPENT_COLLAPSE = sound("entity.hades_serpent.collapse");
    public static final DeferredHolder<SoundEvent, SoundEvent> SERPENT_CRUMBLE = sound("entity.hades_serpent.crumble");
    /**
     * Listed among the serpent sounds but keyed under the hades prefix, so its sounds.json entry
     * must use entity.hades.unbind.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> HADES_UNBIND = sound("entity.hades.unbind");
    public static final DeferredHolder<SoundEvent, SoundEvent> TITAN_SWING = sound("entity.titan.swing");
    public static final DeferredHolder<SoundEvent, SoundEvent> TITAN_IMPACT = sound("entity.titan.impact");
    public static final DeferredHolder<SoundEvent, SoundEvent> TITAN_RIFT = sound("entity.titan.rift");
    public static final DeferredHolder<SoundEvent, SoundEvent> TITAN_SPIRE = sound("entity.titan.spire");
    public static final DeferredHolder<SoundEvent, SoundEvent> TITAN_METEOR_FALL = sound("entity.titan.meteor_fall");
    public static final DeferredHolder<SoundEvent, SoundEvent> TITAN_METEOR_LAND = sound("entity.titan.meteor_land");
    public static final DeferredHolder<SoundEvent, SoundEvent> TITAN_HOOK = sound("entity.titan.hook");
    public static final DeferredHolder<SoundEvent, SoundEvent> TITAN_GRAB = sound("entity.titan.grab");
    public static final DeferredHolder<SoundEvent, SoundEvent> TITAN_PUNCH = sound("entity.titan.punch");
    public static final DeferredHolder<SoundEvent, SoundEvent> TITAN_STEP = sound("entity.titan.step");

    /**
     * Hitbox is 3.6 wide by 9.6 tall, with eyes at 8.7. Clients track it from 16 chunks away, and
     * fireImmune keeps fire and lava from hurting it.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<Hefastos>> HEFASTOS = AosoEntities.ENTITIES.register("hefastos", () -> EntityType.Builder.of(Hefastos::new, MobCategory.MONSTER).sized(3.6F, 9.6F).eyeHeight(8.7F).clientTrackingRange(16).fireImmune().build(Ids.entity("hefastos")));

    public static final DeferredHolder<EntityType<?>, EntityType<Hades>> HADES = AosoEntities.ENTITIES.register("hades", () -> EntityType.Builder.of(Hades::new, MobCategory.MONSTER).sized(3.8F, 9.6F).eyeHeight(8.6F).clientTrackingRange(16).fireImmune().build(Ids.entity("hades")));

    /**
     * noSummon keeps this type out of /summon. updateInterval(1) sends its position every tick,
     * where most types here send every 2 or more.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<HadesSerpent>> HADES_SERPENT = AosoEntities.ENTITIES.register("hades_serpent", () -> EntityType.Builder.of(HadesSerpent::new, MobCategory.MONSTER).sized(3.6F, 3.6F).eyeHeight(1.8F).noSummon().clientTrackingRange(16).updateInterval(1).fireImmune().build(Ids.entity("hades_serpent")));

    /**
     * The explicit <MoltenGlob> type witness lets the builder's generic type match the constructor
     * reference. Unlike the other misc types, this one has no noSummon.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<MoltenGlob>> MOLTEN_GLOB = AosoEntities.ENTITIES.register("molten_glob", () -> EntityType.Builder.<MoltenGlob>of(MoltenGlob::new, MobCategory.MISC).sized(0.6F, 0.6F).clientTrackingRange(8).updateInterval(2).fireImmune().build(Ids.entity("molten_glob")));
    /**
     * updateInterval(40) syncs position only every 40 ticks, which is 2 seconds at the normal 20
     * ticks per second.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<TitanRock>> TITAN_ROCK = AosoEntities.ENTITIES.register("titan_rock", () -> EntityType.Builder.<TitanRock>of(TitanRock::new, MobCategory.MISC).sized(1.0F, 1.0F).noSummon().clientTrackingRange(10).updateInterval(40).fireImmune().build(Ids.entity("titan_rock")));
    public static final DeferredHolder<EntityType<?>, EntityType<Debris>> DEBRIS = AosoEntities.ENTITIES.register("hades_debris", () -> EntityType.Builder.<Debris>of(Debris::new, MobCategory.MISC).sized(0.8F, 0.8F).noSummon().clientTrackingRange(10).updateInterval(2).fireImmune().build(Ids.entity("hades_debris")));
    public static final DeferredHolder<EntityType<?>, EntityType<HellMeteor>> HELL_METEOR = AosoEntities.ENTITIES.register("hell_meteor", () -> EntityType.Builder.<HellMeteor>of(HellMeteor::new, MobCategory.MISC).sized(1.5F, 1.5F).noSummon().clientTrackingRange(12).updateInterval(1).fireImmune().build(Ids.entity("hell_meteor")));

    /**
     * Hardness -1 makes the block unbreakable by mining, and 3,600,000 blast resistance makes it
     * withstand explosions. Every state emits light 7, and noLootTable means nothing drops.
     */
    public static final DeferredBlock<GreatAnvilBlock> GREAT_ANVIL = AosoBlocks.block("great_anvil", () -> new GreatAnvilBlock(Ids.blockCopy(Blocks.ANVIL).mapColor(MapColor.COLOR_BLACK).strength(-1.0F, 3_600_000.0F).sound(SoundType.ANVIL).lightLevel(state -> 7).noLootTable()), Underworld.TAB);
    /**
     * This block entity type is valid only on GREAT_ANVIL. GREAT_ANVIL.get() works here because
     * NeoForge fires the block registry before block entity types.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<GreatAnvilBlockEntity>> GREAT_ANVIL_BE = AosoWorld.BLOCK_ENTITIES.register("great_anvil", () -> new BlockEntityType<>(GreatAnvilBlockEntity::new, GREAT_ANVIL.get()));

    /**
     * Defense per slot: boots 3, leggings 6, chestplate 8, helmet 5, body 11. The later arguments
     * are 15, the netherite equip sound, a repair supplier that yields null, one texture layer
     * keyed horned_mask, 5.0 and 0.15.
     */
    public static final Holder<ArmorMaterial> FORGE = AosoArmorMaterials.MATERIALS.register("forge", () -> new ArmorMaterial(Util.make(new EnumMap<>(ArmorItem.Type.class), m -> {
        m.put(ArmorItem.Type.BOOTS, 3);
        m.put(ArmorItem.Type.LEGGINGS, 6);
        m.put(ArmorItem.Type.CHESTPLATE, 8);
        m.put(ArmorItem.Type.HELMET, 5);
        m.put(ArmorItem.Type.BODY, 11);
    }), 15, SoundEvents.ARMOR_EQUIP_NETHERITE, () -> null, List.of(new ArmorMaterial.Layer(Aoso.id("horned_mask"))), 5.0F, 0.15F));
    /**
     * Same defense map, sound and 5.0 as FORGE. It differs only in 25 instead of 15, the
     * helm_of_darkness layer, and 0.1 instead of 0.15 as the last value.
     */
    public static final Holder<ArmorMaterial> DARKNESS = AosoArmorMaterials.MATERIALS.register("darkness", () -> new ArmorMaterial(Util.make(new EnumMap<>(ArmorItem.Type.class), m -> {
        m.put(ArmorItem.Type.BOOTS, 3);
        m.put(ArmorItem.Type.LEGGINGS, 6);
        m.put(ArmorItem.Type.CHESTPLATE, 8);
        m.put(ArmorItem.Type.HELMET, 5);
        m.put(ArmorItem.Type.BODY, 11);
    }), 25, SoundEvents.ARMOR_EQUIP_NETHERITE, () -> null, List.of(new ArmorMaterial.Layer(Aoso.id("helm_of_darkness"))), 5.0F, 0.1F));

    /**
     * Registers the item and adds it to Underworld.TAB in one step. Items registered straight on
     * AosoItems.ITEMS skip the tab.
     */
    private static <I extends Item> DeferredItem<I> item(String name, Supplier<I> supplier) {
        DeferredItem<I> item = AosoItems.ITEMS.register(name, supplier);
        Underworld.TAB.add(item);
        return item;
    }

    /**
     * Stacks to 16, while HADES_OBOL below stacks to 1. Both are LoreItem instances with the same
     * true flag.
     */
    public static final DeferredItem<Item> HEART_OF_THE_FORGE = item("heart_of_the_forge", () -> new LoreItem(Ids.itemProps().stacksTo(16).rarity(Rarity.EPIC).fireResistant(), true));
    public static final DeferredItem<ForgeGauntletItem> FORGE_GAUNTLET = item("forge_gauntlet", () -> new ForgeGauntletItem(Ids.itemProps().rarity(Rarity.EPIC).fireResistant().durability(1400)));
    /**
     * Durability comes from the helmet slot type applied to multiplier 40, and the material FORGE
     * supplies the defense values.
     */
    public static final DeferredItem<LordsArmorItem> HORNED_MASK = item("horned_mask", () -> new LordsArmorItem(FORGE, Ids.itemProps().rarity(Rarity.EPIC).fireResistant().durability(ArmorItem.Type.HELMET.getDurability(40))));
    public static final DeferredItem<LordsArmorItem> HELM_OF_DARKNESS = item("helm_of_darkness", () -> new LordsArmorItem(DARKNESS, Ids.itemProps().rarity(Rarity.EPIC).fireResistant().durability(ArmorItem.Type.HELMET.getDurability(40))));
    public static final DeferredItem<Item> HADES_OBOL = item("hades_obol", () -> new LoreItem(Ids.itemProps().stacksTo(1).rarity(Rarity.EPIC).fireResistant(), true));
    public static final DeferredItem<EyeOfHadesItem> EYE_OF_HADES = item("eye_of_hades", () -> new EyeOfHadesItem(Ids.itemProps().stacksTo(1).rarity(Rarity.EPIC).fireResistant().durability(900)));
    /**
     * Registered directly rather than through item(), so it is never added to Underworld.TAB.
     */
    public static final DeferredItem<Item> MOLTEN_GLOB_ITEM = AosoItems.ITEMS.register("molten_glob", () -> new Item(Ids.itemProps()));

    /**
     * The spawn egg receives the HEFASTOS holder itself, not its value. The two ints are the base
     * and spot colors as RGB hex. Only Hefastos and Hades get eggs.
     */
    public static final DeferredItem<DeferredSpawnEggItem> HEFASTOS_SPAWN_EGG = item("hefastos_spawn_egg", () -> new DeferredSpawnEggItem(HEFASTOS, 0x1D1A19, 0xFF8A1A, Ids.itemProps()));
    public static final DeferredItem<DeferredSpawnEggItem> HADES_SPAWN_EGG = item("hades_spawn_egg", () -> new DeferredSpawnEggItem(HADES, 0x0D0911, 0xA04AE0, Ids.itemProps()));

    /**
     * The body is empty. Calling it only forces the class to load, which runs every static
     * initializer above and queues all the deferred registrations.
     */
    public static void init() {
    }

    /**
     * Damage tagged bypasses_invulnerability, such as /kill or the void, passes through unscaled.
     * Hades takes 1/12, Hefastos 0.2 and HadesSerpent 1/9 of the pending amount. For example, 24
     * damage becomes 2 on Hades, 4.8 on Hefastos and about 2.67 on the serpent. Any other entity
     * is left unchanged.
     */
    public static void onDamage(LivingDamageEvent.Pre event) {
        if (event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return;
        if (event.getEntity() instanceof Hades) event.setNewDamage(event.getNewDamage() * (1.0F / 12.0F));
        else if (event.getEntity() instanceof Hefastos) event.setNewDamage(event.getNewDamage() * 0.2F);
        else if (event.getEntity() instanceof HadesSerpent) event.setNewDamage(event.getNewDamage() * (1.0F / 9.0F));
    }

    /**
     * Each living entity type needs a default attribute set registered through this event before
     * it can spawn. Only the three boss mobs are given one here.
     */
    public static void attributes(EntityAttributeCreationEvent event) {
        event.put(HEFASTOS.get(), Hefastos.createAttributes().build());
        event.put(HADES.get(), Hades.createAttributes().build());
        event.put(HADES_SERPENT.get(), HadesSerpent.createAttributes().build());
    }
}
