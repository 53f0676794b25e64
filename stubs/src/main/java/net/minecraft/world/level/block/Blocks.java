// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.level.block;

import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.valueproviders.UniformInt;
import net.minecraft.world.level.block.sounds.AmbientLeavesBlockSoundPlayer;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.block.state.properties.WoodType;
import net.minecraft.world.level.material.Fluids;

/**
 * The vanilla blocks the mod uses, registered as minecraft:<name>. Dyed and copper blocks come in sets
 * ({@code WOOL.white()}, {@code CUT_COPPER.waxed().exposed()}) and the chain is {@code IRON_CHAIN}, as in the
 * generation most files use; the flat names ({@code WHITE_WOOL}, {@code WAXED_CUT_COPPER}, {@code CHAIN}) are another's.
 */
public final class Blocks {
    private Blocks() {}

    private static final List<String> COLOURS = List.of("white", "orange", "magenta", "light_blue", "yellow", "lime", "pink",
            "gray", "light_gray", "cyan", "purple", "blue", "brown", "green", "red", "black");

    public static final Block AIR = block("air", air());
    public static final Block CAVE_AIR = block("cave_air", air());
    public static final LiquidBlock WATER = register("water", p -> new LiquidBlock(Fluids.WATER, p), liquid());
    public static final LiquidBlock LAVA = register("lava", p -> new LiquidBlock(Fluids.LAVA, p), liquid().lightLevel(s -> 15));
    public static final BaseFireBlock FIRE = register("fire", p -> new BaseFireBlock(p) {}, loose().lightLevel(s -> 15));
    /**
     * This gives light 15, where the game's soul fire gives 10. Both fires here are bare
     * BaseFireBlock subclasses, not the game's own fire and soul fire classes.
     */
    public static final BaseFireBlock SOUL_FIRE = register("soul_fire", p -> new BaseFireBlock(p) {}, loose().lightLevel(s -> 15));
    /**
     * Blocks built on p() keep plain default properties, with no hardness, sound or map colour of
     * their own, and block() makes each a bare Block subclass. In the game most of them, stone
     * included, have their own strength and many have their own classes.
     */
    public static final Block STONE = block("stone", p());
    public static final Block ANDESITE = block("andesite", p());
    public static final Block GRANITE = block("granite", p());
    public static final Block POLISHED_GRANITE = block("polished_granite", p());
    public static final Block COBBLESTONE = block("cobblestone", p());
    public static final Block MOSSY_COBBLESTONE = block("mossy_cobblestone", p());
    public static final Block COBBLED_DEEPSLATE = block("cobbled_deepslate", p());
    public static final Block POLISHED_DEEPSLATE = block("polished_deepslate", p());
    public static final Block CHISELED_DEEPSLATE = block("chiseled_deepslate", p());
    public static final Block DEEPSLATE_BRICKS = block("deepslate_bricks", p());
    public static final Block DEEPSLATE_TILES = block("deepslate_tiles", p());
    public static final Block CRACKED_DEEPSLATE_TILES = block("cracked_deepslate_tiles", p());
    public static final Block TUFF = block("tuff", p());
    public static final Block POLISHED_TUFF = block("polished_tuff", p());
    public static final Block TUFF_BRICKS = block("tuff_bricks", p());
    public static final Block CHISELED_TUFF = block("chiseled_tuff", p());
    public static final Block CHISELED_TUFF_BRICKS = block("chiseled_tuff_bricks", p());
    public static final Block BLACKSTONE = block("blackstone", p());
    public static final Block POLISHED_BLACKSTONE = block("polished_blackstone", p());
    public static final Block POLISHED_BLACKSTONE_BRICKS = block("polished_blackstone_bricks", p());
    public static final Block CRACKED_POLISHED_BLACKSTONE_BRICKS = block("cracked_polished_blackstone_bricks", p());
    public static final Block CHISELED_POLISHED_BLACKSTONE = block("chiseled_polished_blackstone", p());
    public static final Block GILDED_BLACKSTONE = block("gilded_blackstone", p());
    public static final Block BRICKS = block("bricks", p());
    public static final Block STONE_BRICKS = block("stone_bricks", p());
    public static final Block CRACKED_STONE_BRICKS = block("cracked_stone_bricks", p());
    public static final Block MOSSY_STONE_BRICKS = block("mossy_stone_bricks", p());
    public static final Block CHISELED_STONE_BRICKS = block("chiseled_stone_bricks", p());
    public static final Block SMOOTH_STONE = block("smooth_stone", p());
    public static final Block SANDSTONE = block("sandstone", p());
    public static final Block SMOOTH_SANDSTONE = block("smooth_sandstone", p());
    public static final Block CUT_SANDSTONE = block("cut_sandstone", p());
    public static final Block CHISELED_SANDSTONE = block("chiseled_sandstone", p());
    public static final Block QUARTZ_BLOCK = block("quartz_block", p());
    public static final Block QUARTZ_BRICKS = block("quartz_bricks", p());
    public static final Block CHISELED_QUARTZ_BLOCK = block("chiseled_quartz_block", p());
    public static final Block SMOOTH_QUARTZ = block("smooth_quartz", p());
    public static final Block CALCITE = block("calcite", p());
    public static final Block DRIPSTONE_BLOCK = block("dripstone_block", p());
    public static final Block MUD_BRICKS = block("mud_bricks", p());
    public static final Block PACKED_MUD = block("packed_mud", p());
    public static final Block PRISMARINE_BRICKS = block("prismarine_bricks", p());
    public static final Block NETHERRACK = block("netherrack", p());
    public static final Block SMOOTH_BASALT = block("smooth_basalt", p());
    /**
     * No light level is set here, while the game's magma block gives light 3.
     */
    public static final Block MAGMA_BLOCK = block("magma_block", p());
    public static final Block TERRACOTTA = block("terracotta", p());
    public static final Block AMETHYST_BLOCK = block("amethyst_block", p());
    public static final Block DEEPSLATE_COPPER_ORE = block("deepslate_copper_ore", p());
    public static final Block GOLD_BLOCK = block("gold_block", p());
    public static final Block IRON_BLOCK = block("iron_block", p());
    public static final Block DIAMOND_BLOCK = block("diamond_block", p());
    public static final Block LAPIS_BLOCK = block("lapis_block", p());
    public static final Block COAL_BLOCK = block("coal_block", p());
    public static final Block RAW_COPPER_BLOCK = block("raw_copper_block", p());
    public static final Block RAW_GOLD_BLOCK = block("raw_gold_block", p());
    public static final Block BOOKSHELF = block("bookshelf", p());
    public static final Block CRAFTING_TABLE = block("crafting_table", p());
    public static final Block CARTOGRAPHY_TABLE = block("cartography_table", p());
    public static final Block FLETCHING_TABLE = block("fletching_table", p());
    public static final Block SMITHING_TABLE = block("smithing_table", p());
    public static final Block MELON = block("melon", p());
    public static final Block PUMPKIN = block("pumpkin", p());
    /**
     * This has a single state; the game's target block carries a power level from 0 to 15.
     */
    public static final Block TARGET = block("target", p());
    public static final Block CLAY = block("clay", p());
    public static final Block DIRT = block("dirt", p());
    public static final Block COARSE_DIRT = block("coarse_dirt", p());
    public static final Block ROOTED_DIRT = block("rooted_dirt", p());
    /**
     * Declared without properties, this block has a single state, while the game's grass_block and
     * podzol both carry snowy.
     */
    public static final Block GRASS_BLOCK = block("grass_block", p());
    public static final Block PODZOL = block("podzol", p());
    public static final Block SAND = block("sand", p());
    public static final Block RED_SAND = block("red_sand", p());
    public static final Block GRAVEL = block("gravel", p());
    public static final Block SOUL_SOIL = block("soul_soil", p());
    public static final Block SNOW_BLOCK = block("snow_block", p());
    public static final Block PACKED_ICE = block("packed_ice", p());
    public static final Block BLUE_ICE = block("blue_ice", p());
    public static final Block MOSS_BLOCK = block("moss_block", p());
    /**
     * The game's mushroom stem and mushroom blocks have a flag for each of the six faces; here
     * each has a single state.
     */
    public static final Block MUSHROOM_STEM = block("mushroom_stem", p());
    public static final Block BROWN_MUSHROOM_BLOCK = block("brown_mushroom_block", p());
    public static final Block RED_MUSHROOM_BLOCK = block("red_mushroom_block", p());
    public static final Block OAK_PLANKS = block("oak_planks", p());
    public static final Block SPRUCE_PLANKS = block("spruce_planks", p());
    public static final Block DARK_OAK_PLANKS = block("dark_oak_planks", p());
    public static final Block ACACIA_PLANKS = block("acacia_planks", p());
    public static final Block SEA_LANTERN = block("sea_lantern", p().lightLevel(s -> 15));
    public static final Block SHROOMLIGHT = block("shroomlight", p().lightLevel(s -> 15));
    public static final Block ENCHANTING_TABLE = block("enchanting_table", thin());
    /**
     * The game's brewing stand gives light 1 and has three bottle flags; here it has neither.
     */
    public static final Block BREWING_STAND = block("brewing_stand", thin());
    public static final Block CAULDRON = block("cauldron", thin());
    /**
     * The game's composter has a level from 0 to 8; here it has a single state.
     */
    public static final Block COMPOSTER = block("composter", thin());
    /**
     * This has a single state, while the game's cake carries bites.
     */
    public static final Block CAKE = block("cake", thin());
    public static final Block DIRT_PATH = block("dirt_path", thin());
    public static final Block MOSS_CARPET = block("moss_carpet", thin());
    public static final Block FLOWER_POT = block("flower_pot", thin());
    public static final Block POTTED_AZURE_BLUET = block("potted_azure_bluet", thin());
    public static final Block POTTED_BLUE_ORCHID = block("potted_blue_orchid", thin());
    public static final Block POTTED_CORNFLOWER = block("potted_cornflower", thin());
    public static final Block POTTED_FERN = block("potted_fern", thin());
    public static final Block POTTED_FLOWERING_AZALEA = block("potted_flowering_azalea", thin());
    public static final Block POTTED_LILY_OF_THE_VALLEY = block("potted_lily_of_the_valley", thin());
    public static final Block POTTED_OXEYE_DAISY = block("potted_oxeye_daisy", thin());
    public static final Block POTTED_WHITE_TULIP = block("potted_white_tulip", thin());
    public static final Block LILY_PAD = block("lily_pad", thin());
    /**
     * This has a single state, while the game's cactus carries age.
     */
    public static final Block CACTUS = block("cactus", thin());
    /**
     * The game's bamboo carries age, leaves and stage; here it has none of them.
     */
    public static final Block BAMBOO = block("bamboo", thin());
    /**
     * The game's cocoa carries age and facing; here it has a single state.
     */
    public static final Block COCOA = block("cocoa", thin());
    public static final Block LAVA_CAULDRON = block("lava_cauldron", thin().lightLevel(s -> 15));
    /**
     * This has a single state, while the game's snow carries layers from 1 to 8.
     */
    public static final Block SNOW = block("snow", thin().replaceable());
    /**
     * Pressure plates here have a single state; the game's carry powered, or a power level for
     * weighted plates.
     */
    public static final Block OAK_PRESSURE_PLATE = block("oak_pressure_plate", open());
    public static final Block SPRUCE_PRESSURE_PLATE = block("spruce_pressure_plate", open());
    public static final Block LIGHT_WEIGHTED_PRESSURE_PLATE = block("light_weighted_pressure_plate", open());
    public static final Block COBWEB = block("cobweb", open());
    /**
     * The game's cave vines carry age and berries; here they have neither.
     */
    public static final Block CAVE_VINES = block("cave_vines", open());
    public static final Block TORCH = block("torch", open().lightLevel(s -> 14));
    /**
     * The game's vine has flags for up, north, east, south and west; here it has a single state.
     */
    public static final Block VINE = block("vine", loose());
    public static final Block SEAGRASS = block("seagrass", loose());
    public static final Block OBSIDIAN = block("obsidian", p().strength(50.0F, 1200.0F));
    /**
     * The game gives crying obsidian light level 10; none is set here.
     */
    public static final Block CRYING_OBSIDIAN = block("crying_obsidian", p().strength(50.0F, 1200.0F));
    public static final Block BEDROCK = block("bedrock", p().strength(-1.0F, 3_600_000.0F));
    public static final Block END_GATEWAY = block("end_gateway", open().strength(-1.0F, 3_600_000.0F).lightLevel(s -> 15));
    public static final Block NETHER_PORTAL = block("nether_portal", open().strength(-1.0F).lightLevel(s -> 11), BlockStateProperties.HORIZONTAL_AXIS);
    public static final Block FARMLAND = block("farmland", thin(), BlockStateProperties.MOISTURE);
    public static final LightBlock LIGHT = register("light", p -> new LightBlock(p), loose().strength(-1.0F, 3_600_000.0F).lightLevel(s -> s.getValue(LightBlock.LEVEL)));
    public static final DropExperienceBlock DIAMOND_ORE = register("diamond_ore", p -> new DropExperienceBlock(UniformInt.of(3, 7), p), p());
    public static final DropExperienceBlock DEEPSLATE_DIAMOND_ORE = register("deepslate_diamond_ore", p -> new DropExperienceBlock(UniformInt.of(3, 7), p), p());
    public static final RotatedPillarBlock DEEPSLATE = register("deepslate", p -> new RotatedPillarBlock(p), p());
    public static final RotatedPillarBlock OAK_LOG = register("oak_log", p -> new RotatedPillarBlock(p), p());
    public static final RotatedPillarBlock SPRUCE_LOG = register("spruce_log", p -> new RotatedPillarBlock(p), p());
    public static final RotatedPillarBlock BIRCH_LOG = register("birch_log", p -> new RotatedPillarBlock(p), p());
    public static final RotatedPillarBlock DARK_OAK_LOG = register("dark_oak_log", p -> new RotatedPillarBlock(p), p());
    public static final RotatedPillarBlock ACACIA_LOG = register("acacia_log", p -> new RotatedPillarBlock(p), p());
    public static final RotatedPillarBlock CHERRY_LOG = register("cherry_log", p -> new RotatedPillarBlock(p), p());
    public static final RotatedPillarBlock STRIPPED_DARK_OAK_LOG = register("stripped_dark_oak_log", p -> new RotatedPillarBlock(p), p());
    public static final RotatedPillarBlock STRIPPED_SPRUCE_LOG = register("stripped_spruce_log", p -> new RotatedPillarBlock(p), p());
    public static final RotatedPillarBlock CRIMSON_STEM = register("crimson_stem", p -> new RotatedPillarBlock(p), p());
    public static final RotatedPillarBlock HAY_BLOCK = register("hay_block", p -> new RotatedPillarBlock(p), p());
    public static final RotatedPillarBlock BONE_BLOCK = register("bone_block", p -> new RotatedPillarBlock(p), p());
    public static final RotatedPillarBlock BASALT = register("basalt", p -> new RotatedPillarBlock(p), p());
    public static final RotatedPillarBlock POLISHED_BASALT = register("polished_basalt", p -> new RotatedPillarBlock(p), p());
    public static final RotatedPillarBlock QUARTZ_PILLAR = register("quartz_pillar", p -> new RotatedPillarBlock(p), p());
    public static final RotatedPillarBlock OCHRE_FROGLIGHT = register("ochre_froglight", p -> new RotatedPillarBlock(p), p().lightLevel(s -> 15));
    public static final RotatedPillarBlock PEARLESCENT_FROGLIGHT = register("pearlescent_froglight", p -> new RotatedPillarBlock(p), p().lightLevel(s -> 15));
    public static final LeavesBlock OAK_LEAVES = register("oak_leaves", p -> new LeavesBlock(AmbientLeavesBlockSoundPlayer.noAmbientSound(), p), thin());
    public static final LeavesBlock SPRUCE_LEAVES = register("spruce_leaves", p -> new LeavesBlock(AmbientLeavesBlockSoundPlayer.noAmbientSound(), p), thin());
    public static final LeavesBlock BIRCH_LEAVES = register("birch_leaves", p -> new LeavesBlock(AmbientLeavesBlockSoundPlayer.noAmbientSound(), p), thin());
    public static final LeavesBlock DARK_OAK_LEAVES = register("dark_oak_leaves", p -> new LeavesBlock(AmbientLeavesBlockSoundPlayer.noAmbientSound(), p), thin());
    public static final LeavesBlock ACACIA_LEAVES = register("acacia_leaves", p -> new LeavesBlock(AmbientLeavesBlockSoundPlayer.noAmbientSound(), p), thin());
    public static final LeavesBlock CHERRY_LEAVES = register("cherry_leaves", p -> new LeavesBlock(AmbientLeavesBlockSoundPlayer.noAmbientSound(), p), thin());
    public static final LeavesBlock AZALEA_LEAVES = register("azalea_leaves", p -> new LeavesBlock(AmbientLeavesBlockSoundPlayer.noAmbientSound(), p), thin());
    public static final LeavesBlock FLOWERING_AZALEA_LEAVES = register("flowering_azalea_leaves", p -> new LeavesBlock(AmbientLeavesBlockSoundPlayer.noAmbientSound(), p), thin());
    public static final TransparentBlock GLASS = register("glass", p -> new TransparentBlock(p), thin());
    public static final StairBlock DARK_OAK_STAIRS = register("dark_oak_stairs", p -> new StairBlock(DARK_OAK_PLANKS.defaultBlockState(), p), thin());
    public static final StairBlock OAK_STAIRS = register("oak_stairs", p -> new StairBlock(OAK_PLANKS.defaultBlockState(), p), thin());
    public static final StairBlock ACACIA_STAIRS = register("acacia_stairs", p -> new StairBlock(ACACIA_PLANKS.defaultBlockState(), p), thin());
    public static final StairBlock SANDSTONE_STAIRS = register("sandstone_stairs", p -> new StairBlock(SANDSTONE.defaultBlockState(), p), thin());
    public static final StairBlock SMOOTH_SANDSTONE_STAIRS = register("smooth_sandstone_stairs", p -> new StairBlock(SMOOTH_SANDSTONE.defaultBlockState(), p), thin());
    public static final StairBlock SPRUCE_STAIRS = register("spruce_stairs", p -> new StairBlock(SPRUCE_PLANKS.defaultBlockState(), p), thin());
    /**
     * The base state is oak planks, while the game's birch stairs take birch planks.
     */
    public static final StairBlock BIRCH_STAIRS = register("birch_stairs", p -> new StairBlock(OAK_PLANKS.defaultBlockState(), p), thin());
    public static final StairBlock BLACKSTONE_STAIRS = register("blackstone_stairs", p -> new StairBlock(BLACKSTONE.defaultBlockState(), p), thin());
    public static final StairBlock BRICK_STAIRS = register("brick_stairs", p -> new StairBlock(BRICKS.defaultBlockState(), p), thin());
    public static final StairBlock COBBLED_DEEPSLATE_STAIRS = register("cobbled_deepslate_stairs", p -> new StairBlock(COBBLED_DEEPSLATE.defaultBlockState(), p), thin());
    public static final StairBlock DEEPSLATE_BRICK_STAIRS = register("deepslate_brick_stairs", p -> new StairBlock(DEEPSLATE_BRICKS.defaultBlockState(), p), thin());
    public static final StairBlock DEEPSLATE_TILE_STAIRS = register("deepslate_tile_stairs", p -> new StairBlock(DEEPSLATE_TILES.defaultBlockState(), p), thin());
    public static final StairBlock POLISHED_BLACKSTONE_BRICK_STAIRS = register("polished_blackstone_brick_stairs", p -> new StairBlock(POLISHED_BLACKSTONE_BRICKS.defaultBlockState(), p), thin());
    public static final StairBlock POLISHED_BLACKSTONE_STAIRS = register("polished_blackstone_stairs", p -> new StairBlock(POLISHED_BLACKSTONE.defaultBlockState(), p), thin());
    public static final StairBlock POLISHED_TUFF_STAIRS = register("polished_tuff_stairs", p -> new StairBlock(POLISHED_TUFF.defaultBlockState(), p), thin());
    public static final StairBlock PRISMARINE_BRICK_STAIRS = register("prismarine_brick_stairs", p -> new StairBlock(PRISMARINE_BRICKS.defaultBlockState(), p), thin());
    public static final StairBlock QUARTZ_STAIRS = register("quartz_stairs", p -> new StairBlock(QUARTZ_BLOCK.defaultBlockState(), p), thin());
    public static final StairBlock SMOOTH_QUARTZ_STAIRS = register("smooth_quartz_stairs", p -> new StairBlock(SMOOTH_QUARTZ.defaultBlockState(), p), thin());
    public static final StairBlock STONE_BRICK_STAIRS = register("stone_brick_stairs", p -> new StairBlock(STONE_BRICKS.defaultBlockState(), p), thin());
    public static final StairBlock TUFF_BRICK_STAIRS = register("tuff_brick_stairs", p -> new StairBlock(TUFF_BRICKS.defaultBlockState(), p), thin());
    public static final SlabBlock BRICK_SLAB = register("brick_slab", p -> new SlabBlock(p), thin());
    public static final SlabBlock OAK_SLAB = register("oak_slab", p -> new SlabBlock(p), thin());
    public static final SlabBlock ACACIA_SLAB = register("acacia_slab", p -> new SlabBlock(p), thin());
    public static final SlabBlock STONE_BRICK_SLAB = register("stone_brick_slab", p -> new SlabBlock(p), thin());
    public static final SlabBlock SANDSTONE_SLAB = register("sandstone_slab", p -> new SlabBlock(p), thin());
    public static final SlabBlock SMOOTH_SANDSTONE_SLAB = register("smooth_sandstone_slab", p -> new SlabBlock(p), thin());
    public static final SlabBlock COBBLESTONE_SLAB = register("cobblestone_slab", p -> new SlabBlock(p), thin());
    public static final SlabBlock DARK_OAK_SLAB = register("dark_oak_slab", p -> new SlabBlock(p), thin());
    public static final SlabBlock DEEPSLATE_TILE_SLAB = register("deepslate_tile_slab", p -> new SlabBlock(p), thin());
    public static final SlabBlock POLISHED_BLACKSTONE_BRICK_SLAB = register("polished_blackstone_brick_slab", p -> new SlabBlock(p), thin());
    public static final SlabBlock POLISHED_BLACKSTONE_SLAB = register("polished_blackstone_slab", p -> new SlabBlock(p), thin());
    public static final SlabBlock POLISHED_TUFF_SLAB = register("polished_tuff_slab", p -> new SlabBlock(p), thin());
    public static final SlabBlock PRISMARINE_BRICK_SLAB = register("prismarine_brick_slab", p -> new SlabBlock(p), thin());
    public static final SlabBlock QUARTZ_SLAB = register("quartz_slab", p -> new SlabBlock(p), thin());
    public static final SlabBlock SMOOTH_QUARTZ_SLAB = register("smooth_quartz_slab", p -> new SlabBlock(p), thin());
    public static final SlabBlock SMOOTH_STONE_SLAB = register("smooth_stone_slab", p -> new SlabBlock(p), thin());
    public static final SlabBlock SPRUCE_SLAB = register("spruce_slab", p -> new SlabBlock(p), thin());
    public static final WallBlock POLISHED_BLACKSTONE_BRICK_WALL = register("polished_blackstone_brick_wall", p -> new WallBlock(p), thin());
    public static final WallBlock COBBLESTONE_WALL = register("cobblestone_wall", p -> new WallBlock(p), thin());
    public static final WallBlock STONE_BRICK_WALL = register("stone_brick_wall", p -> new WallBlock(p), thin());
    public static final WallBlock SANDSTONE_WALL = register("sandstone_wall", p -> new WallBlock(p), thin());
    public static final WallBlock DEEPSLATE_BRICK_WALL = register("deepslate_brick_wall", p -> new WallBlock(p), thin());
    public static final WallBlock POLISHED_BLACKSTONE_WALL = register("polished_blackstone_wall", p -> new WallBlock(p), thin());
    public static final WallBlock TUFF_BRICK_WALL = register("tuff_brick_wall", p -> new WallBlock(p), thin());
    public static final FenceBlock BIRCH_FENCE = register("birch_fence", p -> new FenceBlock(p), thin());
    public static final FenceBlock OAK_FENCE = register("oak_fence", p -> new FenceBlock(p), thin());
    public static final FenceBlock ACACIA_FENCE = register("acacia_fence", p -> new FenceBlock(p), thin());
    public static final FenceBlock DARK_OAK_FENCE = register("dark_oak_fence", p -> new FenceBlock(p), thin());
    public static final FenceBlock SPRUCE_FENCE = register("spruce_fence", p -> new FenceBlock(p), thin());
    public static final FenceGateBlock OAK_FENCE_GATE = register("oak_fence_gate", p -> new FenceGateBlock(WoodType.OAK, p), thin());
    public static final FenceGateBlock SPRUCE_FENCE_GATE = register("spruce_fence_gate", p -> new FenceGateBlock(WoodType.SPRUCE, p), thin());
    public static final FenceGateBlock ACACIA_FENCE_GATE = register("acacia_fence_gate", p -> new FenceGateBlock(WoodType.ACACIA, p), thin());
    public static final IronBarsBlock IRON_BARS = register("iron_bars", p -> new IronBarsBlock(p), thin());
    public static final IronBarsBlock GLASS_PANE = register("glass_pane", p -> new IronBarsBlock(p), thin());
    public static final DoorBlock DARK_OAK_DOOR = register("dark_oak_door", p -> new DoorBlock(p), thin());
    public static final DoorBlock OAK_DOOR = register("oak_door", p -> new DoorBlock(p), thin());
    public static final DoorBlock ACACIA_DOOR = register("acacia_door", p -> new DoorBlock(p), thin());
    public static final DoorBlock SPRUCE_DOOR = register("spruce_door", p -> new DoorBlock(p), thin());
    public static final DoorBlock IRON_DOOR = register("iron_door", p -> new DoorBlock(p), thin());
    public static final TrapDoorBlock BIRCH_TRAPDOOR = register("birch_trapdoor", p -> new TrapDoorBlock(p), thin());
    public static final TrapDoorBlock ACACIA_TRAPDOOR = register("acacia_trapdoor", p -> new TrapDoorBlock(p), thin());
    public static final TrapDoorBlock DARK_OAK_TRAPDOOR = register("dark_oak_trapdoor", p -> new TrapDoorBlock(p), thin());
    public static final TrapDoorBlock SPRUCE_TRAPDOOR = register("spruce_trapdoor", p -> new TrapDoorBlock(p), thin());
    public static final BedBlock WHITE_BED = register("white_bed", p -> new BedBlock(p), thin());
    public static final BedBlock LIGHT_BLUE_BED = register("light_blue_bed", p -> new BedBlock(p), thin());
    public static final BedBlock YELLOW_BED = register("yellow_bed", p -> new BedBlock(p), thin());
    public static final BedBlock GRAY_BED = register("gray_bed", p -> new BedBlock(p), thin());
    public static final BedBlock BLUE_BED = register("blue_bed", p -> new BedBlock(p), thin());
    public static final BedBlock BROWN_BED = register("brown_bed", p -> new BedBlock(p), thin());
    public static final BedBlock RED_BED = register("red_bed", p -> new BedBlock(p), thin());
    public static final BedBlock BLACK_BED = register("black_bed", p -> new BedBlock(p), thin());
    public static final BedBlock ORANGE_BED = register("orange_bed", p -> new BedBlock(p), thin());
    public static final BedBlock MAGENTA_BED = register("magenta_bed", p -> new BedBlock(p), thin());
    public static final BedBlock LIME_BED = register("lime_bed", p -> new BedBlock(p), thin());
    public static final BedBlock PINK_BED = register("pink_bed", p -> new BedBlock(p), thin());
    public static final BedBlock LIGHT_GRAY_BED = register("light_gray_bed", p -> new BedBlock(p), thin());
    public static final BedBlock CYAN_BED = register("cyan_bed", p -> new BedBlock(p), thin());
    public static final BedBlock PURPLE_BED = register("purple_bed", p -> new BedBlock(p), thin());
    public static final BedBlock GREEN_BED = register("green_bed", p -> new BedBlock(p), thin());
    public static final BannerBlock BLUE_BANNER = register("blue_banner", p -> new BannerBlock(p), open());
    public static final BannerBlock WHITE_BANNER = register("white_banner", p -> new BannerBlock(p), open());
    public static final BannerBlock ORANGE_BANNER = register("orange_banner", p -> new BannerBlock(p), open());
    public static final BannerBlock MAGENTA_BANNER = register("magenta_banner", p -> new BannerBlock(p), open());
    public static final BannerBlock LIGHT_BLUE_BANNER = register("light_blue_banner", p -> new BannerBlock(p), open());
    public static final BannerBlock YELLOW_BANNER = register("yellow_banner", p -> new BannerBlock(p), open());
    public static final BannerBlock LIME_BANNER = register("lime_banner", p -> new BannerBlock(p), open());
    public static final BannerBlock PINK_BANNER = register("pink_banner", p -> new BannerBlock(p), open());
    public static final BannerBlock GRAY_BANNER = register("gray_banner", p -> new BannerBlock(p), open());
    public static final BannerBlock LIGHT_GRAY_BANNER = register("light_gray_banner", p -> new BannerBlock(p), open());
    public static final BannerBlock CYAN_BANNER = register("cyan_banner", p -> new BannerBlock(p), open());
    public static final BannerBlock PURPLE_BANNER = register("purple_banner", p -> new BannerBlock(p), open());
    public static final BannerBlock BROWN_BANNER = register("brown_banner", p -> new BannerBlock(p), open());
    public static final BannerBlock GREEN_BANNER = register("green_banner", p -> new BannerBlock(p), open());
    public static final BannerBlock RED_BANNER = register("red_banner", p -> new BannerBlock(p), open());
    public static final BannerBlock BLACK_BANNER = register("black_banner", p -> new BannerBlock(p), open());
    public static final CandleBlock CANDLE = register("candle", p -> new CandleBlock(p), thin().lightLevel(s -> s.getValue(CandleBlock.LIT) ? 3 * s.getValue(CandleBlock.CANDLES) : 0));
    public static final LanternBlock LANTERN = register("lantern", p -> new LanternBlock(p), thin().lightLevel(s -> 15));
    public static final LanternBlock SOUL_LANTERN = register("soul_lantern", p -> new LanternBlock(p), thin().lightLevel(s -> 10));
    public static final CampfireBlock CAMPFIRE = register("campfire", p -> new CampfireBlock(p), thin().lightLevel(s -> s.getValue(CampfireBlock.LIT) ? 15 : 0));
    public static final CampfireBlock SOUL_CAMPFIRE = register("soul_campfire", p -> new CampfireBlock(p), thin().lightLevel(s -> s.getValue(CampfireBlock.LIT) ? 10 : 0));
    public static final ChainBlock IRON_CHAIN = register("iron_chain", p -> new ChainBlock(p), thin());
    public static final LadderBlock LADDER = register("ladder", p -> new LadderBlock(p), thin());
    public static final WallTorchBlock WALL_TORCH = register("wall_torch", p -> new WallTorchBlock(p), open().lightLevel(s -> 14));
    public static final BarrelBlock BARREL = register("barrel", p -> new BarrelBlock(p), p());
    public static final ChestBlock CHEST = register("chest", p -> new ChestBlock(p), thin());
    public static final LecternBlock LECTERN = register("lectern", p -> new LecternBlock(p), thin());
    public static final AbstractFurnaceBlock FURNACE = register("furnace", p -> new AbstractFurnaceBlock(p) {}, p().lightLevel(s -> s.getValue(AbstractFurnaceBlock.LIT) ? 13 : 0));
    public static final AbstractFurnaceBlock SMOKER = register("smoker", p -> new AbstractFurnaceBlock(p) {}, p().lightLevel(s -> s.getValue(AbstractFurnaceBlock.LIT) ? 13 : 0));
    public static final AbstractFurnaceBlock BLAST_FURNACE = register("blast_furnace", p -> new AbstractFurnaceBlock(p) {}, p().lightLevel(s -> s.getValue(AbstractFurnaceBlock.LIT) ? 13 : 0));
    public static final BellBlock BELL = register("bell", p -> new BellBlock(p), thin());
    public static final HorizontalDirectionalBlock CARVED_PUMPKIN = register("carved_pumpkin", p -> new HorizontalDirectionalBlock(p) {}, p());
    public static final HorizontalDirectionalBlock LOOM = register("loom", p -> new HorizontalDirectionalBlock(p) {}, p());
    public static final HorizontalDirectionalBlock STONECUTTER = register("stonecutter", p -> new HorizontalDirectionalBlock(p) {}, p());
    /**
     * These anonymous subclasses add no properties beyond what their superclass declares. So
     * bee_nest lacks honey_level, chiseled_bookshelf lacks its slot flags and decorated_pot lacks
     * cracked and waterlogged, all of which the game's blocks have.
     */
    public static final HorizontalDirectionalBlock BEE_NEST = register("bee_nest", p -> new HorizontalDirectionalBlock(p) {}, p());
    public static final HorizontalDirectionalBlock CHISELED_BOOKSHELF = register("chiseled_bookshelf", p -> new HorizontalDirectionalBlock(p) {}, p());
    public static final HorizontalDirectionalBlock DECORATED_POT = register("decorated_pot", p -> new HorizontalDirectionalBlock(p) {}, p());
    public static final HorizontalDirectionalBlock ANVIL = register("anvil", p -> new HorizontalDirectionalBlock(p) {}, thin().strength(5.0F, 1200.0F));
    public static final HorizontalDirectionalBlock CHIPPED_ANVIL = register("chipped_anvil", p -> new HorizontalDirectionalBlock(p) {}, thin().strength(5.0F, 1200.0F));
    public static final HorizontalDirectionalBlock GRINDSTONE = register("grindstone", p -> new HorizontalDirectionalBlock(p) {
        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(FACING, BlockStateProperties.ATTACH_FACE);
        }
    }, thin());
    public static final DirectionalBlock END_ROD = register("end_rod", p -> new DirectionalBlock(p) {}, thin().lightLevel(s -> 14));
    public static final SkullBlock SKELETON_SKULL = register("skeleton_skull", p -> new SkullBlock(p), thin());
    public static final SkullBlock WITHER_SKELETON_SKULL = register("wither_skeleton_skull", p -> new SkullBlock(p), thin());
    public static final LayeredCauldronBlock WATER_CAULDRON = register("water_cauldron", p -> new LayeredCauldronBlock(p), thin());
    public static final AmethystClusterBlock AMETHYST_CLUSTER = register("amethyst_cluster", p -> new AmethystClusterBlock(7.0F, 3.0F, p), thin().lightLevel(s -> 5));
    public static final PointedDripstoneBlock POINTED_DRIPSTONE = register("pointed_dripstone", p -> new PointedDripstoneBlock(p), thin());
    /**
     * No light level is set, while the game's sea pickle gives light by pickle count unless it is
     * dead.
     */
    public static final SeaPickleBlock SEA_PICKLE = register("sea_pickle", p -> new SeaPickleBlock(p), thin());
    public static final MudBlock MUD = register("mud", p -> new MudBlock(p), p());
    public static final BushBlock ALLIUM = register("allium", p -> new BushBlock(p) {}, open());
    public static final BushBlock AZURE_BLUET = register("azure_bluet", p -> new BushBlock(p) {}, open());
    public static final BushBlock BLUE_ORCHID = register("blue_orchid", p -> new BushBlock(p) {}, open());
    public static final BushBlock CORNFLOWER = register("cornflower", p -> new BushBlock(p) {}, open());
    public static final BushBlock LILY_OF_THE_VALLEY = register("lily_of_the_valley", p -> new BushBlock(p) {}, open());
    public static final BushBlock OXEYE_DAISY = register("oxeye_daisy", p -> new BushBlock(p) {}, open());
    /**
     * The game's brown mushroom gives light 1; none is set here.
     */
    public static final BushBlock BROWN_MUSHROOM = register("brown_mushroom", p -> new BushBlock(p) {}, open());
    public static final BushBlock SWEET_BERRY_BUSH = register("sweet_berry_bush", p -> new BushBlock(p) {}, open());
    public static final BushBlock SHORT_GRASS = register("short_grass", p -> new BushBlock(p) {}, loose());
    public static final BushBlock DEAD_BUSH = register("dead_bush", p -> new BushBlock(p) {}, loose());
    public static final BushBlock CRIMSON_ROOTS = register("crimson_roots", p -> new BushBlock(p) {}, loose());
    public static final BushBlock WARPED_ROOTS = register("warped_roots", p -> new BushBlock(p) {}, loose());
    public static final BushBlock FLOWERING_AZALEA = register("flowering_azalea", p -> new BushBlock(p) {}, thin());
    public static final CropBlock WHEAT = register("wheat", p -> new CropBlock(p), open());
    public static final CropBlock CARROTS = register("carrots", p -> new CropBlock(p), open());
    public static final CropBlock POTATOES = register("potatoes", p -> new CropBlock(p), open());
    public static final CropBlock BEETROOTS = register("beetroots", p -> new CropBlock(p) {
        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(BlockStateProperties.AGE_3);
        }
    }, open());

    public static final Dyed<Block> WOOL = dyed("wool", Block::new, Blocks::p);
    public static final Dyed<Block> CARPET = dyed("carpet", Block::new, Blocks::thin);
    public static final Dyed<Block> CONCRETE = dyed("concrete", Block::new, Blocks::p);
    public static final Dyed<Block> DYED_TERRACOTTA = dyed("terracotta", Block::new, Blocks::p);
    public static final Dyed<TransparentBlock> STAINED_GLASS = dyed("stained_glass", TransparentBlock::new, Blocks::thin);
    public static final Dyed<IronBarsBlock> STAINED_GLASS_PANE = dyed("stained_glass_pane", IronBarsBlock::new, Blocks::thin);
    public static final Dyed<CandleBlock> DYED_CANDLE = dyed("candle", CandleBlock::new, () -> thin().lightLevel(s -> s.getValue(CandleBlock.LIT) ? 3 * s.getValue(CandleBlock.CANDLES) : 0));
    public static final Dyed<WallBannerBlock> WALL_BANNER = dyed("wall_banner", WallBannerBlock::new, Blocks::open);

    /**
     * Unwaxed stages are plain blocks here and never weather, unlike the game's copper, which ages
     * toward oxidized on random ticks.
     */
    public static final Copper<Block> COPPER_BLOCK = copper("copper_block", "copper", Block::new, Blocks::p);
    public static final Copper<Block> CUT_COPPER = copper("cut_copper", "cut_copper", Block::new, Blocks::p);
    /**
     * All eight stair blocks, the waxed and weathered ones included, take unaffected cut copper as
     * their base state. In the game each stage and its waxed form use the matching cut copper.
     */
    public static final Copper<StairBlock> CUT_COPPER_STAIRS = copper("cut_copper_stairs", "cut_copper_stairs", p -> new StairBlock(CUT_COPPER.weathering().unaffected().defaultBlockState(), p), Blocks::thin);
    public static final Copper<SlabBlock> CUT_COPPER_SLAB = copper("cut_copper_slab", "cut_copper_slab", SlabBlock::new, Blocks::thin);
    public static final Copper<Block> COPPER_GRATE = copper("copper_grate", "copper_grate", Block::new, Blocks::thin);
    public static final Copper<DoorBlock> COPPER_DOOR = copper("copper_door", "copper_door", DoorBlock::new, Blocks::thin);
    /**
     * Every stage gives light 15 when lit, while in the game exposed, weathered and oxidized bulbs
     * give 12, 8 and 4.
     */
    public static final Copper<CopperBulbBlock> COPPER_BULB = copper("copper_bulb", "copper_bulb", CopperBulbBlock::new, () -> p().lightLevel(s -> s.getValue(CopperBulbBlock.LIT) ? 15 : 0));
    public static final Copper<LightningRodBlock> LIGHTNING_ROD = copper("lightning_rod", "lightning_rod", LightningRodBlock::new, Blocks::thin);

    /** Vanilla tag members that the mod's code asks about. */
    static {
        // Each tag holds only the blocks listed here. In the game tags are filled from data packs
        // and hold more; base_stone_overworld, for one, also has diorite.
        tag(BlockTags.LOGS, OAK_LOG, SPRUCE_LOG, BIRCH_LOG, DARK_OAK_LOG, ACACIA_LOG, CHERRY_LOG, STRIPPED_DARK_OAK_LOG,
                STRIPPED_SPRUCE_LOG, CRIMSON_STEM);
        tag(BlockTags.LEAVES, OAK_LEAVES, SPRUCE_LEAVES, BIRCH_LEAVES, DARK_OAK_LEAVES, ACACIA_LEAVES, CHERRY_LEAVES,
                AZALEA_LEAVES, FLOWERING_AZALEA_LEAVES);
        tag(BlockTags.DIRT, DIRT, COARSE_DIRT, ROOTED_DIRT, GRASS_BLOCK, PODZOL, MUD, MOSS_BLOCK);
        tag(BlockTags.BASE_STONE_OVERWORLD, STONE, GRANITE, ANDESITE, DEEPSLATE, TUFF);
        tag(BlockTags.SAND, SAND, RED_SAND);
        tag(BlockTags.FLOWERS, ALLIUM, AZURE_BLUET, BLUE_ORCHID, CORNFLOWER, LILY_OF_THE_VALLEY, OXEYE_DAISY, FLOWERING_AZALEA);
        tag(BlockTags.PORTALS, NETHER_PORTAL, END_GATEWAY);
        tag(BlockTags.BEDS, WHITE_BED, LIGHT_BLUE_BED, YELLOW_BED, GRAY_BED, BLUE_BED, BROWN_BED, RED_BED, BLACK_BED,
                ORANGE_BED, MAGENTA_BED, LIME_BED, PINK_BED, LIGHT_GRAY_BED, CYAN_BED, PURPLE_BED, GREEN_BED);
        tag(BlockTags.DOORS, DARK_OAK_DOOR, SPRUCE_DOOR, IRON_DOOR, OAK_DOOR, ACACIA_DOOR);
        tag(BlockTags.DOORS, COPPER_DOOR.all().toArray(Block[]::new));
        tag(BlockTags.TRAPDOORS, BIRCH_TRAPDOOR, DARK_OAK_TRAPDOOR, SPRUCE_TRAPDOOR, ACACIA_TRAPDOOR);
        tag(BlockTags.WOOL_CARPETS, CARPET.all().toArray(Block[]::new));
    }

    /** One block for each of the sixteen dye colours. */
    public record Dyed<B extends Block>(B white, B orange, B magenta, B lightBlue, B yellow, B lime, B pink, B gray,
            B lightGray, B cyan, B purple, B blue, B brown, B green, B red, B black) {
        public List<B> all() {
            return List.of(white, orange, magenta, lightBlue, yellow, lime, pink, gray, lightGray, cyan, purple, blue, brown,
                    green, red, black);
        }
    }

    /** A copper block in its four weathering stages, unwaxed and waxed. */
    public record Copper<B extends Block>(Stages<B> weathering, Stages<B> waxed) {
        public List<B> all() {
            return List.of(weathering.unaffected, weathering.exposed, weathering.weathered, weathering.oxidized,
                    waxed.unaffected, waxed.exposed, waxed.weathered, waxed.oxidized);
        }
    }

    public record Stages<B extends Block>(B unaffected, B exposed, B weathered, B oxidized) {}

    private static BlockBehaviour.Properties p() {
        return BlockBehaviour.Properties.of();
    }

    private static BlockBehaviour.Properties thin() {
        return p().noOcclusion();
    }

    private static BlockBehaviour.Properties open() {
        return p().noCollision();
    }

    private static BlockBehaviour.Properties loose() {
        return open().replaceable();
    }

    private static BlockBehaviour.Properties air() {
        return loose().air().noLootTable();
    }

    private static BlockBehaviour.Properties liquid() {
        return loose().strength(100.0F).noLootTable();
    }

    private static <B extends Block> B register(String name, Function<BlockBehaviour.Properties, B> factory,
            BlockBehaviour.Properties properties) {
        ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(name));
        return Registry.register(BuiltInRegistries.BLOCK, key.identifier(), factory.apply(properties.setId(key)));
    }

    /** A plain block declaring the given properties. */
    private static Block block(String name, BlockBehaviour.Properties properties, Property<?>... declared) {
        return register(name, p -> new Block(p) {
            @Override
            protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
                builder.add(declared);
            }
        }, properties);
    }

    private static void tag(TagKey<Block> tag, Block... blocks) {
        List<Holder<Block>> members = BuiltInRegistries.BLOCK.getOrThrow(tag).contents();
        for (Block block : blocks) members.add(block.builtInRegistryHolder());
    }

    private static <B extends Block> Dyed<B> dyed(String name, Function<BlockBehaviour.Properties, B> factory,
            Supplier<BlockBehaviour.Properties> properties) {
        List<B> b = COLOURS.stream().map(c -> register(c + "_" + name, factory, properties.get())).toList();
        return new Dyed<>(b.get(0), b.get(1), b.get(2), b.get(3), b.get(4), b.get(5), b.get(6), b.get(7), b.get(8), b.get(9),
                b.get(10), b.get(11), b.get(12), b.get(13), b.get(14), b.get(15));
    }

    /** Stage names: the unaffected one is name, the others prefix stem (copper_block weathers to exposed_copper). */
    private static <B extends Block> Copper<B> copper(String name, String stem, Function<BlockBehaviour.Properties, B> factory,
            Supplier<BlockBehaviour.Properties> properties) {
        return new Copper<>(stages("", name, stem, factory, properties), stages("waxed_", name, stem, factory, properties));
    }

    private static <B extends Block> Stages<B> stages(String prefix, String name, String stem,
            Function<BlockBehaviour.Properties, B> factory, Supplier<BlockBehaviour.Properties> properties) {
        return new Stages<>(register(prefix + name, factory, properties.get()),
                register(prefix + "exposed_" + stem, factory, properties.get()),
                register(prefix + "weathered_" + stem, factory, properties.get()),
                register(prefix + "oxidized_" + stem, factory, properties.get()));
    }
}
