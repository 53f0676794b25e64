/*
 * Declares the Underworld's registry entries as static fields. The structure and piece types go on
 * two registers owned by this class. The particle, blocks, item and creative tab go on registers
 * owned by other classes. Static initialisation runs top to bottom, so TAB exists before any
 * helper receives it, and item() appends to it in declaration order. The tab reads TAB only when
 * it is displayed, so every entry is present by then. init must be given the mod event bus so the
 * two local registers are attached; it also initialises two sub-modules.
 */
package com.torrolor.saga.underworld;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.compat.Ids;
import com.torrolor.saga.cosmos.Cosmos;
import com.torrolor.saga.registry.AosoBlocks;
import com.torrolor.saga.registry.AosoCreativeTabs;
import com.torrolor.saga.registry.AosoItems;
import com.torrolor.saga.registry.AosoParticles;
import com.torrolor.saga.underworld.life.UnderworldLife;
import com.torrolor.saga.underworld.lords.UnderworldLords;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.AmethystClusterBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.WoodType;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The Underworld — its structures, blocks, items and creative tab.
 *
 * <p>Structures registered here:
 * <ul>
 *   <li>Sea Gate ({@code aoso:sea_gate}) — {@link SeaGateStructure};</li>
 *   <li>Forge Palace ({@code aoso:forge_palace}) — {@link ForgePalace}.</li>
 * </ul>
 *
 * <p>The portal itself is {@link UnderworldGateBlock}, a {@link net.minecraft.world.level.block.Portal}.
 */
public final class Underworld {
    /**
     * Static holder only; no instances are made.
     */
    private Underworld() {}

    /** Creative tab contents for the Underworld. */
    public static final List<Supplier<? extends ItemLike>> TAB = new ArrayList<>();

    // ════════════════════════════════════════════════════════════════════
    // Structures
    // ════════════════════════════════════════════════════════════════════

    public static final DeferredRegister<StructureType<?>> STRUCTURE_TYPES =
            DeferredRegister.create(Registries.STRUCTURE_TYPE, "aoso");
    /**
     * Piece types rebuild saved structure pieces from their tags, so each structure type below has
     * a matching piece entry under the same name.
     */
    public static final DeferredRegister<StructurePieceType> PIECES =
            DeferredRegister.create(Registries.STRUCTURE_PIECE, "aoso");

    /**
     * The outer lambda is the registry supplier. The inner lambda implements StructureType, whose
     * single method returns the codec, so the type amounts to its codec.
     */
    public static final DeferredHolder<StructureType<?>, StructureType<SeaGateStructure>> SEA_GATE_TYPE =
            STRUCTURE_TYPES.register("sea_gate", () -> () -> SeaGateStructure.CODEC);
    /**
     * The cast selects the ContextlessType shape, so the constructor reference resolves to a
     * constructor taking only the saved tag.
     */
    public static final DeferredHolder<StructurePieceType, StructurePieceType> SEA_GATE_PIECE =
            PIECES.register("sea_gate", () -> (StructurePieceType.ContextlessType) SeaGateStructure.Piece::new);
    /**
     * Only a key: nothing in this class registers a Structure under it, and it serves to look one
     * up by name.
     */
    public static final ResourceKey<Structure> SEA_GATE =
            ResourceKey.create(Registries.STRUCTURE, Aoso.id("sea_gate"));

    /**
     * Registered the same way as the sea gate type: a lambda returning ForgePalace.CODEC.
     */
    public static final DeferredHolder<StructureType<?>, StructureType<ForgePalace>> FORGE_PALACE_TYPE =
            STRUCTURE_TYPES.register("forge_palace", () -> () -> ForgePalace.CODEC);
    /**
     * Same ContextlessType cast as the sea gate piece, written as an explicit lambda over the
     * saved tag.
     */
    public static final DeferredHolder<StructurePieceType, StructurePieceType> FORGE_PALACE_PIECE =
            PIECES.register("forge_palace", () -> (StructurePieceType.ContextlessType) tag -> new ForgePalace.Piece(tag));
    /**
     * Key for looking up the forge palace structure by name.
     */
    public static final ResourceKey<Structure> FORGE_PALACE =
            ResourceKey.create(Registries.STRUCTURE, Aoso.id("forge_palace"));

