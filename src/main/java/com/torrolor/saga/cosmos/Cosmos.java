/*
 * Declares the keys, registry entries and creative-tab contents for the Neptune, Krickles and
 * Gandi content as static fields, so loading the class runs every registration in textual order.
 * Blocks are handed the shared TAB list, and the item helper appends each registered item to it.
 * The creative tab reads that list only when it builds its display, so its order is the order in
 * which entries were appended. Calling init forces this class to initialize. attributes later
 * resolves the two living entity types and gives each its attribute map.
 */
package com.torrolor.saga.cosmos;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.compat.Ids;
import com.torrolor.saga.compat.item.DeferredSpawnEggItem;
import com.torrolor.saga.cosmos.block.CrystalShardBlock;
import com.torrolor.saga.cosmos.block.GandiRelayBlock;
import com.torrolor.saga.cosmos.block.SparkleBlock;
import com.torrolor.saga.cosmos.block.SparkleLeavesBlock;
import com.torrolor.saga.cosmos.world.KricklesBiomeSource;
import com.torrolor.saga.cosmos.world.KricklesGenerator;
import com.torrolor.saga.cosmos.world.NeptuneBiomeSource;
import com.torrolor.saga.cosmos.world.NeptuneGenerator;
import com.torrolor.saga.registry.AosoBlocks;
import com.torrolor.saga.registry.AosoCreativeTabs;
import com.torrolor.saga.registry.AosoEntities;
import com.torrolor.saga.registry.AosoItems;
import com.torrolor.saga.registry.AosoParticles;
import com.torrolor.saga.registry.AosoWorld;
import com.mojang.serialization.MapCodec;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.TransparentBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.WoodType;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;

/**
 * Registrations for Neptune and the Krickles: dimensions, biomes, worldgen
 * codecs, blocks, items, entities and the creative tab.
 */
public final class Cosmos {
    private Cosmos() {
    }

    /**
     * Ordered list of suppliers that the creative tab walks when it fills its display, so the
     * insertion order here sets the tab order. It must stay declared above every field that passes
     * or appends to it: static initializers run top to bottom, and a field placed above this one
     * would see TAB still null. An ArrayList keeps duplicates, so adding the same supplier twice
     * lists it twice.
     */
    public static final List<Supplier<? extends ItemLike>> TAB = new ArrayList<>();

    // ---- Levels -----------------------------------------------------------

    public static final ResourceKey<Level> NEPTUNE = ResourceKey.create(Registries.DIMENSION, Aoso.id("neptune"));
    /**
     * Dimension keys only name ids under the mod namespace; nothing is registered for them in this
     * class.
     */
    public static final ResourceKey<Level> KRICKLES = ResourceKey.create(Registries.DIMENSION, Aoso.id("krickles"));
    public static final ResourceKey<Level> GANDI_ORB = ResourceKey.create(Registries.DIMENSION, Aoso.id("gandi_orb"));

    // ---- Biomes -----------------------------------------------------------

    public static final ResourceKey<Biome> NEPTUNE_PLAINS = biome("neptune_plains");
    /**
     * Each biome key is built through the biome helper below, which runs during static
     * initialization because these fields are declared before it textually yet call a static
     * method.
     */
    public static final ResourceKey<Biome> NEPTUNE_CRYSTALS = biome("neptune_crystals");
    public static final ResourceKey<Biome> NEPTUNE_RUINS = biome("neptune_ruins");
    public static final ResourceKey<Biome> KRICKLES_MEADOW = biome("krickles_meadow");
    public static final ResourceKey<Biome> KRICKLES_GROVE = biome("krickles_grove");
    public static final ResourceKey<Biome> KRICKLES_KINGDOM = biome("krickles_kingdom");

    /**
     * Wraps the id in a key for the biome registry; the key refers to a biome without creating or
     * registering one.
     */
    private static ResourceKey<Biome> biome(String path) {
        return ResourceKey.create(Registries.BIOME, Aoso.id(path));
    }

    // ---- Worldgen ---------------------------------------------------------

