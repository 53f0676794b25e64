/*
 * Registers every piece of the Everglow dimension with deferred registers: dimension and biome
 * keys, generator and biome-source codecs, a particle, a sound, blocks, items and a creative tab.
 * Static fields initialise top to bottom, and each block or item made through the block and item
 * helpers is appended to TAB as it is created, so TAB holds blocks first, then items, in field
 * order. The creative tab walks TAB only when its contents are displayed, resolving each deferred
 * entry then. TAB is declared before any field that uses it, which keeps it non-null when the
 * helpers append to it.
 */
package com.torrolor.saga.everglow;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.registry.AosoBlocks;
import com.torrolor.saga.registry.AosoCreativeTabs;
import com.torrolor.saga.registry.AosoItems;
import com.torrolor.saga.registry.AosoParticles;
import com.torrolor.saga.registry.AosoSounds;
import com.torrolor.saga.registry.AosoWorld;
import com.torrolor.saga.underworld.Underworld;
import com.torrolor.saga.underworld.life.LoreItem;
import com.mojang.serialization.MapCodec;
import com.torrolor.saga.compat.Ids;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.component.Consumables;
import net.minecraft.world.item.consume_effects.ApplyStatusEffectsConsumeEffect;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.AmethystClusterBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;

/**
 * <em>The Everglow</em> — the lit dimension.
 *
 * <p>Declares its dimension and biome keys, the chunk generator and biome source codecs, its
 * particle and sound, its blocks and items, and its creative tab.
 */
public final class Everglow {

    private Everglow() {}

    /** The Everglow creative tab's entries, in add order. */
    public static final List<Supplier<? extends ItemLike>> TAB = new ArrayList<>();

    // ---- Biomes ----

    private static ResourceKey<Biome> biome(String path) {
        // Builds a key in the biome registry under the mod's namespace; the biome data itself is
        // looked up by this key later, as EverglowBiomeSource's codec does.
        return ResourceKey.create(Registries.BIOME, Aoso.id(path));
    }

    // ---- Dimension keys ----

    /** The Everglow dimension. */
    public static final ResourceKey<Level> EVERGLOW = ResourceKey.create(Registries.DIMENSION, Aoso.id("everglow"));

    // ---- Biomes ----

    /** The crystal gardens biome. */
    public static final ResourceKey<Biome> GARDENS = biome("crystal_gardens");
    /** The glowcap forest biome. */
    public static final ResourceKey<Biome> FOREST = biome("glowcap_forest");
    /** The mirror lake biome. */
    public static final ResourceKey<Biome> LAKE = biome("mirror_lake");
    /** The heart of the Glow biome. */
    public static final ResourceKey<Biome> HEART = biome("heart_of_the_glow");
    /** The Everglow walls biome. */
    public static final ResourceKey<Biome> WALLS = biome("everglow_walls");

    /** The Everglow chunk generator codec. */
    public static final DeferredHolder<MapCodec<? extends ChunkGenerator>, MapCodec<EverglowGenerator>>
            GENERATOR = AosoWorld.CHUNK_GENERATORS.register("everglow", () -> EverglowGenerator.CODEC);

    /** The Everglow biome source codec. */
    public static final DeferredHolder<MapCodec<? extends BiomeSource>, MapCodec<EverglowBiomeSource>>
            BIOME_SOURCE = AosoWorld.BIOME_SOURCES.register("everglow", () -> EverglowBiomeSource.CODEC);

    // ---- Particles ----

    public static final DeferredHolder<ParticleType<?>, SimpleParticleType>
            GLOW_MOTE = AosoParticles.PARTICLES.register("glow_mote", () -> new SimpleParticleType(false));

    // ---- Sounds ----

    private static DeferredHolder<SoundEvent, SoundEvent> sound(String name) {
        // Returns the holder so the field below can be resolved once registration has run.
        return AosoSounds.register(name);
    }

    /** Ambient chimes of the Everglow. */
    public static final DeferredHolder<SoundEvent, SoundEvent>
            AMBIENT_CHIMES = sound("ambient.everglow.chimes");

    // ---- Blocks ----

    private static BlockBehaviour.Properties rock(float hardness) {
        // Shared stone base for lumen stone, with a blue map colour and deepslate sounds; only
        // hardness varies, 1.5 for the raw stone and 2.0 for the polished family.
        return AosoBlocks.stone(MapColor.COLOR_BLUE, hardness).sound(SoundType.DEEPSLATE);
    }

