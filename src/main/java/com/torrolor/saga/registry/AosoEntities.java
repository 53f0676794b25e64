/*
 * Declares every entity type in the aoso namespace through one deferred register, then supplies
 * the two mod-bus handlers that attach attribute sets and natural spawn placement rules to those
 * types. Each holder's supplier runs only when the register fires, so the builders and the
 * Ids.entity calls happen at registration time, not when the class loads. attributes() maps each
 * listed type to its built attribute set. spawnPlacements() fixes where and in what light the
 * ground monsters may spawn. Both handlers call get() on holders, so they only work after
 * entity-type registration has completed.
 */
package com.torrolor.saga.registry;

import com.torrolor.saga.compat.Ids;
import com.torrolor.saga.entity.Aigorthal;
import com.torrolor.saga.entity.Arash;
import com.torrolor.saga.entity.ArashGalaxy;
import com.torrolor.saga.entity.ArashMeteor;
import com.torrolor.saga.entity.ArashRift;
import com.torrolor.saga.entity.ArmoredWhisperer;
import com.torrolor.saga.entity.BloodMutant;
import com.torrolor.saga.entity.BloodWolf;
import com.torrolor.saga.entity.CampDweller;
import com.torrolor.saga.entity.CampStone;
import com.torrolor.saga.entity.CampVictim;
import com.torrolor.saga.entity.ChainedSmile;
import com.torrolor.saga.entity.EchoWhisperer;
import com.torrolor.saga.entity.EnergyArrow;
import com.torrolor.saga.entity.EnergyDagger;
import com.torrolor.saga.entity.Falkreth;
import com.torrolor.saga.entity.MountainEntity;
import com.torrolor.saga.entity.MountainRoot;
import com.torrolor.saga.entity.MountainVictim;
import com.torrolor.saga.entity.Priest;
import com.torrolor.saga.entity.Raven;
import com.torrolor.saga.entity.Rotten;
import com.torrolor.saga.entity.RottenRoot;
import com.torrolor.saga.entity.RuinWhisperer;
import com.torrolor.saga.entity.SilentWhisperer;
import com.torrolor.saga.entity.Thalaghor;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Entity types registered into the "aoso" namespace, plus their attribute and
 * spawn placement hooks.
 */
public final class AosoEntities {

    /**
     * Private constructor, so the class cannot be instantiated from outside; it only holds static
     * registrations and handlers.
     */
    private AosoEntities() {
    }