    public static final DeferredHolder<MapCodec<? extends ChunkGenerator>, MapCodec<NeptuneGenerator>> NEPTUNE_GENERATOR =
            AosoWorld.CHUNK_GENERATORS.register("neptune", () -> NeptuneGenerator.CODEC);
    /**
     * The same path "neptune" is used for the generator and the biome source, which do not clash
     * because they go into two separate deferred registers; the supplier simply hands back the
     * existing static CODEC.
     */
    public static final DeferredHolder<MapCodec<? extends BiomeSource>, MapCodec<NeptuneBiomeSource>> NEPTUNE_BIOME_SOURCE =
            AosoWorld.BIOME_SOURCES.register("neptune", () -> NeptuneBiomeSource.CODEC);
    public static final DeferredHolder<MapCodec<? extends ChunkGenerator>, MapCodec<KricklesGenerator>> KRICKLES_GENERATOR =
            AosoWorld.CHUNK_GENERATORS.register("krickles", () -> KricklesGenerator.CODEC);
    public static final DeferredHolder<MapCodec<? extends BiomeSource>, MapCodec<KricklesBiomeSource>> KRICKLES_BIOME_SOURCE =
            AosoWorld.BIOME_SOURCES.register("krickles", () -> KricklesBiomeSource.CODEC);

    /**
     * The false argument leaves the particle type's override-limiter flag off.
     */
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> SPARKLE =
            AosoParticles.PARTICLES.register("sparkle", () -> new SimpleParticleType(false));

    // ---- Blocks -----------------------------------------------------------

    public static final DeferredBlock<Block> NEPTUNE_FROST = AosoBlocks.block("neptune_frost",
            () -> new Block(Ids.blockCopy(Blocks.SNOW_BLOCK).mapColor(MapColor.ICE)
                    .strength(0.6F).sound(SoundType.POWDER_SNOW)), TAB);

    public static final DeferredBlock<Block> NEPTUNE_ROCK = AosoBlocks.block("neptune_rock",
            () -> new Block(AosoBlocks.stone(MapColor.COLOR_BLUE, 1.6F)), TAB);
    public static final AosoBlocks.StoneFamily NEPTUNE_ROCK_BRICKS = AosoBlocks.family("neptune_rock_bricks",
            "neptune_rock_brick", () -> AosoBlocks.stone(MapColor.COLOR_BLUE, 2.0F), true, TAB);

    /**
     * The light lambda ignores its state argument, so every crystal block emits level 7 whatever
     * its state; the brick variant below does the same at level 4.
     */
    public static final DeferredBlock<TransparentBlock> NEPTUNE_CRYSTAL = AosoBlocks.block("neptune_crystal",
            () -> new TransparentBlock(Ids.blockCopy(Blocks.GLASS).mapColor(MapColor.COLOR_LIGHT_BLUE)
                    .strength(1.2F).sound(SoundType.AMETHYST).lightLevel(s -> 7)), TAB);
    public static final DeferredBlock<TransparentBlock> NEPTUNE_CRYSTAL_BRICKS = AosoBlocks.block("neptune_crystal_bricks",
            () -> new TransparentBlock(Ids.blockCopy(Blocks.GLASS).mapColor(MapColor.COLOR_LIGHT_BLUE)
                    .strength(1.5F).sound(SoundType.AMETHYST).lightLevel(s -> 4)), TAB);

    public static final DeferredBlock<Block> ANCIENT_STONE = AosoBlocks.block("ancient_stone",
            () -> new Block(AosoBlocks.stone(MapColor.COLOR_LIGHT_GRAY, 1.5F)), TAB);
    public static final AosoBlocks.StoneFamily ANCIENT_STONE_BRICKS = AosoBlocks.family("ancient_stone_bricks",
            "ancient_stone_brick", () -> AosoBlocks.stone(MapColor.COLOR_LIGHT_GRAY, 1.8F), true, TAB);
    public static final DeferredBlock<Block> CRACKED_ANCIENT_STONE_BRICKS = AosoBlocks.block("cracked_ancient_stone_bricks",
            () -> new Block(AosoBlocks.stone(MapColor.COLOR_LIGHT_GRAY, 1.6F)), TAB);
    public static final DeferredBlock<Block> ENGRAVED_ANCIENT_STONE = AosoBlocks.block("engraved_ancient_stone",
            () -> new Block(AosoBlocks.stone(MapColor.COLOR_LIGHT_GRAY, 1.8F)), TAB);

    /**
     * The extra constructor argument differs between the frostgrass and the crystal, which pass
     * 260 and 6.
     */
    public static final DeferredBlock<SparkleBlock> KRICKLES_FROSTGRASS = AosoBlocks.block("krickles_frostgrass",
            () -> new SparkleBlock(Ids.blockCopy(Blocks.GRASS_BLOCK).mapColor(MapColor.SNOW)
                    .sound(SoundType.GRASS), 260), TAB);
    public static final DeferredBlock<Block> KRICKLES_SOIL = AosoBlocks.block("krickles_soil",
            () -> new Block(Ids.blockCopy(Blocks.DIRT).mapColor(MapColor.CLAY)), TAB);

