/*
 * Registers this content at class load: six citizen sounds among fifteen in all, four entity
 * types, four spawn eggs, then offers helpers that drop those mobs into generated structures and
 * hooks that feed their attributes and natural spawn rules to loader events. Static fields
 * initialise in source order, so the entity holders exist before the egg fields that refer to
 * them. Structure builders call the placement helpers with a Writer; each helper funnels into
 * place, which positions the mob, lets it finalise, pins it, applies per-kind dressing and hands
 * it to the writer.
 */
package com.torrolor.saga.steam;

import com.torrolor.saga.compat.Ids;
import com.torrolor.saga.compat.item.DeferredSpawnEggItem;
import com.torrolor.saga.cosmos.world.Writer;
import com.torrolor.saga.registry.AosoEntities;
import com.torrolor.saga.registry.AosoItems;
import com.torrolor.saga.registry.AosoSounds;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;

/**
 * The steam city's people and machines: sounds, entity types, spawn eggs and structure
 * placement for automatons, brass merchants, cogbirds and citizens.
 */
public final class SteamFolk {

    /**
     * Holds only static registrations and helpers, so it is never instantiated.
     */
    private SteamFolk() {
    }

    // --- Sounds ------------------------------------------------------------

    private static DeferredHolder<SoundEvent, SoundEvent> sound(String path) {
        // All sound paths pass through this one call, so each field's path is the id it is
        // registered under.
        return AosoSounds.register(path);
    }