    /**
     * Builds on amethyst block properties, then overrides colour and light. The light lambda
     * ignores the state, so every state emits the same level, and emissive rendering draws the
     * block fully bright whatever the light around it.
     */
    private static BlockBehaviour.Properties crystal(MapColor color, int light) {
        return Ids.blockCopy(Blocks.AMETHYST_BLOCK)
                .mapColor(color).lightLevel(state -> light).emissiveRendering((s, l, p) -> true);
    }

    // Rock
    public static final DeferredBlock<Block> LUMEN_STONE = block("lumen_stone", () -> new Block(rock(1.5F)));
    /** The Everglow's polished lumen-stone family. */
    public static final AosoBlocks.StoneFamily POLISHED_LUMEN_STONE =
            AosoBlocks.family("polished_lumen_stone", "polished_lumen_stone", () -> rock(2.0F), false, TAB);
    /**
     * Unlike the polished lumen-stone family, this family uses a quartz map colour and
     * deepslate-brick sounds. It receives TAB the same way.
     */
    public static final AosoBlocks.StoneFamily GLOWKEEPER_BRICKS =
            AosoBlocks.family("glowkeeper_bricks", "glowkeeper_brick",
            () -> AosoBlocks.stone(MapColor.QUARTZ, 2.0F).sound(SoundType.DEEPSLATE_BRICKS), true, TAB);
    /** Chiselled glowkeeper bricks, giving off light. */
    public static final DeferredBlock<Block> CHISELED_GLOWKEEPER_BRICKS = block("chiseled_glowkeeper_bricks",
            () -> new Block(AosoBlocks.stone(MapColor.QUARTZ, 2.0F).sound(SoundType.DEEPSLATE_BRICKS)
                    .lightLevel(state -> 9)));
    /**
     * A RotatedPillarBlock takes its axis from the face it is placed against, so pillars can lie
     * sideways.
     */
    public static final DeferredBlock<RotatedPillarBlock> GLOWKEEPER_PILLAR = block("glowkeeper_pillar",
            () -> new RotatedPillarBlock(AosoBlocks.stone(MapColor.QUARTZ, 2.0F).sound(SoundType.DEEPSLATE_BRICKS)));

    // Light & mineral
    public static final DeferredBlock<Block> GLOW_MOSS = block("glow_moss",
            () -> new Block(Ids.blockCopy(Blocks.MOSS_BLOCK)
                    .mapColor(MapColor.COLOR_CYAN).lightLevel(state -> 6)));
    /**
     * Only sand's properties are copied. Because the block is a plain Block and not a falling
     * block, it stays in place when unsupported.
     */
    public static final DeferredBlock<Block> GLIMMER_SAND = block("glimmer_sand",
            () -> new Block(Ids.blockCopy(Blocks.SAND)
                    .mapColor(MapColor.COLOR_LIGHT_BLUE).lightLevel(state -> 8)));
    // Plants — glow-sprouts and glowcap
    public static final DeferredBlock<GlowPlantBlock> GLOW_SPROUTS = block("glow_sprouts",
            () -> new GlowPlantBlock(Ids.blockCopy(Blocks.WARPED_ROOTS)
                    .mapColor(MapColor.COLOR_CYAN).lightLevel(state -> 7).pushReaction(PushReaction.POPPED)));
    /**
     * The light is one step brighter than the glow sprouts (10 against 7). The roots and mushroom
     * properties are copied, so both plants keep their vanilla sounds and behaviour flags.
     */
    public static final DeferredBlock<GlowPlantBlock> GLOWCAP = block("glowcap",
            () -> new GlowPlantBlock(Ids.blockCopy(Blocks.BROWN_MUSHROOM)
                    .mapColor(MapColor.COLOR_LIGHT_BLUE).lightLevel(state -> 10).pushReaction(PushReaction.POPPED)));
    /**
     * A dim light of 3 lets stems glow faintly below the much brighter cap block.
     */
    public static final DeferredBlock<RotatedPillarBlock> GLOWCAP_STEM = block("glowcap_stem",
            () -> new RotatedPillarBlock(Ids.blockCopy(Blocks.MUSHROOM_STEM)
                    .mapColor(MapColor.TERRACOTTA_WHITE).lightLevel(state -> 3)));
    /**
     * With light 14 and emissive rendering, the cap is the brightest glowcap part and renders
     * unshaded even in darkness.
     */
    public static final DeferredBlock<Block> GLOWCAP_CAP = block("glowcap_cap",
            () -> new Block(Ids.blockCopy(Blocks.SHROOMLIGHT)
                    .mapColor(MapColor.COLOR_LIGHT_BLUE).lightLevel(state -> 14).emissiveRendering((state, level, pos) -> true)));

