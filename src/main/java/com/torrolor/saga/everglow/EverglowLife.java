/*
 * Registers the Everglow sounds, entity types, the seal block entity, the crown armour material
 * and the items, all as deferred holders whose suppliers run only when the matching registry
 * fires. The static fields hold those holders, so the first use of the class, such as the empty
 * init(), runs every initializer in textual order and queues each registration. The event handlers
 * run later and call get() on the entity holders, so they need the entity registry already filled.
 * onDamage is a separate hook that scales the damage taken by Keeper entities.
 */
package com.torrolor.saga.everglow;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.compat.Ids;
import com.torrolor.saga.compat.item.ArmorItem;
import com.torrolor.saga.compat.item.ArmorMaterial;
import com.torrolor.saga.compat.item.DeferredSpawnEggItem;
import com.torrolor.saga.registry.AosoArmorMaterials;
import com.torrolor.saga.registry.AosoEntities;
import com.torrolor.saga.registry.AosoItems;
import com.torrolor.saga.registry.AosoSounds;
import com.torrolor.saga.registry.AosoWorld;

import java.util.EnumMap;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Util;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;

/**
 * Звуки, сущности, блок-сущность печати, материал короны, предметы и яйца призыва.
 * Атрибуты, спавн-правила и ослабление урона по Хранителю — здесь, рядом с сущностями.
 */
public final class EverglowLife {
    private EverglowLife() {}

    // region звуки
    private static DeferredHolder<SoundEvent, SoundEvent> sound(String path) {
        // Delegates to the shared sound register, so every sound lands under the same registry as
        // the others. The string is only the registry path.
        return AosoSounds.register(path);
    }

