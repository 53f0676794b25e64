/*
 * Registers the mod's blocks on one deferred block register, most of them through block(), which
 * also registers a simple block item and adds the block holder to one of two lists, PLANET or
 * KORZ. family() and wood() register groups of related blocks from a shared properties supplier
 * and record each group in STONE_FAMILIES or WOOD_FAMILIES. The register, lists and families are
 * all filled as a side effect of the static field initialisers, which run in textual order, so the
 * collections must stay declared above the first field that uses them. Portals, seal sockets,
 * torches and the fluid block go straight to BLOCKS and get no block item or list entry.
 */
package com.torrolor.saga.registry;

import com.torrolor.saga.block.BloodGrassBlock;
import com.torrolor.saga.block.BloodPortalBlock;
import com.torrolor.saga.block.BloodTorchBlock;
import com.torrolor.saga.block.BloodWallTorchBlock;
import com.torrolor.saga.block.EmberBarkBlock;
import com.torrolor.saga.block.GlyphBlock;
import com.torrolor.saga.block.HangingSkullBlock;
import com.torrolor.saga.block.HardenedBloodBlock;
import com.torrolor.saga.block.KorzRiftBlock;
import com.torrolor.saga.block.MuralBlock;
import com.torrolor.saga.block.SealAltarBlock;
import com.torrolor.saga.block.SealSocketBlock;
import com.torrolor.saga.block.ShacklesBlock;
import com.torrolor.saga.block.WhisperPortalBlock;
import com.torrolor.saga.block.WhisperStoneBlock;
import com.torrolor.saga.compat.Ids;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.util.valueproviders.UniformInt;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DropExperienceBlock;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.MudBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.sounds.AmbientLeavesBlockSoundPlayer;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.WoodType;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Blocks and their block items.
 */
public final class AosoBlocks {
    private AosoBlocks() {}

    /**
     * Every block field below registers here during class initialisation, so this must stay above
     * all of them.
     */
    public static final DeferredRegister.Blocks BLOCKS = Ids.blocks("aoso");

    /** Block items of the planet, one bucket. */
    public static final List<Supplier<? extends ItemLike>> PLANET = new ArrayList<>();

    /** Block items of Korz, one bucket. */
    public static final List<Supplier<? extends ItemLike>> KORZ = new ArrayList<>();

    /** Every stone family registered through {@link #family}. */
    public static final List<StoneFamily> STONE_FAMILIES = new ArrayList<>();

    /** Every wood family registered through {@link #wood}. */
    public static final List<WoodFamily> WOOD_FAMILIES = new ArrayList<>();

    /** A stone family: base, stairs, slab, and (when requested) wall. */
    public record StoneFamily(DeferredBlock<Block> base, DeferredBlock<StairBlock> stairs,
            DeferredBlock<SlabBlock> slab, DeferredBlock<WallBlock> wall) {}

    /** A wood family: log, planks and the carpentry made from the planks. */
    public record WoodFamily(DeferredBlock<RotatedPillarBlock> log, DeferredBlock<Block> planks,
            DeferredBlock<StairBlock> stairs, DeferredBlock<SlabBlock> slab,
            DeferredBlock<FenceBlock> fence, DeferredBlock<FenceGateBlock> gate) {}

    // -- registration + item in one breath --------------------------------------------

    /**
     * A block and its block item, registered together and added to the given bucket.
     */
    public static <B extends Block> DeferredBlock<B> block(
            String name, Supplier<B> factory, List<Supplier<? extends ItemLike>> bucket) {
        // The block is registered before its item because the item is made from this holder; the
        // factory itself runs later, when the register builds the entry.
        DeferredBlock<B> block = BLOCKS.register(name, factory);
        // Every block passing through here gets a plain block item; blocks that must have none
        // call BLOCKS.register directly instead.
        AosoItems.ITEMS.registerSimpleBlockItem(block);
        // The holder is appended in call order, so each bucket lists its blocks in the order their
        // fields are declared.
        bucket.add(block);
        return block;
    }

    // -- stone ------------------------------------------------------------------------

