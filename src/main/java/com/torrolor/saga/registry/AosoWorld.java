/*
 * Registers custom world-generation codecs, two chunk ticket types and two block entity types
 * through NeoForge deferred registers, and defines resource keys for the two sector dimensions and
 * their biomes. Each DeferredRegister collects suppliers as its static holder fields initialise,
 * and nothing is built until register hooks the registers to the mod event bus and the registry
 * events fire. The codec entries let dimension and worldgen data name the generators, biome
 * sources, features and placement by their registered ids. The keys only name entries and create
 * nothing.
 */
package com.torrolor.saga.registry;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.block.SealAltarBlockEntity;
import com.torrolor.saga.block.SealSocketBlockEntity;
import com.torrolor.saga.world.BloodSectorBiomeSource;
import com.torrolor.saga.world.BloodSectorGenerator;
import com.torrolor.saga.world.ObeliskFeature;
import com.torrolor.saga.world.OrchardRowsPlacement;
import com.torrolor.saga.world.SealDomainFeature;
import com.torrolor.saga.world.WhisperSectorBiomeSource;
import com.torrolor.saga.world.WhisperSectorGenerator;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.placement.PlacementModifier;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The world layer: chunk generators, biome sources, features, placements,
 * chunk tickets and block entities of the two sectors, plus their keys.
 */
public final class AosoWorld {

    /**
     * Holds only static registrations and keys, so it is never instantiated.
     */
    private AosoWorld() {
    }

    /**
     * Each register is bound to the literal namespace "aoso", so an entry registered as
     * "whisper_sector" below becomes aoso:whisper_sector in the chunk generator registry.
     */
    public static final DeferredRegister<MapCodec<? extends ChunkGenerator>> CHUNK_GENERATORS =
            DeferredRegister.create(Registries.CHUNK_GENERATOR, "aoso");
    public static final DeferredRegister<MapCodec<? extends BiomeSource>> BIOME_SOURCES =
            DeferredRegister.create(Registries.BIOME_SOURCE, "aoso");
    public static final DeferredRegister<MapCodec<? extends Feature<?>>> FEATURES =
            DeferredRegister.create(Registries.FEATURE_TYPE, "aoso");
    public static final DeferredRegister<MapCodec<? extends PlacementModifier>> PLACEMENTS =
            DeferredRegister.create(Registries.PLACEMENT_MODIFIER_TYPE, "aoso");
    public static final DeferredRegister<TicketType> TICKETS =
            DeferredRegister.create(Registries.TICKET_TYPE, "aoso");

    /**
     * Both ticket types are built with identical constructor arguments, so they behave alike and
     * differ only by registry name; their suppliers run during registration, not when the class
     * loads.
     */
    public static final DeferredHolder<TicketType, TicketType> ARASH_TICKET = TICKETS.register(
            "arash", () -> new TicketType(0L, 6));