    /**
     * Static initializers run top to bottom, so these sounds are queued before the entities below.
     * Nothing here depends on that order, because each holder resolves lazily.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> MOTH_AMBIENT = sound("entity.glowmoth.ambient");
    public static final DeferredHolder<SoundEvent, SoundEvent> MOTH_HURT = sound("entity.glowmoth.hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> JELLY_AMBIENT = sound("entity.lumen_jelly.ambient");
    public static final DeferredHolder<SoundEvent, SoundEvent> JELLY_STING = sound("entity.lumen_jelly.sting");
    public static final DeferredHolder<SoundEvent, SoundEvent> JELLY_HURT = sound("entity.lumen_jelly.hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> CRAWLER_AMBIENT = sound("entity.crystal_crawler.ambient");
    public static final DeferredHolder<SoundEvent, SoundEvent> CRAWLER_HURT = sound("entity.crystal_crawler.hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> CRAWLER_DEATH = sound("entity.crystal_crawler.death");
    public static final DeferredHolder<SoundEvent, SoundEvent> DANGLER_AMBIENT = sound("entity.dangler.ambient");
    public static final DeferredHolder<SoundEvent, SoundEvent> DANGLER_DROP = sound("entity.dangler.drop");
    public static final DeferredHolder<SoundEvent, SoundEvent> DANGLER_BITE = sound("entity.dangler.bite");
    public static final DeferredHolder<SoundEvent, SoundEvent> DANGLER_HURT = sound("entity.dangler.hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> KEEPER_AMBIENT = sound("entity.keeper.ambient");
    public static final DeferredHolder<SoundEvent, SoundEvent> KEEPER_AWAKEN = sound("entity.keeper.awaken");
    public static final DeferredHolder<SoundEvent, SoundEvent> KEEPER_STEP = sound("entity.keeper.step");
    public static final DeferredHolder<SoundEvent, SoundEvent> KEEPER_SWEEP = sound("entity.keeper.sweep");
    public static final DeferredHolder<SoundEvent, SoundEvent> KEEPER_SLAM = sound("entity.keeper.slam");
    public static final DeferredHolder<SoundEvent, SoundEvent> KEEPER_SPIKE = sound("entity.keeper.spike");
    public static final DeferredHolder<SoundEvent, SoundEvent> KEEPER_CHARGE = sound("entity.keeper.charge");
    public static final DeferredHolder<SoundEvent, SoundEvent> KEEPER_PRISM = sound("entity.keeper.prism");
    public static final DeferredHolder<SoundEvent, SoundEvent> KEEPER_VOLLEY = sound("entity.keeper.volley");
    public static final DeferredHolder<SoundEvent, SoundEvent> KEEPER_HURT = sound("entity.keeper.hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> KEEPER_DEATH = sound("entity.keeper.death");
    // endregion

    // region сущности
    public static final DeferredHolder<EntityType<?>, EntityType<Glowmoth>> GLOWMOTH =
            AosoEntities.ENTITIES.register("glowmoth", () ->
                    EntityType.Builder.of(Glowmoth::new, MobCategory.AMBIENT)
                            .sized(0.6F, 0.45F).eyeHeight(0.25F).clientTrackingRange(8)
                            .build(Ids.entity("glowmoth")));

    /**
     * The supplier lambda means the builder and build() run at registration time, not at class
     * load. Sized takes width then height in blocks, and clientTrackingRange is in chunks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<LumenJelly>> LUMEN_JELLY =
            AosoEntities.ENTITIES.register("lumen_jelly", () ->
                    EntityType.Builder.of(LumenJelly::new, MobCategory.CREATURE)
                            .sized(0.9F, 1.3F).eyeHeight(1.0F).clientTrackingRange(10)
                            .build(Ids.entity("lumen_jelly")));

    public static final DeferredHolder<EntityType<?>, EntityType<CrystalCrawler>> CRYSTAL_CRAWLER =
            AosoEntities.ENTITIES.register("crystal_crawler", () ->
                    EntityType.Builder.of(CrystalCrawler::new, MobCategory.MONSTER)
                            .sized(1.3F, 0.8F).eyeHeight(0.5F).clientTrackingRange(10)
                            .build(Ids.entity("crystal_crawler")));

    public static final DeferredHolder<EntityType<?>, EntityType<Dangler>> DANGLER =
            AosoEntities.ENTITIES.register("dangler", () ->
                    EntityType.Builder.of(Dangler::new, MobCategory.MONSTER)
                            .sized(0.7F, 0.9F).eyeHeight(0.5F).clientTrackingRange(10)
                            .build(Ids.entity("dangler")));

    /**
     * The largest entity, and the only living one that is fire immune. Its eye height of 4.0 sits
     * inside its 4.6 height.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<Keeper>> KEEPER =
            AosoEntities.ENTITIES.register("keeper", () ->
                    EntityType.Builder.of(Keeper::new, MobCategory.MONSTER)
                            .sized(2.4F, 4.6F).eyeHeight(4.0F).clientTrackingRange(16)
                            .fireImmune().build(Ids.entity("keeper")));

    /**
     * MISC category with updateInterval(4), so the server sends position updates every 4 ticks.
     * PRISM_SHARD below uses 2.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<CrystalSpike>> CRYSTAL_SPIKE =
            AosoEntities.ENTITIES.register("crystal_spike", () ->
                    EntityType.Builder.<CrystalSpike>of(CrystalSpike::new, MobCategory.MISC)
                            .sized(1.2F, 1.4F).clientTrackingRange(8).updateInterval(4)
                            .build(Ids.entity("crystal_spike")));

    public static final DeferredHolder<EntityType<?>, EntityType<PrismShard>> PRISM_SHARD =
            AosoEntities.ENTITIES.register("prism_shard", () ->
                    EntityType.Builder.<PrismShard>of(PrismShard::new, MobCategory.MISC)
                            .sized(0.4F, 0.4F).clientTrackingRange(8).updateInterval(2)
                            .build(Ids.entity("prism_shard")));
    // endregion

    // region блок-сущность печати
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<KeeperSealBlockEntity>>
            KEEPER_SEAL_BE = AosoWorld.BLOCK_ENTITIES.register(
                    "keeper_seal", () -> new BlockEntityType<>(
                            KeeperSealBlockEntity::new, Everglow.KEEPER_SEAL.get()));

    // endregion

    // region материал короны
    public static final Holder<ArmorMaterial> GLOW =
            AosoArmorMaterials.MATERIALS.register("glow", () -> new ArmorMaterial(
                    Util.make(new EnumMap<>(ArmorItem.Type.class), map -> {
                        // Defence values per armour type, keyed in an EnumMap. The crown item
                        // below only uses the HELMET entry of 5.
                        map.put(ArmorItem.Type.BOOTS, 3);
                        map.put(ArmorItem.Type.LEGGINGS, 6);
                        map.put(ArmorItem.Type.CHESTPLATE, 8);
                        map.put(ArmorItem.Type.HELMET, 5);
                        map.put(ArmorItem.Type.BODY, 11);
                    }),
                    20, SoundEvents.ARMOR_EQUIP_DIAMOND,
                    () -> Ingredient.of(Everglow.AZURE_SHARD.get()),
                    List.of(new ArmorMaterial.Layer(Aoso.id("crown_of_glow"))), 4.0F, 0.1F));
    // endregion

    // region предметы
    private static <I extends Item> DeferredItem<I> item(String name,
                                                         Supplier<I> factory) {
        // Registers the item and adds the same holder to the creative tab. Every item made through
        // this helper therefore appears in the tab, in field order.
        DeferredItem<I> it = AosoItems.ITEMS.register(name, factory);
        Everglow.TAB.add(it);
        return it;
    }

    public static final DeferredItem<PrismBladeItem> PRISM_BLADE = item(
            "prism_blade", () -> new PrismBladeItem(Ids.itemProps()
                    .rarity(Rarity.EPIC).fireResistant().durability(2100)));

    /**
     * Takes the GLOW holder directly. Durability is the helmet type's value for the factor 38, not
     * a fixed number.
     */
    public static final DeferredItem<CrownOfGlowItem> CROWN_OF_GLOW = item(
            "crown_of_glow", () -> new CrownOfGlowItem(GLOW, Ids.itemProps()
                    .rarity(Rarity.EPIC).fireResistant()
                    .durability(ArmorItem.Type.HELMET.getDurability(38))));