    /**
     * Must stay above every holder: static fields initialize in textual order, so a register()
     * call placed before this field would find it still null and fail while the class loads.
     */
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "aoso");

    // --- registries ---
    public static final DeferredHolder<EntityType<?>, EntityType<EnergyDagger>> ENERGY_DAGGER =
            ENTITIES.register("energy_dagger", () -> EntityType.Builder.<EnergyDagger>of(EnergyDagger::new, MobCategory.MISC)
                    .sized(0.3f, 0.3f)
                    .clientTrackingRange(4)
                    .updateInterval(10)
                    .build(Ids.entity("energy_dagger")));

    /**
     * MISC types are not counted against any natural spawn cap. clientTrackingRange is counted in
     * chunks, so 6 lets clients within 96 blocks see it. updateInterval(20) sends position updates
     * once a second at 20 ticks per second.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<EnergyArrow>> ENERGY_ARROW =
            ENTITIES.register("energy_arrow", () -> EntityType.Builder.<EnergyArrow>of(EnergyArrow::new, MobCategory.MISC)
                    .sized(0.5f, 0.5f)
                    .eyeHeight(0.13f)
                    .clientTrackingRange(6)
                    .updateInterval(20)
                    .build(Ids.entity("energy_arrow")));

    /**
     * MONSTER types draw from the hostile spawn cap. No updateInterval is set here, so the
     * builder's default of 3 ticks applies.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<BloodWolf>> BLOOD_WOLF =
            ENTITIES.register("blood_wolf", () -> EntityType.Builder.of(BloodWolf::new, MobCategory.MONSTER)
                    .sized(0.95f, 1.45f)
                    .eyeHeight(1.3f)
                    .clientTrackingRange(10)
                    .build(Ids.entity("blood_wolf")));

    /**
     * fireImmune() stops fire and lava damage for the type; among the MONSTER types here, only
     * BLOOD_WOLF, BLOOD_MUTANT and CAMP_DWELLER lack it.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<RuinWhisperer>> RUIN_WHISPERER =
            ENTITIES.register("ruin_whisperer", () -> EntityType.Builder.of(RuinWhisperer::new, MobCategory.MONSTER)
                    .sized(0.8f, 2.8f)
                    .eyeHeight(2.45f)
                    .clientTrackingRange(10)
                    .fireImmune()
                    .build(Ids.entity("ruin_whisperer")));

    public static final DeferredHolder<EntityType<?>, EntityType<ArmoredWhisperer>> ARMORED_WHISPERER =
            ENTITIES.register("armored_whisperer", () -> EntityType.Builder.of(ArmoredWhisperer::new, MobCategory.MONSTER)
                    .sized(0.9f, 2.6f)
                    .eyeHeight(2.3f)
                    .clientTrackingRange(10)
                    .fireImmune()
                    .build(Ids.entity("armored_whisperer")));

    /**
     * eyeHeight sets where look and line-of-sight checks start, here 2.6 blocks up a 2.9-block
     * box.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<EchoWhisperer>> ECHO_WHISPERER =
            ENTITIES.register("echo_whisperer", () -> EntityType.Builder.of(EchoWhisperer::new, MobCategory.MONSTER)
                    .sized(0.8f, 2.9f)
                    .eyeHeight(2.6f)
                    .clientTrackingRange(10)
                    .fireImmune()
                    .build(Ids.entity("echo_whisperer")));

    public static final DeferredHolder<EntityType<?>, EntityType<SilentWhisperer>> SILENT_WHISPERER =
            ENTITIES.register("silent_whisperer", () -> EntityType.Builder.of(SilentWhisperer::new, MobCategory.MONSTER)
                    .sized(0.9f, 3.4f)
                    .eyeHeight(3.0f)
                    .clientTrackingRange(10)
                    .fireImmune()
                    .build(Ids.entity("silent_whisperer")));

    /**
     * The 1.7 by 3.7 block box cannot pass through a one-block-wide gap or under a three-block
     * ceiling.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<Thalaghor>> THALAGHOR =
            ENTITIES.register("thalaghor", () -> EntityType.Builder.of(Thalaghor::new, MobCategory.MONSTER)
                    .sized(1.7f, 3.7f)
                    .eyeHeight(3.2f)
                    .clientTrackingRange(10)
                    .fireImmune()
                    .build(Ids.entity("thalaghor")));

    /**
     * Tracking range 8, or 128 blocks, is shorter than the 10 most monsters here use. This is also
     * the one monster whose spawn rule below requires darkness.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<BloodMutant>> BLOOD_MUTANT =
            ENTITIES.register("blood_mutant", () -> EntityType.Builder.of(BloodMutant::new, MobCategory.MONSTER)
                    .sized(0.7f, 2.1f)
                    .eyeHeight(1.85f)
                    .clientTrackingRange(8)
                    .build(Ids.entity("blood_mutant")));

    public static final DeferredHolder<EntityType<?>, EntityType<MountainEntity>> MOUNTAIN_ENTITY =
            ENTITIES.register("mountain_entity", () -> EntityType.Builder.of(MountainEntity::new, MobCategory.MONSTER)
                    .sized(1.3f, 4.3f)
                    .eyeHeight(4.05f)
                    .clientTrackingRange(10)
                    .fireImmune()
                    .build(Ids.entity("mountain_entity")));

    /**
     * Registered as MISC, so it stays out of the hostile spawn cap, yet attributes() still gives
     * it an attribute set.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<MountainRoot>> MOUNTAIN_ROOT =
            ENTITIES.register("mountain_root", () -> EntityType.Builder.of(MountainRoot::new, MobCategory.MISC)
                    .sized(0.8f, 2.0f)
                    .eyeHeight(1.6f)
                    .clientTrackingRange(8)
                    .fireImmune()
                    .build(Ids.entity("mountain_root")));

    /**
     * updateInterval(1) sends movement to clients every tick. The range of 20 chunks reaches 320
     * blocks, so nearby clients see this large type move smoothly from far off.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<Falkreth>> FALKRETH =
            ENTITIES.register("falkreth", () -> EntityType.Builder.of(Falkreth::new, MobCategory.MONSTER)
                    .sized(5f, 10f)
                    .eyeHeight(55f)
                    .clientTrackingRange(20)
                    .updateInterval(1)
                    .fireImmune()
                    .build(Ids.entity("falkreth")));

    public static final DeferredHolder<EntityType<?>, EntityType<Priest>> PRIEST =
            ENTITIES.register("priest", () -> EntityType.Builder.of(Priest::new, MobCategory.MONSTER)
                    .sized(1f, 4f)
                    .eyeHeight(3.4f)
                    .clientTrackingRange(10)
                    .fireImmune()
                    .build(Ids.entity("priest")));

    public static final DeferredHolder<EntityType<?>, EntityType<ChainedSmile>> CHAINED_SMILE =
            ENTITIES.register("chained_smile", () -> EntityType.Builder.of(ChainedSmile::new, MobCategory.MONSTER)
                    .sized(1f, 4.4f)
                    .eyeHeight(3.9f)
                    .clientTrackingRange(10)
                    .fireImmune()
                    .build(Ids.entity("chained_smile")));

    /**
     * The 1.2-block width needs a two-block-wide opening, like THALAGHOR's.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<Rotten>> ROTTEN =
            ENTITIES.register("rotten", () -> EntityType.Builder.of(Rotten::new, MobCategory.MONSTER)
                    .sized(1.2f, 3.5f)
                    .eyeHeight(3.2f)
                    .clientTrackingRange(10)
                    .fireImmune()
                    .build(Ids.entity("rotten")));

    /**
     * noSave() keeps instances out of chunk saves, so they are dropped when their chunk unloads.
     * No eyeHeight is given, so the builder derives one from the height: 0.85 × 2.4 = 2.04.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<RottenRoot>> ROTTEN_ROOT =
            ENTITIES.register("rotten_root", () -> EntityType.Builder.of(RottenRoot::new, MobCategory.MISC)
                    .sized(0.8f, 2.4f)
                    .clientTrackingRange(8)
                    .updateInterval(20)
                    .noSave()
                    .build(Ids.entity("rotten_root")));

    /**
     * Another MISC type that still gets attributes below; the spawn category does not decide
     * whether a type needs attributes.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<MountainVictim>> MOUNTAIN_VICTIM =
            ENTITIES.register("mountain_victim", () -> EntityType.Builder.of(MountainVictim::new, MobCategory.MISC)
                    .sized(0.9f, 2.1f)
                    .eyeHeight(1.7f)
                    .clientTrackingRange(10)
                    .fireImmune()
                    .build(Ids.entity("mountain_victim")));

    /**
     * Largest box here, 8 by 14 blocks, with the widest tracking range: 32 chunks, or 512 blocks.
     * It sends updates every tick, like FALKRETH.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<Aigorthal>> AIGORTHAL =
            ENTITIES.register("aigorthal", () -> EntityType.Builder.of(Aigorthal::new, MobCategory.MONSTER)
                    .sized(8f, 14f)
                    .eyeHeight(84f)
                    .clientTrackingRange(32)
                    .updateInterval(1)
                    .fireImmune()
                    .build(Ids.entity("aigorthal")));

    /**
     * CREATURE types count against the passive spawn cap, not the monster one. updateInterval(2)
     * sends movement every other tick.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<Raven>> RAVEN =
            ENTITIES.register("raven", () -> EntityType.Builder.of(Raven::new, MobCategory.CREATURE)
                    .sized(0.45f, 0.5f)
                    .eyeHeight(0.42f)
                    .clientTrackingRange(8)
                    .updateInterval(2)
                    .build(Ids.entity("raven")));

    /**
     * Uses the default update interval and is not fire immune. It has no entry in spawnPlacements.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<CampDweller>> CAMP_DWELLER =
            ENTITIES.register("camp_dweller", () -> EntityType.Builder.of(CampDweller::new, MobCategory.MONSTER)
                    .sized(0.6f, 1.95f)
                    .eyeHeight(1.62f)
                    .clientTrackingRange(10)
                    .build(Ids.entity("camp_dweller")));

    /**
     * The explicit type argument on of() fixes the builder's generic type to CampStone. The
     * 0.25-block box gives a very small hit area.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<CampStone>> CAMP_STONE =
            ENTITIES.register("camp_stone", () -> EntityType.Builder.<CampStone>of(CampStone::new, MobCategory.MISC)
                    .sized(0.25f, 0.25f)
                    .clientTrackingRange(6)
                    .updateInterval(10)
                    .build(Ids.entity("camp_stone")));

    /**
     * MISC category with attributes, like MOUNTAIN_VICTIM; its 1.3-block height is lower than the
     * other mobs here.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<CampVictim>> CAMP_VICTIM =
            ENTITIES.register("camp_victim", () -> EntityType.Builder.of(CampVictim::new, MobCategory.MISC)
                    .sized(0.6f, 1.3f)
                    .eyeHeight(1.0f)
                    .clientTrackingRange(10)
                    .build(Ids.entity("camp_victim")));

    /**
     * CREATURE category like RAVEN, but fire immune and tracked out to 12 chunks, or 192 blocks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<Arash>> ARASH =
            ENTITIES.register("arash", () -> EntityType.Builder.of(Arash::new, MobCategory.CREATURE)
                    .sized(0.75f, 2.3f)
                    .eyeHeight(2.05f)
                    .clientTrackingRange(12)
                    .fireImmune()
                    .build(Ids.entity("arash")));

    /**
     * Not saved with the chunk. Position updates go out every 4 ticks to clients within 16 chunks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ArashRift>> ARASH_RIFT =
            ENTITIES.register("arash_rift", () -> EntityType.Builder.of(ArashRift::new, MobCategory.MISC)
                    .sized(1f, 1f)
                    .clientTrackingRange(16)
                    .updateInterval(4)
                    .noSave()
                    .build(Ids.entity("arash_rift")));

    /**
     * updateInterval(40) syncs position only every two seconds. That suits an entity that is never
     * saved and is seen from up to 24 chunks, or 384 blocks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ArashGalaxy>> ARASH_GALAXY =
            ENTITIES.register("arash_galaxy", () -> EntityType.Builder.of(ArashGalaxy::new, MobCategory.MISC)
                    .sized(1f, 1f)
                    .clientTrackingRange(24)
                    .updateInterval(40)
                    .noSave()
                    .fireImmune()
                    .build(Ids.entity("arash_galaxy")));

    /**
     * Same range as ARASH_GALAXY but synced four times as often, every 10 ticks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ArashMeteor>> ARASH_METEOR =
            ENTITIES.register("arash_meteor", () -> EntityType.Builder.of(ArashMeteor::new, MobCategory.MISC)
                    .sized(1f, 1f)
                    .clientTrackingRange(24)
                    .updateInterval(10)
                    .noSave()
                    .fireImmune()
                    .build(Ids.entity("arash_meteor")));

    /** Attributes for the living mobs. */
    public static void attributes(final EntityAttributeCreationEvent event) {
        // Nineteen types get attribute sets here. The seven registered types left out are
        // ENERGY_DAGGER, ENERGY_ARROW, ROTTEN_ROOT, CAMP_STONE, ARASH_RIFT, ARASH_GALAXY and
        // ARASH_METEOR. The game demands an attribute set only for living entities.
        event.put(ARASH.get(), Arash.createAttributes().build());
        event.put(CAMP_DWELLER.get(), CampDweller.createAttributes().build());
        event.put(CAMP_VICTIM.get(), CampVictim.createAttributes().build());
        event.put(RAVEN.get(), Raven.createAttributes().build());
        event.put(AIGORTHAL.get(), Aigorthal.createAttributes().build());
        event.put(MOUNTAIN_ENTITY.get(), MountainEntity.createAttributes().build());
        // The list includes MISC types such as this one. A type's need for attributes follows from
        // it being a living entity, not from its spawn category.
        event.put(MOUNTAIN_ROOT.get(), MountainRoot.createAttributes().build());
        event.put(MOUNTAIN_VICTIM.get(), MountainVictim.createAttributes().build());
        event.put(FALKRETH.get(), Falkreth.createAttributes().build());
        event.put(PRIEST.get(), Priest.createAttributes().build());
        event.put(CHAINED_SMILE.get(), ChainedSmile.createAttributes().build());
        event.put(ROTTEN.get(), Rotten.createAttributes().build());
        event.put(THALAGHOR.get(), Thalaghor.createAttributes().build());
        event.put(BLOOD_MUTANT.get(), BloodMutant.createAttributes().build());
        event.put(SILENT_WHISPERER.get(), SilentWhisperer.createAttributes().build());
        event.put(BLOOD_WOLF.get(), BloodWolf.createAttributes().build());
        event.put(RUIN_WHISPERER.get(), RuinWhisperer.createAttributes().build());
        event.put(ARMORED_WHISPERER.get(), ArmoredWhisperer.createAttributes().build());
        event.put(ECHO_WHISPERER.get(), EchoWhisperer.createAttributes().build());
    }

    /** Natural spawn placement rules for the monsters. */
    public static void spawnPlacements(final RegisterSpawnPlacementsEvent event) {
        // ON_GROUND needs a valid block below and free space at the spot.
        // MOTION_BLOCKING_NO_LEAVES takes the surface height while ignoring leaves, so surface
        // spawns land under tree canopies, not on top of them. checkAnyLightMonsterSpawnRules
        // rejects only Peaceful difficulty and the general mob spawn checks, so light level does
        // not matter. REPLACE discards any placement already registered for the type instead of
        // combining with it.
        event.register(BLOOD_WOLF.get(), SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Monster::checkAnyLightMonsterSpawnRules,
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
        event.register(RUIN_WHISPERER.get(), SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Monster::checkAnyLightMonsterSpawnRules,
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
        event.register(ARMORED_WHISPERER.get(), SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Monster::checkAnyLightMonsterSpawnRules,
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
        event.register(THALAGHOR.get(), SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Monster::checkAnyLightMonsterSpawnRules,
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
        event.register(MOUNTAIN_ENTITY.get(), SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Monster::checkAnyLightMonsterSpawnRules,
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
        // The rule checks only the block below and free space, so a type this large still needs
        // room for its whole 5 by 10 box, or the spawn attempt fails.
        event.register(FALKRETH.get(), SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Monster::checkAnyLightMonsterSpawnRules,
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
        event.register(PRIEST.get(), SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Monster::checkAnyLightMonsterSpawnRules,
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
        event.register(CHAINED_SMILE.get(), SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Monster::checkAnyLightMonsterSpawnRules,
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
        event.register(ROTTEN.get(), SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Monster::checkAnyLightMonsterSpawnRules,
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
        // Only this entry uses checkMonsterSpawnRules. On top of the difficulty check, that rule
        // requires a dark enough spot, so this type spawns only where ordinary hostile mobs could.
        event.register(BLOOD_MUTANT.get(), SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Monster::checkMonsterSpawnRules,
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
        event.register(SILENT_WHISPERER.get(), SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Monster::checkAnyLightMonsterSpawnRules,
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
        // Eleven of the twelve entries share the light-independent rule. MONSTER types with no
        // entry here, such as CAMP_DWELLER, get no ground placement from this method.
        event.register(ECHO_WHISPERER.get(), SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Monster::checkAnyLightMonsterSpawnRules,
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
    }

}