    public static final DeferredBlock<Block> KRICKLES_STONE = AosoBlocks.block("krickles_stone",
            () -> new Block(AosoBlocks.stone(MapColor.QUARTZ, 1.5F)), TAB);
    public static final AosoBlocks.StoneFamily KRICKLES_STONE_BRICKS = AosoBlocks.family("krickles_stone_bricks",
            "krickles_stone_brick", () -> AosoBlocks.stone(MapColor.QUARTZ, 2.0F), true, TAB);
    public static final AosoBlocks.StoneFamily POLISHED_KRICKLES_STONE = AosoBlocks.family("polished_krickles_stone",
            "polished_krickles_stone", () -> AosoBlocks.stone(MapColor.QUARTZ, 2.0F), false, TAB);
    public static final AosoBlocks.StoneFamily KRICKLES_ROOF_TILES = AosoBlocks.family("krickles_roof_tiles",
            "krickles_roof_tile", () -> AosoBlocks.stone(MapColor.COLOR_LIGHT_BLUE, 1.8F), false, TAB);

    public static final DeferredBlock<SparkleBlock> KRICKLES_CRYSTAL = AosoBlocks.block("krickles_crystal",
            () -> new SparkleBlock(Ids.blockCopy(Blocks.AMETHYST_BLOCK).mapColor(MapColor.SNOW)
                    .lightLevel(s -> 13), 6), TAB);
    public static final DeferredBlock<CrystalShardBlock> KRICKLES_SHARD = AosoBlocks.block("krickles_shard",
            () -> new CrystalShardBlock(Ids.blockCopy(Blocks.AMETHYST_CLUSTER).mapColor(MapColor.SNOW)
                    .lightLevel(s -> 9).pushReaction(PushReaction.POPPED)), TAB);

    /**
     * Uses the birch wood type for the silverwood set, with the snow map colour and the shared TAB
     * list passed to the wood helper.
     */
    public static final AosoBlocks.WoodFamily SILVERWOOD = AosoBlocks.wood("silverwood", MapColor.SNOW,
            WoodType.BIRCH, true, TAB);
    public static final DeferredBlock<SparkleLeavesBlock> SILVERWOOD_LEAVES = AosoBlocks.block("silverwood_leaves",
            () -> new SparkleLeavesBlock(Ids.blockCopy(Blocks.BIRCH_LEAVES).mapColor(MapColor.SNOW)), TAB);

    public static final DeferredBlock<Block> CHISELED_KRICKLES_STONE = AosoBlocks.block("chiseled_krickles_stone",
            () -> new Block(AosoBlocks.stone(MapColor.QUARTZ, 2.0F)), TAB);
    public static final DeferredBlock<RotatedPillarBlock> KRICKLES_PILLAR = AosoBlocks.block("krickles_pillar",
            () -> new RotatedPillarBlock(AosoBlocks.stone(MapColor.QUARTZ, 2.0F)), TAB);
    public static final DeferredBlock<Block> GILDED_KRICKLES_STONE = AosoBlocks.block("gilded_krickles_stone",
            () -> new Block(AosoBlocks.stone(MapColor.GOLD, 2.0F)), TAB);
    public static final AosoBlocks.StoneFamily KRICKLES_PLASTER = AosoBlocks.family("krickles_plaster",
            "krickles_plaster", () -> AosoBlocks.stone(MapColor.TERRACOTTA_WHITE, 1.0F), false, TAB);
    public static final AosoBlocks.StoneFamily KRICKLES_SLATE = AosoBlocks.family("krickles_slate",
            "krickles_slate", () -> AosoBlocks.stone(MapColor.COLOR_BLACK, 2.5F), true, TAB);

    // ---- Gandi ------------------------------------------------------------