    /** Stone-copied properties with the given colour and strength, blast resistance 6.0. */
    public static BlockBehaviour.Properties stone(MapColor colour, float strength) {
        // strength(strength, 6.0F) sets hardness and blast resistance separately; for example
        // stone(MapColor.COLOR_GRAY, 2.0F) gives hardness 2.0 and resistance 6.0 on top of the
        // copied stone properties.
        return Ids.blockCopy(Blocks.STONE).mapColor(colour).strength(strength, 6.0F);
    }

    /**
     * Registers a base block named {@code name}, then a stone family on top of it whose pieces
     * are named after {@code prefix}.
     */
    public static StoneFamily family(String name, String prefix, Supplier<BlockBehaviour.Properties> stone,
            boolean walls, List<Supplier<? extends ItemLike>> bucket) {
        // The base is registered through block() before the pieces, so in the bucket it comes
        // ahead of its stairs, slab and wall, and the same properties supplier is handed on so the
        // pieces share its colour and strength.
        return family(block(name, () -> new Block(stone.get()), bucket), prefix, stone, walls, bucket);
    }

    /**
     * Registers a stone family for an existing base block: its stairs, its slab, and — when
     * {@code walls} is set — its wall, named {@code prefix_stairs}/{@code prefix_slab}/
     * {@code prefix_wall}. The family is also recorded in {@link #STONE_FAMILIES}.
     */
    public static StoneFamily family(DeferredBlock<Block> base, String prefix, Supplier<BlockBehaviour.Properties> stone,
            boolean walls, List<Supplier<? extends ItemLike>> bucket) {
        // base.get() sits inside the factory, so the base holder is resolved only when the stairs
        // are constructed, not when family is called.
        DeferredBlock<StairBlock> stairs = block(prefix + "_stairs",
                () -> new StairBlock(base.get().defaultBlockState(), stone.get()), bucket);
        // stone is invoked again inside each factory, so every piece asks the supplier for its own
        // properties instead of sharing one object built here.
        DeferredBlock<SlabBlock> slab =
                block(prefix + "_slab", () -> new SlabBlock(stone.get()), bucket);
        // With walls false nothing is registered and the record holds null, so anyone reading
        // StoneFamily.wall() must check for null; forceSolidOn is applied to the wall's properties
        // only.
        DeferredBlock<WallBlock> wall = walls
                ? block(prefix + "_wall", () -> new WallBlock(stone.get().forceSolidOn()), bucket)
                : null;

        StoneFamily family = new StoneFamily(base, stairs, slab, wall);
        // Added after all pieces are registered, so STONE_FAMILIES holds families in declaration
        // order, including ones built on an existing base.
        STONE_FAMILIES.add(family);
        return family;
    }

    /**
     * Name and prefix match here, giving ashstone, ashstone_stairs, ashstone_slab and
     * ashstone_wall.
     */
    public static final StoneFamily ASHSTONE = family("ashstone", "ashstone",
            () -> stone(MapColor.COLOR_GRAY, 1.5F), true, PLANET);

    /**
     * Walls are off, so POLISHED_ASHSTONE.wall() is null.
     */
    public static final StoneFamily POLISHED_ASHSTONE = family("polished_ashstone", "polished_ashstone",
            () -> stone(MapColor.COLOR_GRAY, 1.5F), false, PLANET);

    /**
     * The prefix drops the plural: the base is ashstone_bricks but its pieces are
     * ashstone_brick_stairs, ashstone_brick_slab and ashstone_brick_wall.
     */
    public static final StoneFamily ASHSTONE_BRICKS = family("ashstone_bricks", "ashstone_brick",
            () -> stone(MapColor.COLOR_GRAY, 2.0F), true, PLANET);

    /**
     * Registered with block() rather than family(), so it has an item and sits in PLANET but is
     * absent from STONE_FAMILIES.
     */
    public static final DeferredBlock<Block> CHISELED_ASHSTONE =
            block("chiseled_ashstone", () -> new Block(stone(MapColor.COLOR_GRAY, 2.0F)), PLANET);

    /**
     * Quartz-coloured family at hardness 2.0 with no wall, so its wall() is null.
     */
    public static final StoneFamily ZAFODIL_BRICKS = family("zafodil_bricks", "zafodil_brick",
            () -> stone(MapColor.QUARTZ, 2.0F), false, PLANET);

