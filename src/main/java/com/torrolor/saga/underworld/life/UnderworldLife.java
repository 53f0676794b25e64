/*
 * Static field initializers register each sound, entity type, block and item here with the mod's
 * deferred registers, so every holder exists once the class loads but yields its value only after
 * the matching registry has been filled. init() exists only to force that loading. Blocks come
 * before the items that read them, and entity types come before the spawn eggs that take their
 * holders. The attributes and spawnPlacements handlers call get() on the entity holders, so they
 * can only run once entity registration is done. The five mobs appear in the same order in all
 * four groups.
 */
package com.torrolor.saga.underworld.life;

import com.torrolor.saga.compat.Ids;
import com.torrolor.saga.compat.item.DeferredSpawnEggItem;
import com.torrolor.saga.compat.item.ItemNameBlockItem;
import com.torrolor.saga.registry.AosoBlocks;
import com.torrolor.saga.registry.AosoEntities;
import com.torrolor.saga.registry.AosoItems;
import com.torrolor.saga.registry.AosoSounds;
import com.torrolor.saga.underworld.Underworld;

import java.util.function.Supplier;

import net.minecraft.core.component.DataComponents;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.component.Consumables;
import net.minecraft.world.item.component.CookingFuel;
import net.minecraft.world.item.consume_effects.ApplyStatusEffectsConsumeEffect;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.loot.providers.number.floats.ResolvableFloat;
import net.minecraft.world.level.storage.loot.providers.number.ints.ResolvableInt;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;

/**
 * Sounds, entities, blocks and items of the underworld's living things: five
 * mobs with their spawn eggs, the asphodel flower, the pomegranate bush and
 * its fruit, and the drops and foods that go with them.
 */
public final class UnderworldLife {
    /**
     * Holds only static registrations, so it is never instantiated.
     */
    private UnderworldLife() {}

    /**
     * Passes the name straight to AosoSounds.register, so the string is the id the sound is
     * registered under. Nothing is added to the creative tab here, unlike item().
     */
    private static DeferredHolder<SoundEvent, SoundEvent> sound(String name) {
        return AosoSounds.register(name);
    }