    /**
     * The entity holder is passed, not its value, so the egg can be built before the entity type
     * exists and looks it up later.
     */
    public static final DeferredItem<DeferredSpawnEggItem> GLOWMOTH_EGG = item(
            "glowmoth_spawn_egg", () -> new DeferredSpawnEggItem(
                    GLOWMOTH, 0x2E2458, 0x7AD8FF, Ids.itemProps()));
    public static final DeferredItem<DeferredSpawnEggItem> LUMEN_JELLY_EGG = item(
            "lumen_jelly_spawn_egg", () -> new DeferredSpawnEggItem(
                    LUMEN_JELLY, 0x3C2EA0, 0xA6F6FF, Ids.itemProps()));
    public static final DeferredItem<DeferredSpawnEggItem> CRYSTAL_CRAWLER_EGG = item(
            "crystal_crawler_spawn_egg", () -> new DeferredSpawnEggItem(
                    CRYSTAL_CRAWLER, 0x141C34, 0x3A86EE, Ids.itemProps()));
    public static final DeferredItem<DeferredSpawnEggItem> DANGLER_EGG = item(
            "dangler_spawn_egg", () -> new DeferredSpawnEggItem(
                    DANGLER, 0x1C1230, 0x2AC6D8, Ids.itemProps()));
    public static final DeferredItem<DeferredSpawnEggItem> KEEPER_EGG = item(
            "keeper_spawn_egg", () -> new DeferredSpawnEggItem(
                    KEEPER, 0x9CA8C4, 0x3A86EE, Ids.itemProps()));
    // endregion

    public static void init() {}

    /** Атрибуты живых существ. */
    public static void attributes(EntityAttributeCreationEvent event) {
        // Attribute maps are given only to the five living types. The spike and shard are not
        // passed here. A living entity type without a map cannot be spawned, so any new mob must
        // be added here.
        event.put(GLOWMOTH.get(), Glowmoth.createAttributes().build());
        event.put(LUMEN_JELLY.get(), LumenJelly.createAttributes().build());
        event.put(CRYSTAL_CRAWLER.get(), CrystalCrawler.createAttributes().build());
        event.put(DANGLER.get(), Dangler.createAttributes().build());
        event.put(KEEPER.get(), Keeper.createAttributes().build());
    }

    /**
     * Uses REPLACE, so these rules override any placement already registered for the type. Only
     * three types get rules here.
     */
    public static void spawnPlacements(RegisterSpawnPlacementsEvent event) {
        // The moth must stand on a solid block at the heightmap surface and passes the generic mob
        // checks, which do not require darkness.
        event.register(GLOWMOTH.get(), SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Mob::checkMobSpawnRules,
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
        // NO_RESTRICTIONS allows the jelly to spawn in air or water as well as on ground.
        event.register(LUMEN_JELLY.get(), SpawnPlacementTypes.NO_RESTRICTIONS,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Mob::checkMobSpawnRules,
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
        // Uses the monster check, so the crawler spawns only when the difficulty is not peaceful
        // and the spot is dark enough.
        event.register(CRYSTAL_CRAWLER.get(), SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Monster::checkMonsterSpawnRules,
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
    }

    /** Хранитель получает лишь 10/42 урона, кроме урона, обходящего неуязвимость. */
    public static void onDamage(LivingDamageEvent.Pre event) {
        // Any damage source outside the tag is scaled. Sources in the tag, such as the void or the
        // kill command, pass through unchanged.
        if (event.getEntity() instanceof Keeper
                && !event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            // Multiplies by about 0.238, so 42 damage becomes 10 and 21 becomes 5. It uses
            // getNewDamage, so it scales whatever earlier listeners have already set.
            event.setNewDamage(event.getNewDamage() * (10.0F / 42.0F));
        }
    }
}