    /**
     * A RotatedPillarBlock on plain stone properties, so it carries an axis and can be placed
     * along any of the three.
     */
    public static final DeferredBlock<RotatedPillarBlock> ZAFODIL_PILLAR =
            block("zafodil_pillar", () -> new RotatedPillarBlock(stone(MapColor.QUARTZ, 2.0F)), PLANET);

    public static final DeferredBlock<Block> CHISELED_ZAFODIL =
            block("chiseled_zafodil", () -> new Block(stone(MapColor.QUARTZ, 2.0F)), PLANET);

    /**
     * Strength 3.0 with the 6.0 blast resistance from stone(); the cracked bricks below use the
     * same values but are not part of this family.
     */
    public static final StoneFamily ARASH_STONE_BRICKS = family("arash_stone_bricks", "arash_stone_brick",
            () -> stone(MapColor.COLOR_BLACK, 3.0F), true, PLANET);

    public static final DeferredBlock<Block> CRACKED_ARASH_STONE_BRICKS =
            block("cracked_arash_stone_bricks", () -> new Block(stone(MapColor.COLOR_BLACK, 3.0F)), PLANET);

    // -- ores -------------------------------------------------------------------------

    public static final DeferredBlock<DropExperienceBlock> KREKELS_SAPPHIRE_ORE =
            block("krekels_sapphire_ore", () -> new DropExperienceBlock(UniformInt.of(3, 7),
                    Ids.blockCopy(Blocks.DIAMOND_ORE)), PLANET);

    /**
     * Like the ore above, it drops 3 to 7 experience when broken (UniformInt bounds are
     * inclusive), but copies deepslate diamond ore's properties instead.
     */
    public static final DeferredBlock<DropExperienceBlock> DEEPSLATE_KREKELS_SAPPHIRE_ORE =
            block("deepslate_krekels_sapphire_ore", () -> new DropExperienceBlock(UniformInt.of(3, 7),
                    Ids.blockCopy(Blocks.DEEPSLATE_DIAMOND_ORE)), PLANET);

    /**
     * Copies diamond ore just as KREKELS_SAPPHIRE_ORE does; only its map colour changes, to
     * QUARTZ.
     */
    public static final DeferredBlock<DropExperienceBlock> KRICKLES_SAPPHIRE_ORE =
            block("krickles_sapphire_ore", () -> new DropExperienceBlock(UniformInt.of(3, 7),
                    Ids.blockCopy(Blocks.DIAMOND_ORE).mapColor(MapColor.QUARTZ)), PLANET);

    /**
     * Diamond-block properties with a LAPIS map colour.
     */
    public static final DeferredBlock<Block> KREKELS_SAPPHIRE_BLOCK =
            block("krekels_sapphire_block", () -> new Block(Ids.blockCopy(Blocks.DIAMOND_BLOCK).mapColor(MapColor.LAPIS)), PLANET);

    // -- Korz -------------------------------------------------------------------------

    public static final DeferredBlock<RotatedPillarBlock> ANALOG_BARK =
            block("analog_bark", () -> new RotatedPillarBlock(Ids.blockCopy(Blocks.CRIMSON_STEM).mapColor(MapColor.COLOR_BLACK).strength(4.0F, 9.0F)), KORZ);

    // Same as the analog bark, but glowing at light level 6.
    public static final DeferredBlock<EmberBarkBlock> SMOLDERING_ANALOG_BARK =
            block("smoldering_analog_bark", () -> new EmberBarkBlock(Ids.blockCopy(Blocks.CRIMSON_STEM).mapColor(MapColor.COLOR_BLACK).strength(4.0F, 9.0F).lightLevel(state -> 6)), KORZ);

    /**
     * stone() output with its sound swapped for tuff's: hardness 2.5, blast resistance 6.0.
     */
    public static final DeferredBlock<Block> DEAD_ISLET_STONE =
            block("dead_islet_stone", () -> new Block(stone(MapColor.COLOR_BLACK, 2.5F).sound(SoundType.TUFF)), KORZ);