    // Crystal flora — blocks and clusters
    public static final DeferredBlock<Block> AZURE_CRYSTAL = block("azure_crystal",
            () -> new Block(crystal(MapColor.COLOR_LIGHT_BLUE, 15)));
    /**
     * Identical to the azure crystal apart from the map colour; both use the maximum light level
     * of 15 through crystal().
     */
    public static final DeferredBlock<Block> VIOLET_CRYSTAL = block("violet_crystal",
            () -> new Block(crystal(MapColor.COLOR_PURPLE, 15)));
    /**
     * The two floats are the cluster's shape height and side inset, the same 7 and 3 the vanilla
     * full amethyst cluster uses, so the hitbox matches. Light is 12, just below the full crystal
     * blocks.
     */
    public static final DeferredBlock<AmethystClusterBlock> AZURE_CLUSTER = block("azure_cluster",
            () -> new AmethystClusterBlock(7.0F, 3.0F,
                    Ids.blockCopy(Blocks.AMETHYST_CLUSTER)
                            .mapColor(MapColor.COLOR_LIGHT_BLUE).lightLevel(state -> 12).emissiveRendering((s, l, p) -> true)));
    public static final DeferredBlock<AmethystClusterBlock> VIOLET_CLUSTER = block("violet_cluster",
            () -> new AmethystClusterBlock(7.0F, 3.0F,
                    Ids.blockCopy(Blocks.AMETHYST_CLUSTER)
                            .mapColor(MapColor.COLOR_PURPLE).lightLevel(state -> 12).emissiveRendering((s, l, p) -> true)));

    // Hanging growth (brighter at the tip, like cave vines). Lumen vines tick randomly;
    // glowworm silk does not.
    public static final DeferredBlock<HangingGlowBlock> LUMEN_VINES = block("lumen_vines",
            () -> new HangingGlowBlock(Ids.blockCopy(Blocks.CAVE_VINES)
                    .mapColor(MapColor.COLOR_CYAN)
                    .lightLevel(state -> state.getValue(HangingGlowBlock.TIP) ? 12 : 4).randomTicks(), true));
    /**
     * The light is read from each state: a state with TIP true emits 9 and any other emits 5. For
     * lumen vines above, the gap is wider, 12 against 4. The false flag goes with the missing
     * randomTicks call.
     */
    public static final DeferredBlock<HangingGlowBlock> GLOWWORM_SILK = block("glowworm_silk",
            () -> new HangingGlowBlock(Ids.blockCopy(Blocks.CAVE_VINES)
                    .mapColor(MapColor.WOOL)
                    .lightLevel(state -> state.getValue(HangingGlowBlock.TIP) ? 9 : 5).sound(SoundType.WOOL), false));

    // Structural / mechanical
    public static final DeferredBlock<EverglowGateBlock> GATE = AosoBlocks.BLOCKS.register("everglow_gate",
            () -> new EverglowGateBlock(Ids.blockProps().mapColor(MapColor.COLOR_LIGHT_BLUE)
                    .strength(-1.0F, 3_600_000.0F).noLootTable()
                    .lightLevel(state -> state.getValue(EverglowGateBlock.LIT) ? 15 : 3)
                    .sound(SoundType.AMETHYST).noOcclusion()));
    /**
     * A destroy time of -1 makes the block unbreakable in survival, and 3,600,000 blast resistance
     * matches bedrock. With noLootTable it drops nothing even when removed.
     */
    public static final DeferredBlock<DeepDoorLockBlock> DEEP_DOOR_LOCK = block("deep_door_lock",
            () -> new DeepDoorLockBlock(Ids.blockCopy(Blocks.COPPER_BLOCK.waxed().unaffected())
                    .strength(-1.0F, 3_600_000.0F).noLootTable().lightLevel(state -> 6)));
    /**
     * Gets the same unbreakable, lootless treatment as the door lock, with light 12 and amethyst
     * sounds on a quartz stone base.
     */
    public static final DeferredBlock<KeeperSealBlock> KEEPER_SEAL = block("keeper_seal",
            () -> new KeeperSealBlock(AosoBlocks.stone(MapColor.QUARTZ, 2.0F)
                    .strength(-1.0F, 3_600_000.0F).noLootTable().lightLevel(state -> 12).sound(SoundType.AMETHYST)));