    /**
     * Sound names follow entity.<mob>.<event>. Each constant is a holder, and its SoundEvent can
     * be read only after the sound registry has been populated.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> LEGIONNAIRE_AMBIENT = sound(
            "entity.legionnaire.ambient");
    public static final DeferredHolder<SoundEvent, SoundEvent> LEGIONNAIRE_HURT = sound("entity.legionnaire.hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> LEGIONNAIRE_COLLAPSE = sound(
            "entity.legionnaire.collapse");
    public static final DeferredHolder<SoundEvent, SoundEvent> LEGIONNAIRE_RISE = sound("entity.legionnaire.rise");
    public static final DeferredHolder<SoundEvent, SoundEvent> LEGIONNAIRE_SHATTER = sound(
            "entity.legionnaire.shatter");
    public static final DeferredHolder<SoundEvent, SoundEvent> LEGIONNAIRE_THRUST = sound(
            "entity.legionnaire.thrust");
    public static final DeferredHolder<SoundEvent, SoundEvent> LEGIONNAIRE_STAB = sound("entity.legionnaire.stab");
    public static final DeferredHolder<SoundEvent, SoundEvent> LEGIONNAIRE_STEP = sound("entity.legionnaire.step");

    public static final DeferredHolder<SoundEvent, SoundEvent> EMBER_HOUND_AMBIENT = sound(
            "entity.ember_hound.ambient");
    public static final DeferredHolder<SoundEvent, SoundEvent> EMBER_HOUND_GROWL = sound("entity.ember_hound.growl");
    public static final DeferredHolder<SoundEvent, SoundEvent> EMBER_HOUND_BITE = sound("entity.ember_hound.bite");
    public static final DeferredHolder<SoundEvent, SoundEvent> EMBER_HOUND_BREATH = sound("entity.ember_hound.breath");
    public static final DeferredHolder<SoundEvent, SoundEvent> EMBER_HOUND_HURT = sound("entity.ember_hound.hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> EMBER_HOUND_DEATH = sound("entity.ember_hound.death");
    public static final DeferredHolder<SoundEvent, SoundEvent> EMBER_HOUND_STEP = sound("entity.ember_hound.step");

    public static final DeferredHolder<SoundEvent, SoundEvent> ASH_WRAITH_AMBIENT = sound(
            "entity.ash_wraith.ambient");
    public static final DeferredHolder<SoundEvent, SoundEvent> ASH_WRAITH_SHRIEK = sound("entity.ash_wraith.shriek");
    public static final DeferredHolder<SoundEvent, SoundEvent> ASH_WRAITH_STRIKE = sound("entity.ash_wraith.strike");
    public static final DeferredHolder<SoundEvent, SoundEvent> ASH_WRAITH_DISSOLVE = sound(
            "entity.ash_wraith.dissolve");
    public static final DeferredHolder<SoundEvent, SoundEvent> ASH_WRAITH_HURT = sound("entity.ash_wraith.hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> ASH_WRAITH_DEATH = sound("entity.ash_wraith.death");

    public static final DeferredHolder<SoundEvent, SoundEvent> LOST_SOUL_AMBIENT = sound("entity.lost_soul.ambient");
    public static final DeferredHolder<SoundEvent, SoundEvent> LOST_SOUL_TRADE = sound("entity.lost_soul.trade");
    public static final DeferredHolder<SoundEvent, SoundEvent> LOST_SOUL_HURT = sound("entity.lost_soul.hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> LOST_SOUL_DEATH = sound("entity.lost_soul.death");

    public static final DeferredHolder<SoundEvent, SoundEvent> CINDER_BEETLE_AMBIENT = sound(
            "entity.cinder_beetle.ambient");
    public static final DeferredHolder<SoundEvent, SoundEvent> CINDER_BEETLE_HURT = sound("entity.cinder_beetle.hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> CINDER_BEETLE_DEATH = sound(
            "entity.cinder_beetle.death");
    public static final DeferredHolder<SoundEvent, SoundEvent> CINDER_BEETLE_STEP = sound(
            "entity.cinder_beetle.step");

    /**
     * Each entity type is built lazily inside the supplier. sized takes width then height, and
     * eyeHeight sits inside the box, for example 2.05 within a height of 2.3. build receives
     * Ids.entity with the same name as the registration, so the type's key agrees with its
     * registry entry.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<Legionnaire>> LEGIONNAIRE = AosoEntities.ENTITIES.register(
            "legionnaire",
            () -> EntityType.Builder.of(Legionnaire::new, MobCategory.MONSTER).sized(0.75F, 2.3F).eyeHeight(2.05F)
                    .clientTrackingRange(10).fireImmune().build(Ids.entity("legionnaire")));
    /**
     * Like the legionnaire, but with a low and wide box: 0.95 wide and 1.15 tall, with eyes at
     * 0.95.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<EmberHound>> EMBER_HOUND = AosoEntities.ENTITIES.register(
            "ember_hound",
            () -> EntityType.Builder.of(EmberHound::new, MobCategory.MONSTER).sized(0.95F, 1.15F).eyeHeight(0.95F)
                    .clientTrackingRange(10).fireImmune().build(Ids.entity("ember_hound")));
    public static final DeferredHolder<EntityType<?>, EntityType<AshWraith>> ASH_WRAITH = AosoEntities.ENTITIES.register(
            "ash_wraith",
            () -> EntityType.Builder.of(AshWraith::new, MobCategory.MONSTER).sized(0.7F, 2.0F).eyeHeight(1.75F)
                    .clientTrackingRange(10).fireImmune().build(Ids.entity("ash_wraith")));
    /**
     * CREATURE rather than MONSTER, so lost souls count against the creature mob cap instead of
     * the monster cap. They also use the Mob spawn check in spawnPlacements.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<LostSoul>> LOST_SOUL = AosoEntities.ENTITIES.register(
            "lost_soul",
            () -> EntityType.Builder.of(LostSoul::new, MobCategory.CREATURE).sized(0.6F, 1.85F).eyeHeight(1.6F)
                    .clientTrackingRange(10).fireImmune().build(Ids.entity("lost_soul")));
    /**
     * The smallest box, 0.45 tall, and the only type with a tracking range of 8 rather than 10.
     * That range is in chunks, so clients stop tracking beetles sooner.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<CinderBeetle>> CINDER_BEETLE = AosoEntities.ENTITIES.register(
            "cinder_beetle",
            () -> EntityType.Builder.of(CinderBeetle::new, MobCategory.CREATURE).sized(0.7F, 0.45F).eyeHeight(0.3F)
                    .clientTrackingRange(8).fireImmune().build(Ids.entity("cinder_beetle")));

    /**
     * Unlike ASPHODEL, this goes straight to the block register without the tab. POMEGRANATE below
     * is the item tied to it. The properties start from a copy of the sweet berry bush and then
     * override the map colour, random ticking, collision, sound and push reaction.
     */
    public static final DeferredBlock<PomegranateBushBlock> POMEGRANATE_BUSH = AosoBlocks.BLOCKS.register(
            "pomegranate_bush", () -> new PomegranateBushBlock(Ids.blockCopy(Blocks.SWEET_BERRY_BUSH)
                    .mapColor(MapColor.CRIMSON_STEM).randomTicks().noCollision().sound(SoundType.SWEET_BERRY_BUSH)
                    .pushReaction(PushReaction.POPPED)));
    /**
     * Registered through AosoBlocks.block with Underworld.TAB. The light function returns 3 for
     * every state, so each asphodel emits light level 3 whatever its state.
     */
    public static final DeferredBlock<AsphodelBlock> ASPHODEL = AosoBlocks.block("asphodel",
            () -> new AsphodelBlock(Ids.blockCopy(Blocks.OXEYE_DAISY).mapColor(MapColor.QUARTZ).lightLevel(state -> 3)),
            Underworld.TAB);