    /**
     * Its behaviour comes from WhisperStoneBlock; the properties are plain stone at hardness 1.5.
     */
    public static final DeferredBlock<WhisperStoneBlock> WHISPER_STONE =
            block("whisper_stone", () -> new WhisperStoneBlock(stone(MapColor.COLOR_LIGHT_GRAY, 1.5F)), KORZ);

    /**
     * Unlike the single whisper stone above, the bricks form a walled family at hardness 2.0.
     */
    public static final StoneFamily WHISPER_STONE_BRICKS = family("whisper_stone_bricks", "whisper_stone_brick",
            () -> stone(MapColor.COLOR_LIGHT_GRAY, 2.0F), true, KORZ);

    /**
     * standardWood is true, so the log copies oak log and the planks keep oak sounds; WARPED
     * reaches only the fence gate.
     */
    public static final WoodFamily WHISPERWOOD = wood("whisperwood", MapColor.COLOR_LIGHT_GRAY, WoodType.WARPED, true, KORZ);

    /**
     * Spruce-leaves properties recoloured black; every leaves block in this class uses the same
     * no-ambient-sound player.
     */
    public static final DeferredBlock<LeavesBlock> ASHEN_LEAVES =
            block("ashen_leaves", () -> new LeavesBlock(AmbientLeavesBlockSoundPlayer.noAmbientSound(), Ids.blockCopy(Blocks.SPRUCE_LEAVES).mapColor(MapColor.COLOR_BLACK)), KORZ);

    /**
     * Copies oak leaves rather than spruce like ASHEN_LEAVES.
     */
    public static final DeferredBlock<LeavesBlock> WHISPERWOOD_LEAVES =
            block("whisperwood_leaves", () -> new LeavesBlock(AmbientLeavesBlockSoundPlayer.noAmbientSound(), Ids.blockCopy(Blocks.OAK_LEAVES).mapColor(MapColor.COLOR_LIGHT_GRAY)), KORZ);

    // Unbreakable, drops nothing, light level 7.
    public static final DeferredBlock<SealAltarBlock> SEAL_ALTAR = block("seal_altar",
            () -> new SealAltarBlock(Ids.blockCopy(Blocks.POLISHED_BLACKSTONE)
                    .mapColor(MapColor.COLOR_BLACK)
                    .strength(-1.0F, 3.6E6F)
                    .noLootTable()
                    .lightLevel(state -> 7)), KORZ);

    // Registered without a block item.
    public static final DeferredBlock<WhisperPortalBlock> WHISPER_PORTAL =
            BLOCKS.register("whisper_portal", () -> new WhisperPortalBlock(
                    Ids.blockCopy(Blocks.NETHER_PORTAL)
                            .mapColor(MapColor.COLOR_LIGHT_GRAY)
                            .lightLevel(state -> 9)
                            .noLootTable()));

    /**
     * Hardness 4.0 and blast resistance 30.0, well above the 6.0 that stone() gives.
     */
    public static final DeferredBlock<Block> OBELISK_STONE = block("obelisk_stone",
            () -> new Block(Ids.blockCopy(Blocks.POLISHED_BLACKSTONE).mapColor(MapColor.COLOR_BLACK).strength(4.0F, 30.0F)), KORZ);

    /**
     * Same strength as OBELISK_STONE, but purple and emitting light level 9 in every state.
     */
    public static final DeferredBlock<GlyphBlock> OBELISK_GLYPH = block("obelisk_glyph",
            () -> new GlyphBlock(Ids.blockCopy(Blocks.POLISHED_BLACKSTONE).mapColor(MapColor.COLOR_PURPLE).strength(4.0F, 30.0F).lightLevel(state -> 9)), KORZ);

    // -- blood ------------------------------------------------------------------------

    public static final DeferredBlock<Block> BLOOD_STONE =
            block("blood_stone", () -> new Block(stone(MapColor.CRIMSON_NYLIUM, 1.5F)), KORZ);

    /**
     * Same colour as BLOOD_STONE, with hardness 2.0 instead of 1.5, plus a wall.
     */
    public static final StoneFamily BLOOD_STONE_BRICKS = family("blood_stone_bricks", "blood_stone_brick",
            () -> stone(MapColor.CRIMSON_NYLIUM, 2.0F), true, KORZ);