    /** The automaton. */
    public static final DeferredHolder<SoundEvent, SoundEvent> AUTOMATON_AMBIENT = sound("entity.automaton.ambient");
    public static final DeferredHolder<SoundEvent, SoundEvent> AUTOMATON_HURT = sound("entity.automaton.hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> AUTOMATON_DEATH = sound("entity.automaton.death");
    public static final DeferredHolder<SoundEvent, SoundEvent> AUTOMATON_STEP = sound("entity.automaton.step");
    public static final DeferredHolder<SoundEvent, SoundEvent> AUTOMATON_PUNCH = sound("entity.automaton.punch");

    /** The brass merchant. */
    public static final DeferredHolder<SoundEvent, SoundEvent> MERCHANT_AMBIENT = sound("entity.brass_merchant.ambient");
    public static final DeferredHolder<SoundEvent, SoundEvent> MERCHANT_TRADE = sound("entity.brass_merchant.trade");
    public static final DeferredHolder<SoundEvent, SoundEvent> MERCHANT_YES = sound("entity.brass_merchant.yes");
    public static final DeferredHolder<SoundEvent, SoundEvent> MERCHANT_NO = sound("entity.brass_merchant.no");

    /** The cogbird. */
    public static final DeferredHolder<SoundEvent, SoundEvent> COGBIRD_AMBIENT = sound("entity.cogbird.ambient");
    public static final DeferredHolder<SoundEvent, SoundEvent> COGBIRD_HURT = sound("entity.cogbird.hurt");

    /** Citizen voices and hurt sounds. */
    public static final DeferredHolder<SoundEvent, SoundEvent> CITIZEN_MALE = sound("entity.citizen.male");
    public static final DeferredHolder<SoundEvent, SoundEvent> CITIZEN_FEMALE = sound("entity.citizen.female");
    public static final DeferredHolder<SoundEvent, SoundEvent> CITIZEN_CHILD = sound("entity.citizen.child");
    public static final DeferredHolder<SoundEvent, SoundEvent> CITIZEN_MALE_HURT = sound("entity.citizen.male_hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> CITIZEN_FEMALE_HURT = sound("entity.citizen.female_hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> CITIZEN_CHILD_HURT = sound("entity.citizen.child_hurt");

    // --- Entities ----------------------------------------------------------

    public static final DeferredHolder<EntityType<?>, EntityType<Automaton>> AUTOMATON =
            AosoEntities.ENTITIES.register("automaton", () -> EntityType.Builder
                    .of(Automaton::new, MobCategory.CREATURE)
                    .sized(0.8f, 2.0f)
                    .eyeHeight(1.7f)
                    .clientTrackingRange(10)
                    .build(Ids.entity("automaton")));

    /**
     * The merchant shares the automaton's box, eye height and tracking range; only the class and
     * id differ.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<BrassMerchant>> BRASS_MERCHANT =
            AosoEntities.ENTITIES.register("brass_merchant", () -> EntityType.Builder
                    .of(BrassMerchant::new, MobCategory.CREATURE)
                    .sized(0.8f, 2.0f)
                    .eyeHeight(1.7f)
                    .clientTrackingRange(10)
                    .build(Ids.entity("brass_merchant")));

    /**
     * A small ambient creature: a 0.45 cube box, with a shorter tracking range than the others.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<Cogbird>> COGBIRD =
            AosoEntities.ENTITIES.register("cogbird", () -> EntityType.Builder
                    .of(Cogbird::new, MobCategory.AMBIENT)
                    .sized(0.45f, 0.45f)
                    .eyeHeight(0.3f)
                    .clientTrackingRange(8)
                    .build(Ids.entity("cogbird")));

    /**
     * Citizens get a slimmer, player-sized box rather than the 0.8 by 2.0 of the automaton and
     * merchant.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<Citizen>> CITIZEN =
            AosoEntities.ENTITIES.register("citizen", () -> EntityType.Builder
                    .of(Citizen::new, MobCategory.CREATURE)
                    .sized(0.6f, 1.8f)
                    .eyeHeight(1.62f)
                    .clientTrackingRange(10)
                    .build(Ids.entity("citizen")));

    // --- Spawn eggs --------------------------------------------------------

    private static <I extends Item> DeferredItem<I> item(String path, Supplier<I> factory) {
        // Every egg is both registered and added to the creative tab here, so an egg made through
        // this helper cannot be left out of the tab.
        DeferredItem<I> egg = AosoItems.ITEMS.register(path, factory);
        SteamCity.TAB.add(egg);
        return egg;
    }

    /**
     * The entity holder itself is passed, not its value, because the type is not yet registered
     * while these fields initialise; the two hex ints are the egg's two colours.
     */
    public static final DeferredItem<DeferredSpawnEggItem> AUTOMATON_EGG =
            item("automaton_spawn_egg", () -> new DeferredSpawnEggItem(
                    AUTOMATON, 0xC0902E, 0xFF8A1A, Ids.itemProps()));

    public static final DeferredItem<DeferredSpawnEggItem> MERCHANT_EGG =
            item("brass_merchant_spawn_egg", () -> new DeferredSpawnEggItem(
                    BRASS_MERCHANT, 0x6A1414, 0xC0902E, Ids.itemProps()));

    public static final DeferredItem<DeferredSpawnEggItem> CITIZEN_EGG =
            item("citizen_spawn_egg", () -> new DeferredSpawnEggItem(
                    CITIZEN, 0x2A4A7A, 0xE0AC85, Ids.itemProps()));

    public static final DeferredItem<DeferredSpawnEggItem> COGBIRD_EGG =
            item("cogbird_spawn_egg", () -> new DeferredSpawnEggItem(
                    COGBIRD, 0xDCB050, 0xC86A3A, Ids.itemProps()));

    /**
     * Calling this forces the class to load, which runs every static initialiser above and queues
     * all registrations; it must run before the deferred registers are processed.
     */
    public static void init() {
        // Class loading triggers registration.
    }

    // --- Placement ----------------------------------------------------------

    /**
     * Drops a living thing into a generated structure: positioned, given one turn of
     * {@code finalizeSpawn} to do its own dressing, and marked to stay put. Nothing is placed
     * outside the writer's area.
     */
    private static <M extends net.minecraft.world.entity.Mob> void place(Writer w,
                                                                         EntityType<M> type, double x, double y, double z, float yaw,
                                                                         java.util.function.Consumer<M> dress) {
        // Only x and z are tested, floored first so negative coordinates land in the right block:
        // x = -0.5 floors to -1, where a plain int cast would give 0.
        if (!w.in((int) Math.floor(x), (int) Math.floor(z))) return;
        M mob = type.create(w.level.getLevel(), EntitySpawnReason.EVENT);
        // A null from create simply skips the placement, with nothing added.
        if (mob == null) return;
        mob.snapTo(x, y, z, yaw, 0f);
        // Head and body yaw are set alongside snapTo so the mob faces the given direction from its
        // first tick instead of turning into it.
        mob.yHeadRot = yaw;
        mob.yBodyRot = yaw;
        // Difficulty is taken at the spawn position, and the reason is STRUCTURE with no group
        // data.
        mob.finalizeSpawn(w.level,
                w.level.getCurrentDifficultyAt(BlockPos.containing(x, y, z)),
                EntitySpawnReason.STRUCTURE, null);
        // Marked persistent so structure-placed mobs do not despawn when players leave.
        mob.setPersistenceRequired();
        // Dressing runs after finalizeSpawn, so anything it sets overrides what finalizeSpawn
        // chose.
        dress.accept(mob);
        w.add(mob);
    }

    /** An automaton, facing {@code face}. */
    static void automaton(Writer w, int x, int y, int z, float face) {
        // The half-block offsets centre the mob in its block; automatons need no dressing.
        place(w, AUTOMATON.get(), x + 0.5, y, z + 0.5, face, a -> {
        });
    }

    /** A merchant whose stall is the block it stands on. */
    static void merchant(Writer w, int x, int y, int z, float face) {
        // The stall is recorded as the integer spawn block, the same block the merchant was
        // centred in.
        place(w, BRASS_MERCHANT.get(), x + 0.5, y, z + 0.5, face, m -> m.setStall(new BlockPos(x, y, z)));
    }

    /**
     * A citizen homed where it stands, roaming within {@code wander}. Its look is picked from
     * the position: one of {@code trades} when any are given, else one of twenty.
     */
    static void citizen(Writer w, int x, int y, int z, float face, int wander, int... trades) {
        // The look depends only on position, so the same block always yields the same citizen;
        // floorMod keeps the index non-negative for negative hashes, e.g. a seed of -3 with eight
        // trades gives index 5.
        long seed = Writer.hash(x * 31L + y, z, 0x19C9);
        int trade = trades.length == 0 ? Math.floorMod(seed, 20)
                : trades[Math.floorMod(seed, trades.length)];
        place(w, CITIZEN.get(), x + 0.5, y, z + 0.5, face, c -> {
            c.setLook(trade);
            c.equipFor();
            // Home is the spawn block itself, and wander is the roaming range handed on from the
            // caller, e.g. 8 for factory workers.
            c.setHome(new BlockPos(x, y, z), wander);
        });
    }

    /** A wound-up little bird. */
    static void cogbird(Writer w, int x, int y, int z) {
        // Cogbirds always face yaw 0 and get no dressing.
        place(w, COGBIRD.get(), x + 0.5, y, z + 0.5, 0f, b -> {
        });
    }

    // --- Registry wiring ----------------------------------------------------

    public static void attributes(EntityAttributeCreationEvent event) {
        // One attribute set per entity type registered above, each built from that class's own
        // builder.
        event.put(AUTOMATON.get(), Automaton.createAttributes().build());
        event.put(BRASS_MERCHANT.get(), BrassMerchant.createAttributes().build());
        event.put(COGBIRD.get(), Cogbird.createAttributes().build());
        event.put(CITIZEN.get(), Citizen.createAttributes().build());
    }

    public static void spawnPlacements(RegisterSpawnPlacementsEvent event) {
        // Only cogbirds and automatons get natural spawn rules: cogbirds with no placement
        // restriction, automatons on the ground, both on the leaf-ignoring heightmap; REPLACE
        // overwrites any rule registered earlier for the same type.
        event.register(COGBIRD.get(), SpawnPlacementTypes.NO_RESTRICTIONS,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Mob::checkMobSpawnRules,
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
        event.register(AUTOMATON.get(), SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Mob::checkMobSpawnRules,
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
    }
}