    /**
     * Registers the supplier and then adds the resulting holder to Underworld.TAB. Every item in
     * this class goes through this helper, so each one lands in that tab.
     */
    private static <I extends Item> DeferredItem<I> item(String name, Supplier<I> supplier) {
        var item = AosoItems.ITEMS.register(name, supplier);
        Underworld.TAB.add(item);
        return item;
    }

    public static final DeferredItem<Item> OBOL = item("obol", () -> new LoreItem(Ids.itemProps(), true));
    public static final DeferredItem<Item> WRAITH_ASH = item("wraith_ash", () -> new LoreItem(Ids.itemProps(), false));
    /**
     * fireResistant stops the dropped item entity from being destroyed by fire or lava. The
     * COOKING_FUEL component is set with constants rather than left to the defaults.
     */
    public static final DeferredItem<Item> CINDER_HEART = item("cinder_heart", () -> new LoreItem(Ids.itemProps()
            .fireResistant()
            .component(DataComponents.COOKING_FUEL, new CookingFuel(new ResolvableInt.Constant(3200),
                    new ResolvableFloat.Constant(1.0F))),
            true));
    public static final DeferredItem<Item> CINDER_SHELL = item("cinder_shell",
            () -> new LoreItem(Ids.itemProps(), false));
    /**
     * FoodProperties.Builder derives saturation as nutrition × modifier × 2, so the raw beetle
     * gives 2 × 0.2 × 2 = 0.8. The roasted one below gives 6 × 0.7 × 2 = 8.4.
     */
    public static final DeferredItem<Item> RAW_CINDER_BEETLE = item("raw_cinder_beetle", () -> new Item(Ids.itemProps()
            .food(new FoodProperties.Builder().nutrition(2).saturationModifier(0.2F).build(),
                    Consumables.defaultFood().build())));
    public static final DeferredItem<Item> ROASTED_CINDER_BEETLE = item("roasted_cinder_beetle",
            () -> new Item(Ids.itemProps()
                    .food(new FoodProperties.Builder().nutrition(6).saturationModifier(0.7F).build(),
                            Consumables.defaultFood().build())));
    /**
     * A block item (LoreItem.Seed) for the bush, so using it places POMEGRANATE_BUSH. The supplier
     * calls POMEGRANATE_BUSH.get(), which only works because NeoForge fills the block registry
     * before the item registry. alwaysEdible lets it be eaten at full hunger, and saturation is 4
     * × 0.5 × 2 = 4. The effect is Fire Resistance for 300 ticks (15 seconds at 20 ticks per
     * second) at amplifier 0, meaning level I. A probability of 1.0 means it is applied on every
     * use.
     */
    public static final DeferredItem<ItemNameBlockItem> POMEGRANATE = item("pomegranate",
            () -> new LoreItem.Seed(POMEGRANATE_BUSH.get(),
                    Ids.itemProps()
                            .food(new FoodProperties.Builder().nutrition(4).saturationModifier(0.5F).alwaysEdible()
                                    .build(),
                                    Consumables.defaultFood()
                                            .onConsume(new ApplyStatusEffectsConsumeEffect(new MobEffectInstance(
                                                    MobEffects.FIRE_RESISTANCE, 300, 0), 1.0F))
                                            .build())));
    /**
     * Each egg receives the entity holder itself rather than the resolved EntityType, so
     * constructing the item does not call get() on the entity holder.
     */
    public static final DeferredItem<DeferredSpawnEggItem> LEGIONNAIRE_SPAWN_EGG = item("legionnaire_spawn_egg",
            () -> new DeferredSpawnEggItem(LEGIONNAIRE, 0x1A130E, 0xC8902F, Ids.itemProps()));
    public static final DeferredItem<DeferredSpawnEggItem> EMBER_HOUND_SPAWN_EGG = item("ember_hound_spawn_egg",
            () -> new DeferredSpawnEggItem(EMBER_HOUND, 0x14100D, 0xFF7A10, Ids.itemProps()));
    public static final DeferredItem<DeferredSpawnEggItem> ASH_WRAITH_SPAWN_EGG = item("ash_wraith_spawn_egg",
            () -> new DeferredSpawnEggItem(ASH_WRAITH, 0x403B39, 0xFFA040, Ids.itemProps()));
    public static final DeferredItem<DeferredSpawnEggItem> LOST_SOUL_SPAWN_EGG = item("lost_soul_spawn_egg",
            () -> new DeferredSpawnEggItem(LOST_SOUL, 0x98979E, 0x7FE8F0, Ids.itemProps()));
    public static final DeferredItem<DeferredSpawnEggItem> CINDER_BEETLE_SPAWN_EGG = item("cinder_beetle_spawn_egg",
            () -> new DeferredSpawnEggItem(CINDER_BEETLE, 0x0D0807, 0xB23A08, Ids.itemProps()));