    /**
     * Built from Ids.blockProps() rather than a copy; strength(1.2F) sets hardness and blast
     * resistance both to 1.2, and the speed and jump factors scale the movement of entities on it
     * to 70% and 80%.
     */
    public static final DeferredBlock<HardenedBloodBlock> HARDENED_BLOOD = block("hardened_blood",
            () -> new HardenedBloodBlock(Ids.blockProps()
                    .mapColor(MapColor.COLOR_RED).strength(1.2F).sound(SoundType.HONEY_BLOCK)
                    .speedFactor(0.7F).jumpFactor(0.8F)), KORZ);

    /**
     * Soul-soil properties with a terracotta red map colour.
     */
    public static final DeferredBlock<Block> BLOOD_SOIL =
            block("blood_soil", () -> new Block(Ids.blockCopy(Blocks.SOUL_SOIL).mapColor(MapColor.TERRACOTTA_RED)), KORZ);

    /**
     * standardWood is false, so the log copies crimson stem and the planks, still copied from oak
     * planks, switch to nether-wood sounds.
     */
    public static final WoodFamily BLOODWOOD = wood("bloodwood", MapColor.CRIMSON_STEM, WoodType.CRIMSON, false, KORZ);

    /**
     * Oak-leaves properties recoloured red, like WHISPERWOOD_LEAVES but for the bloodwood.
     */
    public static final DeferredBlock<LeavesBlock> BLOODWOOD_LEAVES =
            block("bloodwood_leaves", () -> new LeavesBlock(AmbientLeavesBlockSoundPlayer.noAmbientSound(), Ids.blockCopy(Blocks.OAK_LEAVES).mapColor(MapColor.COLOR_RED)), KORZ);

    /**
     * A plain Block, so only the grass block's properties are copied; behaviour that belongs to
     * the grass block's own class does not carry over.
     */
    public static final DeferredBlock<Block> BLOOD_GRASS_BLOCK =
            block("blood_grass_block", () -> new Block(Ids.blockCopy(Blocks.GRASS_BLOCK).mapColor(MapColor.CRIMSON_NYLIUM)), KORZ);

    /**
     * BloodGrassBlock on short-grass properties, with a red map colour.
     */
    public static final DeferredBlock<BloodGrassBlock> BLOOD_GRASS =
            block("blood_grass", () -> new BloodGrassBlock(Ids.blockCopy(Blocks.SHORT_GRASS).mapColor(MapColor.COLOR_RED)), KORZ);

    // -- blood mud --------------------------------------------------------------------
    public static final DeferredBlock<MudBlock> BLOOD_MUD = block("blood_mud",
            () -> new MudBlock(Ids.blockCopy(Blocks.MUD).mapColor(MapColor.TERRACOTTA_RED).speedFactor(0.6F).jumpFactor(0.75F)), KORZ);
    /**
     * Packed-mud properties recoloured brown to match the blood mud bricks below.
     */
    public static final DeferredBlock<Block> PACKED_BLOOD_MUD = block("packed_blood_mud",
            () -> new Block(Ids.blockCopy(Blocks.PACKED_MUD).mapColor(MapColor.TERRACOTTA_BROWN)), KORZ);
    // The stone family, MUD_BRICKS-parented.
    public static final StoneFamily BLOOD_MUD_BRICKS = family("blood_mud_bricks", "blood_mud_brick",
            () -> Ids.blockCopy(Blocks.MUD_BRICKS).mapColor(MapColor.TERRACOTTA_BROWN), true, KORZ);

    // Brown-wool parented, without walls.
    public static final StoneFamily STITCHED_HIDE = family("stitched_hide", "stitched_hide",
            () -> Ids.blockCopy(Blocks.WOOL.brown()).mapColor(MapColor.TERRACOTTA_BROWN), false, KORZ);

    // Light 3: the runes faintly glow.
    public static final DeferredBlock<Block> RUNED_BLOOD_STONE = block("runed_blood_stone",
            () -> new Block(stone(MapColor.CRIMSON_NYLIUM, 2.0F).lightLevel(state -> 3)), KORZ);