    /** Structure tag grouping the sea gates. */
    public static final TagKey<Structure> SEA_GATES = TagKey.create(Registries.STRUCTURE, Aoso.id("sea_gates"));

    // ════════════════════════════════════════════════════════════════════
    // Ember particle
    // ════════════════════════════════════════════════════════════════════

    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> EMBER =
            AosoParticles.PARTICLES.register("ember", () -> new SimpleParticleType(false));

    // ════════════════════════════════════════════════════════════════════
    // Blocks — infernal stone family + smouldering rock
    // ════════════════════════════════════════════════════════════════════

    private static BlockBehaviour.Properties rock(float strength) {
        // Base properties for the stone family: nether map colour and nether-brick sound. Later
        // builder calls override earlier ones, which is how INFERNAL_ROCK swaps in the netherrack
        // sound.
        return AosoBlocks.stone(MapColor.NETHER, strength).sound(SoundType.NETHER_BRICKS);
    }

    /**
     * Softer than the brick variants (1.5 against 2) and sounds like netherrack.
     */
    public static final DeferredBlock<Block> INFERNAL_ROCK =
            block("infernal_rock", () -> new Block(rock(1.5f).sound(SoundType.NETHERRACK)));
    /**
     * The family helper receives TAB together with the supplier; the boolean differs from the
     * polished family below.
     */
    public static final AosoBlocks.StoneFamily INFERNAL_BRICKS =
            AosoBlocks.family("infernal_bricks", "infernal_brick", () -> rock(2f), true, TAB);
    /**
     * Same strength as the bricks, with the opposite flag to INFERNAL_BRICKS.
     */
    public static final AosoBlocks.StoneFamily POLISHED_INFERNAL_ROCK =
            AosoBlocks.family("polished_infernal_rock", "polished_infernal_rock", () -> rock(2f), false, TAB);
    /**
     * Plain single block with no family variants, built through block() so it is added to TAB.
     */
    public static final DeferredBlock<Block> CRACKED_INFERNAL_BRICKS =
            block("cracked_infernal_bricks", () -> new Block(rock(2f)));
    /**
     * Same properties as the cracked bricks; only the registry name differs.
     */
    public static final DeferredBlock<Block> HORNED_INFERNAL_BRICKS =
            block("horned_infernal_bricks", () -> new Block(rock(2f)));
    /**
     * RotatedPillarBlock, so it keeps an axis state set when placed.
     */
    public static final DeferredBlock<RotatedPillarBlock> INFERNAL_PILLAR =
            block("infernal_pillar", () -> new RotatedPillarBlock(rock(2f)));
    /** Light-emitting rock. */
    public static final DeferredBlock<Block> SMOLDERING_ROCK =
            block("smoldering_rock", () -> new Block(rock(1.5f).lightLevel(s -> 10)));

    // ── ash terrain ────────────────────────────────────────────────────────

    public static final DeferredBlock<Block> ASH =
            block("underworld_ash", () -> new Block(Ids.blockCopy(Blocks.SOUL_SOIL).mapColor(MapColor.COLOR_BLACK)
                    .strength(0.5f).sound(SoundType.SOUL_SOIL)));
    /**
     * Copies soul soil with the fire map colour. It is slightly tougher than plain ash (0.6
     * against 0.5) and gives light level 6.
     */
    public static final DeferredBlock<EmberAshBlock> EMBER_ASH =
            block("ember_ash", () -> new EmberAshBlock(Ids.blockCopy(Blocks.SOUL_SOIL).mapColor(MapColor.FIRE)
                    .strength(0.6f).sound(SoundType.SOUL_SOIL).lightLevel(s -> 6)));
    /**
     * Copies crimson roots. POPPED makes a piston break it rather than push it.
     */
    public static final DeferredBlock<EmberGrassBlock> EMBER_GRASS =
            block("ember_grass", () -> new EmberGrassBlock(Ids.blockCopy(Blocks.CRIMSON_ROOTS)
                    .mapColor(MapColor.FIRE).lightLevel(s -> 5).pushReaction(PushReaction.POPPED)));
    /**
     * The two floats size the cluster's shape as in the vanilla cluster constructor. Emissive
     * rendering returns true for every state, so it draws fully lit even in darkness, alongside
     * its light level of 14.
     */
    public static final DeferredBlock<AmethystClusterBlock> EMBER_CLUSTER =
            block("ember_cluster", () -> new AmethystClusterBlock(7f, 3f, Ids.blockCopy(Blocks.AMETHYST_CLUSTER)
                    .mapColor(MapColor.FIRE).lightLevel(s -> 14).sound(SoundType.AMETHYST_CLUSTER)
                    .emissiveRendering((s, g, p) -> true)));