    public static final DeferredBlock<TransparentBlock> GANDI_GLASS = AosoBlocks.block("gandi_glass",
            () -> new TransparentBlock(Ids.blockCopy(Blocks.GLASS).strength(-1.0F, 3_600_000.0F).noLootTable()) {
                // A negative hardness makes this glass unbreakable by players in survival, and the
                // very large blast resistance keeps explosions from removing it. Returning
                // INVISIBLE from getRenderShape stops the block model from being drawn, while the
                // block is still present in the world.
                @Override
                protected RenderShape getRenderShape(BlockState state) {
                    return RenderShape.INVISIBLE;
                }
            }, TAB);
    /**
     * Shares the unbreakable, loot-free glass settings of the invisible glass, but is rendered
     * normally, glows at level 11 and uses amethyst sounds.
     */
    public static final DeferredBlock<GandiRelayBlock> GANDI_RELAY = AosoBlocks.block("gandi_relay",
            () -> new GandiRelayBlock(Ids.blockCopy(Blocks.GLASS).strength(-1.0F, 3_600_000.0F).noLootTable()
                    .lightLevel(s -> 11).sound(SoundType.AMETHYST)), TAB);
    /**
     * Registered through the item helper declared further down, so it also lands in TAB. It stacks
     * to one and also serves as the creative tab icon.
     */
    public static final DeferredItem<GandiOrbItem> GANDI_ORB_ITEM = item("gandi_orb",
            () -> new GandiOrbItem(Ids.itemProps().stacksTo(1).rarity(Rarity.RARE)));

    /**
     * updateInterval(1) sends position updates every tick within a 16-chunk tracking range, and
     * fireImmune keeps fire and lava from damaging it.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<Gandi>> GANDI =
            AosoEntities.ENTITIES.register("gandi", () -> EntityType.Builder.of(Gandi::new, MobCategory.MISC)
                    .sized(0.6F, 1.9F).eyeHeight(1.7F).clientTrackingRange(16).updateInterval(1)
                    .fireImmune().build(Ids.entity("gandi")));
    /**
     * noSummon keeps this type out of the summon command, and the tiny hitbox with 20-tick updates
     * suits an entity that is only created by code.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<Seat>> SEAT =
            AosoEntities.ENTITIES.register("seat", () -> EntityType.Builder.of(Seat::new, MobCategory.MISC)
                    .sized(0.2F, 0.2F).noSummon().clientTrackingRange(8).updateInterval(20)
                    .build(Ids.entity("seat")));

    // ---- The Krickles folk ------------------------------------------------

    public static final DeferredHolder<EntityType<?>, EntityType<KricklesFolk>> KRICKLES_FOLK =
            AosoEntities.ENTITIES.register("krickles_folk", () -> EntityType.Builder.of(KricklesFolk::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.95F).clientTrackingRange(10).build(Ids.entity("krickles_folk")));
    /**
     * The spawn egg holds the entity holder rather than the resolved type, so the type is looked
     * up only when the egg needs it. The two hex values are its primary and secondary colours.
     */
    public static final DeferredItem<DeferredSpawnEggItem> KRICKLES_FOLK_SPAWN_EGG =
            item("krickles_folk_spawn_egg",
                    () -> new DeferredSpawnEggItem(KRICKLES_FOLK, 0xF2EFE6, 0x8FB4E0, Ids.itemProps()));

    /**
     * Registers the factory with the shared item register, then appends the resulting holder to
     * TAB before returning it. Because the holder is appended, not the item, the tab resolves the
     * item only when it displays its contents.
     */
    private static <I extends Item> DeferredItem<I> item(String path, Supplier<I> factory) {
        DeferredItem<I> item = AosoItems.ITEMS.register(path, factory);
        TAB.add(item);
        return item;
    }

    // ---- Creative tab -----------------------------------------------------

    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> CREATIVE_TAB =
            AosoCreativeTabs.TABS.register("cosmos", () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.aoso.cosmos"))
                    .icon(() -> new ItemStack(GANDI_ORB_ITEM.get()))
                    .withTabsBefore(AosoCreativeTabs.ARSENAL.getKey())
                    .displayItems((params, output) -> TAB.forEach(s -> output.accept(s.get())))
                    .build());

    /**
     * The body is empty on purpose. Calling any static method of this class makes the JVM
     * initialize it, which runs every static field above and queues all the registrations. It
     * therefore needs to be called before the deferred registers are attached.
     */
    public static void init() {
    }

    /**
     * Calls get() on both holders, so it must only run after the entity registry has been filled.
     * Only the two living types receive attributes; SEAT is given none here.
     */
    public static void attributes(EntityAttributeCreationEvent event) {
        event.put(GANDI.get(), Gandi.createAttributes().build());
        event.put(KRICKLES_FOLK.get(), KricklesFolk.createAttributes().build());
    }
}