    /**
     * Same stone properties as RUNED_BLOOD_STONE but without light; its behaviour comes from
     * MuralBlock.
     */
    public static final DeferredBlock<MuralBlock> SCRATCHED_MURAL = block("scratched_mural",
            () -> new MuralBlock(stone(MapColor.CRIMSON_NYLIUM, 2.0F)), KORZ);

    /**
     * No collision and no occlusion, and POPPED makes it break when a piston pushes it; strength
     * 0.6 sets hardness and blast resistance together.
     */
    public static final DeferredBlock<HangingSkullBlock> HANGING_SKULL = block("hanging_skull",
            () -> new HangingSkullBlock(Ids.blockProps()
                    .mapColor(MapColor.TERRACOTTA_WHITE).strength(0.6F).sound(SoundType.BONE_BLOCK)
                    .noCollision().noOcclusion().pushReaction(PushReaction.POPPED)), KORZ);

    // -- torch lineage ----------------------------------------------------------------
    // The standing and wall torch are registered without block items of their own.

    public static final DeferredBlock<BloodTorchBlock> BLOOD_TORCH = BLOCKS.register("blood_torch",
            () -> new BloodTorchBlock(Ids.blockCopy(Blocks.TORCH).lightLevel(state -> 12)));

    // Wall variant — drops by the standing torch's loot table.
    public static final DeferredBlock<BloodWallTorchBlock> BLOOD_WALL_TORCH = BLOCKS.register("blood_wall_torch",
            () -> new BloodWallTorchBlock(Ids.blockCopy(Blocks.WALL_TORCH).lightLevel(state -> 12)
                    .overrideLootTable(BLOOD_TORCH.get().getLootTable())));

    /**
     * Light 13, one above the blood torches' 12.
     */
    public static final DeferredBlock<LanternBlock> BLOOD_LANTERN = block("blood_lantern",
            () -> new LanternBlock(Ids.blockCopy(Blocks.LANTERN).lightLevel(state -> 13)), KORZ);

    // The blood fluid's block; registered without a block item.
    public static final DeferredBlock<LiquidBlock> BLOOD = BLOCKS.register("blood",
            () -> new LiquidBlock(AosoFluids.BLOOD.get(),
                    Ids.blockCopy(Blocks.WATER).mapColor(MapColor.COLOR_RED).noLootTable()));

    // -- blood portal -----------------------------------------------------------------
    public static final DeferredBlock<BloodPortalBlock> BLOOD_PORTAL =
            BLOCKS.register("blood_portal", () -> new BloodPortalBlock(
                    Ids.blockCopy(Blocks.NETHER_PORTAL)
                            .mapColor(MapColor.COLOR_RED)
                            .lightLevel(state -> 9)
                            .noLootTable()));

    // -- seal sockets -----------------------------------------------------------------
    //
    // Both sockets are unbreakable, drop nothing and glow at light level 5.

    public static final DeferredBlock<SealSocketBlock> WHISPER_SEAL_SOCKET =
            BLOCKS.register("whisper_seal_socket", () -> new SealSocketBlock(
                    Ids.blockCopy(Blocks.POLISHED_BLACKSTONE)
                            .mapColor(MapColor.COLOR_BLACK)
                            .strength(-1.0F, 3.6E6F)
                            .noLootTable()
                            .lightLevel(state -> 5)));

    /**
     * Starts from stone() at 2.0, then strength(-1.0F, 3.6E6F) replaces both values; unlike
     * WHISPER_SEAL_SOCKET it keeps stone's copied properties rather than polished blackstone's.
     */
    public static final DeferredBlock<SealSocketBlock> BLOOD_SEAL_SOCKET =
            BLOCKS.register("blood_seal_socket", () -> new SealSocketBlock(
                    stone(MapColor.CRIMSON_NYLIUM, 2.0F)
                            .strength(-1.0F, 3.6E6F)
                            .noLootTable()
                            .lightLevel(state -> 5)));