    // ── charred timber ─────────────────────────────────────────────────────

    public static final AosoBlocks.WoodFamily CHARRED =
            AosoBlocks.wood("charred", MapColor.COLOR_BLACK, WoodType.CRIMSON, false, TAB);

    // ── gate block ─────────────────────────────────────────────────────────

    /** The ember portal block: unbreakable, no collision, fully lit. */
    public static final DeferredBlock<UnderworldGateBlock> GATE = AosoBlocks.BLOCKS.register("underworld_gate",
            () -> new UnderworldGateBlock(com.torrolor.saga.compat.Ids.blockProps()
                    .mapColor(MapColor.FIRE)
                    .noCollision()
                    .strength(-1f, 3_600_000f)
                    .noLootTable()
                    .lightLevel(s -> 15)
                    .sound(SoundType.GLASS)
                    .pushReaction(PushReaction.IMMOVEABLE)));

    /**
     * Every block made here goes through AosoBlocks.block with TAB. GATE skips this helper, so it
     * is registered but never listed in the tab.
     */
    private static <B extends Block> DeferredBlock<B> block(String name, Supplier<B> factory) {
        return AosoBlocks.block(name, factory, TAB);
    }

    // ════════════════════════════════════════════════════════════════════
    // Items
    // ════════════════════════════════════════════════════════════════════

    /** See {@link GuidingEmberItem}. */
    public static final DeferredItem<GuidingEmberItem> GUIDING_EMBER = item("guiding_ember",
            () -> new GuidingEmberItem(com.torrolor.saga.compat.Ids.itemProps()
                    .stacksTo(1).rarity(Rarity.RARE).fireResistant()));

    /**
     * Registers the item, then appends it to TAB. GUIDING_EMBER is the only item, so it appears
     * after all the blocks declared above it.
     */
    private static <I extends Item> DeferredItem<I> item(String name, Supplier<I> factory) {
        DeferredItem<I> item = AosoItems.ITEMS.register(name, factory);
        // The DeferredItem is stored rather than the item itself, so the tab resolves it only once
        // registration has run.
        TAB.add(item);
        return item;
    }

    // ════════════════════════════════════════════════════════════════════
    // Creative tab
    // ════════════════════════════════════════════════════════════════════

    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> CREATIVE_TAB =
            AosoCreativeTabs.TABS.register("underworld", () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.aoso.underworld"))
                    .icon(() -> new ItemStack(GUIDING_EMBER.get()))
                    .withTabsBefore(Cosmos.CREATIVE_TAB.getKey())
                    .displayItems((params, output) -> TAB.forEach(e -> output.accept(e.get())))
                    .build());

    /**
     * Initialises the Underworld's sub-modules and registers the structure registries on the mod bus.
     */
    public static void init(IEventBus modBus) {
        // The two sub-modules are initialised before the local registers are attached.
        UnderworldLife.init();
        UnderworldLords.init();
        // Attaching the register to the mod bus is what makes its entries register; without it the
        // structure type holders are never filled.
        STRUCTURE_TYPES.register(modBus);
        // Piece types need the same attachment, or saved structure pieces cannot be reloaded.
        PIECES.register(modBus);
    }
}