    public static void init() {
        // calling this loads the class, which runs the static registrations above
    }

    /**
     * Every living entity type needs a default attribute map before it can spawn. This puts one
     * for each of the five types registered above, built from each class's createAttributes. A new
     * type added above also needs a line here.
     */
    public static void attributes(EntityAttributeCreationEvent event) {
        event.put(LEGIONNAIRE.get(), Legionnaire.createAttributes().build());
        event.put(EMBER_HOUND.get(), EmberHound.createAttributes().build());
        event.put(ASH_WRAITH.get(), AshWraith.createAttributes().build());
        event.put(LOST_SOUL.get(), LostSoul.createAttributes().build());
        event.put(CINDER_BEETLE.get(), CinderBeetle.createAttributes().build());
    }

    /**
     * REPLACE overrides any placement already registered for these types. All five spawn on the
     * ground, with height taken from MOTION_BLOCKING_NO_LEAVES. The three monsters use
     * checkAnyLightMonsterSpawnRules, which refuses spawning on Peaceful but ignores light level,
     * so they can appear in lit places too.
     */
    public static void spawnPlacements(RegisterSpawnPlacementsEvent event) {
        event.register(LEGIONNAIRE.get(), SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                Monster::checkAnyLightMonsterSpawnRules, RegisterSpawnPlacementsEvent.Operation.REPLACE);
        event.register(EMBER_HOUND.get(), SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                Monster::checkAnyLightMonsterSpawnRules, RegisterSpawnPlacementsEvent.Operation.REPLACE);
        event.register(ASH_WRAITH.get(), SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                Monster::checkAnyLightMonsterSpawnRules, RegisterSpawnPlacementsEvent.Operation.REPLACE);
        // The two CREATURE types use the plain Mob check, which needs only a spawnable block below
        // and has no difficulty condition.
        event.register(LOST_SOUL.get(), SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                Mob::checkMobSpawnRules, RegisterSpawnPlacementsEvent.Operation.REPLACE);
        event.register(CINDER_BEETLE.get(), SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                Mob::checkMobSpawnRules, RegisterSpawnPlacementsEvent.Operation.REPLACE);
    }
}