    // Iron-bars parented, chain sounds, strength 25 / blast resistance 1200.
    public static final DeferredBlock<ShacklesBlock> SHACKLES = block("shackles",
            () -> new ShacklesBlock(Ids.blockCopy(Blocks.IRON_BARS)
                    .strength(25.0F, 1200.0F)
                    .noOcclusion()
                    .sound(SoundType.CHAIN)), KORZ);

    // -- Korz rift --------------------------------------------------------------------
    public static final DeferredBlock<KorzRiftBlock> KORZ_RIFT =
            BLOCKS.register("korz_rift", () -> new KorzRiftBlock(Ids.blockCopy(Blocks.END_GATEWAY)
                    .mapColor(MapColor.COLOR_GRAY)
                    .noCollision()
                    .lightLevel(state -> 11)
                    .noLootTable()
                    .noOcclusion()));

    // -- riddle stone -----------------------------------------------------------------
    public static final DeferredBlock<Block> RIDDLE_STONE = block("riddle_stone",
            () -> new Block(stone(MapColor.SAND, 1.5F)), KORZ);

    /**
     * The tiles form a family without a wall, at hardness 2.0 against the riddle stone's 1.5.
     */
    public static final StoneFamily RIDDLE_TILES = family("riddle_tiles", "riddle_tile",
            () -> stone(MapColor.SAND, 2.0F), false, KORZ);

    // Light 4.
    public static final DeferredBlock<Block> CHISELED_RIDDLE_STONE =
            block("chiseled_riddle_stone", () -> new Block(stone(MapColor.SAND, 2.0F).lightLevel(state -> 4)), KORZ);

    // -- wood families ----------------------------------------------------------------

    /**
     * Registers a wood family: log, planks, stairs, slab, fence and fence gate. Standard wood
     * copies oak; otherwise the log copies the crimson stem and the planks use nether-wood sounds.
     * The family is also recorded in {@link #WOOD_FAMILIES}.
     */
    public static WoodFamily wood(String id, MapColor colour, WoodType woodType, boolean standardWood, List<Supplier<? extends ItemLike>> folder) {
        // A supplier, not a value, so each of the five plank-based blocks asks for its own
        // properties inside its factory.
        Supplier<BlockBehaviour.Properties> planks = () -> {
            var props = Ids.blockCopy(Blocks.OAK_PLANKS).mapColor(colour);
            // Only the sound differs: with standardWood false the oak-plank copy gets NETHER_WOOD
            // sounds; otherwise it is returned as copied.
            return standardWood ? props : props.sound(SoundType.NETHER_WOOD);
        };

        // standardWood also picks the log's source, OAK_LOG when true and CRIMSON_STEM when false,
        // while the planks supplier always copies OAK_PLANKS.
        DeferredBlock<RotatedPillarBlock> log = block(id + "_log",
                () -> new RotatedPillarBlock(Ids.blockCopy(standardWood ? Blocks.OAK_LOG : Blocks.CRIMSON_STEM).mapColor(colour)),
                folder);
        // The planks block is named id_planks, for example bloodwood_planks, and its default state
        // becomes the parent for the stairs.
        DeferredBlock<Block> tops = block(id + "_planks", () -> new Block(planks.get()), folder);
        // tops.get() sits inside the factory, so the planks holder is resolved only when the
        // stairs are constructed.
        DeferredBlock<StairBlock> stairs = block(id + "_stairs",
                () -> new StairBlock(tops.get().defaultBlockState(), planks.get()), folder);
        DeferredBlock<SlabBlock> slab = block(id + "_slab", () -> new SlabBlock(planks.get()), folder);
        DeferredBlock<FenceBlock> fence =
                block(id + "_fence", () -> new FenceBlock(planks.get()), folder);
        // woodType is used only here, by the fence gate, and forceSolidOn is applied to the gate's
        // properties alone.
        DeferredBlock<FenceGateBlock> gate = block(id + "_fence_gate",
                () -> new FenceGateBlock(woodType, planks.get().forceSolidOn()), folder);

        WoodFamily family = new WoodFamily(log, tops, stairs, slab, fence, gate);
        // Appended after all six pieces are registered, so WOOD_FAMILIES follows the order of
        // wood() calls: WHISPERWOOD before BLOODWOOD.
        WOOD_FAMILIES.add(family);
        return family;
    }
}