    /**
     * Nearly every block field goes through this helper, which hands TAB to AosoBlocks.block. GATE
     * is registered on AosoBlocks.BLOCKS directly and is not given TAB.
     */
    private static <B extends Block> DeferredBlock<B> block(String name, Supplier<B> supplier) {
        return AosoBlocks.block(name, supplier, TAB);
    }

    // ---- Items ----

    private static <I extends Item> DeferredItem<I> item(String name, Supplier<I> supplier) {
        // Registration comes first so that the holder added to TAB is the same one the field
        // keeps.
        DeferredItem<I> item = AosoItems.ITEMS.register(name, supplier);
        // Appended after all the block fields have run, so items come after blocks in the tab.
        TAB.add(item);
        return item;
    }

    /** The Everglow shard; also the creative tab's icon. */
    public static final DeferredItem<EverglowShardItem> EVERGLOW_SHARD = item("everglow_shard",
            () -> new EverglowShardItem(Ids.itemProps().stacksTo(16).rarity(Rarity.EPIC).fireResistant()));

    /** The key of the deep. */
    public static final DeferredItem<Item> KEY_OF_THE_DEEP = item("key_of_the_deep",
            () -> new LoreItem(Ids.itemProps().stacksTo(1).rarity(Rarity.EPIC).fireResistant(), true));

    // Materials
    public static final DeferredItem<Item> AZURE_SHARD = item("azure_shard", () -> new Item(Ids.itemProps()));
    /**
     * Plain material with default item properties, stacking to the default limit.
     */
    public static final DeferredItem<Item> VIOLET_SHARD = item("violet_shard", () -> new Item(Ids.itemProps()));
    public static final DeferredItem<Item> GLOW_DUST = item("glow_dust", () -> new Item(Ids.itemProps()));

    // Foods
    public static final DeferredItem<Item> GLOWFRUIT = item("glowfruit",
            () -> new LoreItem(Ids.itemProps().food(new FoodProperties.Builder()
                    .nutrition(4).saturationModifier(0.5F).alwaysEdible().build(), Consumables.defaultFood()
                    .onConsume(new ApplyStatusEffectsConsumeEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 600, 0), 1.0F)).build()), true));
    /**
     * The builder turns nutrition and modifier into saturation as nutrition × modifier × 2: here 2
     * × 0.3 × 2 = 1.2, against 4 × 0.5 × 2 = 4.0 for glowfruit. The effect lasts 600 ticks, 30
     * seconds at 20 ticks per second, at amplifier 0 (level I) and probability 1.0, so every bite
     * applies it. alwaysEdible lets a full player eat it.
     */
    public static final DeferredItem<Item> LUMEN_JELLY = item("lumen_jelly",
            () -> new LoreItem(Ids.itemProps().food(new FoodProperties.Builder()
                    .nutrition(2).saturationModifier(0.3F).alwaysEdible().build(), Consumables.defaultFood()
                    .onConsume(new ApplyStatusEffectsConsumeEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 600, 0), 1.0F)).build()), true));

    // ---- Creative tab ----

    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> CREATIVE_TAB =
            AosoCreativeTabs.TABS.register("everglow", () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.aoso.everglow"))
                    .icon(() -> new ItemStack(EVERGLOW_SHARD.get()))
                    .withTabsBefore(Underworld.CREATIVE_TAB.getKey())
                    .displayItems((parameters, output) -> TAB.forEach(entry -> output.accept(entry.get())))
                    .build());

    /** Wires up the Everglow's runtime content. */
    public static void init() {
        // Calling init first triggers Everglow's class initialisation, so every deferred
        // registration above has been submitted before EverglowLife.init runs.
        EverglowLife.init();
    }
}