    public static final DeferredHolder<TicketType, TicketType> SIVAROS_TICKET = TICKETS.register(
            "sivaros", () -> new TicketType(0L, 6));
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "aoso");

    /**
     * Codec entries register the generator or biome source class's static CODEC under a name;
     * whisper_sector can serve as both a generator id and a biome source id because each registry
     * keeps its own set of ids.
     */
    public static final DeferredHolder<MapCodec<? extends ChunkGenerator>, MapCodec<WhisperSectorGenerator>> WHISPER_GENERATOR =
            CHUNK_GENERATORS.register("whisper_sector", () -> WhisperSectorGenerator.CODEC);
    public static final DeferredHolder<MapCodec<? extends BiomeSource>, MapCodec<WhisperSectorBiomeSource>> WHISPER_BIOMES =
            BIOME_SOURCES.register("whisper_sector", () -> WhisperSectorBiomeSource.CODEC);

    public static final DeferredHolder<MapCodec<? extends ChunkGenerator>, MapCodec<BloodSectorGenerator>> BLOOD_GENERATOR =
            CHUNK_GENERATORS.register("blood_sector", () -> BloodSectorGenerator.CODEC);
    public static final DeferredHolder<MapCodec<? extends BiomeSource>, MapCodec<BloodSectorBiomeSource>> BLOOD_BIOMES =
            BIOME_SOURCES.register("blood_sector", () -> BloodSectorBiomeSource.CODEC);

    public static final DeferredHolder<MapCodec<? extends Feature<?>>, MapCodec<ObeliskFeature>> OBELISK =
            FEATURES.register("obelisk", () -> ObeliskFeature.CODEC);
    public static final DeferredHolder<MapCodec<? extends Feature<?>>, MapCodec<SealDomainFeature>> SEAL_DOMAIN =
            FEATURES.register("seal_domain", () -> SealDomainFeature.CODEC);

    public static final DeferredHolder<MapCodec<? extends PlacementModifier>, MapCodec<OrchardRowsPlacement>> ORCHARD_ROWS =
            PLACEMENTS.register("orchard_rows", () -> OrchardRowsPlacement.CODEC);

    /**
     * AosoBlocks.SEAL_ALTAR.get() runs only when this supplier is called during block entity
     * registration, so that block holder must already be filled by then; the type is valid only
     * for that one block.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SealAltarBlockEntity>> SEAL_ALTAR_BE =
            BLOCK_ENTITIES.register("seal_altar",
                    () -> new BlockEntityType<>(SealAltarBlockEntity::new, AosoBlocks.SEAL_ALTAR.get()));
    /**
     * One block entity type serves both seal socket blocks, so either socket creates a
     * SealSocketBlockEntity.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SealSocketBlockEntity>> SEAL_SOCKET_BE =
            BLOCK_ENTITIES.register("seal_socket",
                    () -> new BlockEntityType<>(SealSocketBlockEntity::new,
                            AosoBlocks.WHISPER_SEAL_SOCKET.get(), AosoBlocks.BLOOD_SEAL_SOCKET.get()));

    // -- The keys: the Whisper Sector ----------------------------------------
    public static final ResourceKey<Level> WHISPER_SECTOR = ResourceKey.create(
            Registries.DIMENSION, Aoso.id("whisper_sector"));
    /**
     * The dimension key and the dimension type key share the id whisper_sector but sit in
     * different registries, so they do not clash.
     */
    public static final ResourceKey<DimensionType> WHISPER_SECTOR_TYPE = ResourceKey.create(
            Registries.DIMENSION_TYPE, Aoso.id("whisper_sector"));

    /**
     * Creating a key through biome does not check that a biome with that id exists.
     */
    public static final ResourceKey<Biome> CLEARING = biome("whisper_clearing");
    public static final ResourceKey<Biome> NORTH_FOREST = biome("whisper_north_forest");
    public static final ResourceKey<Biome> WEST_FOREST = biome("whisper_west_forest");
    public static final ResourceKey<Biome> EAST_WOOD = biome("whisper_east_wood");
    public static final ResourceKey<Biome> ORCHARD = biome("whisper_orchard");
    public static final ResourceKey<Biome> PATH = biome("whisper_path");
    public static final ResourceKey<Biome> GLADE = biome("whisper_glade");
    public static final ResourceKey<Biome> VOID = biome("whisper_void");

    // -- The keys: the Blood Sector ------------------------------------------
    public static final ResourceKey<Level> BLOOD_SECTOR = ResourceKey.create(
            Registries.DIMENSION, Aoso.id("blood_sector"));

    public static final ResourceKey<Biome> BLOOD_MEADOW = biome("blood_meadow");
    public static final ResourceKey<Biome> BLOOD_FOREST = biome("blood_forest");
    public static final ResourceKey<Biome> BLOOD_MOUNTAINS = biome("blood_mountains");
    public static final ResourceKey<Biome> BLOOD_PEAK = biome("blood_peak");
    public static final ResourceKey<Biome> BLOOD_RIVER = biome("blood_river");
    public static final ResourceKey<Biome> BLOOD_CAMP = biome("blood_camp");

    /**
     * Wraps ResourceKey.create with the biome registry, so biome("blood_peak") yields the key for
     * Aoso.id("blood_peak") in Registries.BIOME.
     */
    private static ResourceKey<Biome> biome(String name) {
        return ResourceKey.create(Registries.BIOME, Aoso.id(name));
    }

    /**
     * Must be called once with the mod event bus during construction so that every register
     * listens for its registry event; a register left out here would leave its holders unbound,
     * and get() on them would fail.
     */
    public static void register(IEventBus bus) {
        CHUNK_GENERATORS.register(bus);
        BIOME_SOURCES.register(bus);
        FEATURES.register(bus);
        PLACEMENTS.register(bus);
        TICKETS.register(bus);
        BLOCK_ENTITIES.register(bus);
    }
}
