/*
 * Declares and registers the steam city's content through the mod's shared deferred registers: the
 * dimension key, the chunk generator codec, its sound events, blocks, block entity types, one item
 * and a creative tab. The block and item helpers append each registered entry to TAB, and the
 * tab's display callback walks that list, so the tab shows entries in field declaration order. The
 * gate bypasses the helper and stays out of TAB. Each block entity type's supplier calls get() on
 * its block, so it is resolved only after that block is bound. onLevelTick runs the server-side
 * clock chime in the city dimension.
 */
package com.torrolor.saga.steam;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.compat.Ids;
import com.torrolor.saga.everglow.Everglow;
import com.torrolor.saga.registry.AosoBlocks;
import com.torrolor.saga.registry.AosoCreativeTabs;
import com.torrolor.saga.registry.AosoItems;
import com.torrolor.saga.registry.AosoSounds;
import com.torrolor.saga.registry.AosoWorld;
import com.mojang.serialization.MapCodec;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;

/**
 * The steam city: its dimension, generator, sounds, blocks, block entities,
 * items and creative tab, plus the hourly clock chime.
 */
public final class SteamCity {
	/**
	 * Only static members are used, so the class is never instantiated.
	 */
	private SteamCity() {}

	/* Content. */

	/** Everything registered here, for the creative tab. */
	public static final List<Supplier<? extends ItemLike>> TAB = new ArrayList<>();

	/** The city's dimension. */
	public static final ResourceKey<Level> STEAM_CITY = ResourceKey.create(Registries.DIMENSION, Aoso.id("steam_city"));

	/** Its chunk generator ({@link SteamGenerator}). */
	public static final DeferredHolder<MapCodec<? extends ChunkGenerator>, MapCodec<SteamGenerator>> GENERATOR =
			AosoWorld.CHUNK_GENERATORS.register("steam_city", () -> SteamGenerator.CODEC);

	private static DeferredHolder<SoundEvent, SoundEvent> sound(String name) {
		// The name is passed through unchanged, so it must match the sound event ids the mod's
		// sound definitions expect.
		return AosoSounds.register(name);
	}

	/** The city's ambient machinery. */
	public static final DeferredHolder<SoundEvent, SoundEvent> AMBIENT_MACHINES = sound("ambient.steam_city.machines");
	/** Steam hissing from a vent. */
	public static final DeferredHolder<SoundEvent, SoundEvent> VENT_HISS = sound("block.steam_vent.hiss");
	/** The Great Clock striking. */
	public static final DeferredHolder<SoundEvent, SoundEvent> CLOCK_CHIME = sound("block.great_clock.chime");
	/** A gate opening. */
	public static final DeferredHolder<SoundEvent, SoundEvent> GATE_OPEN = sound("block.steam_gate.open");
	/** A running steam engine. */
	public static final DeferredHolder<SoundEvent, SoundEvent> ENGINE_RUN = sound("block.steam_engine.run");

	private static <B extends Block> DeferredBlock<B> block(String name, Supplier<B> supplier) {
		// Passing TAB lets the shared helper record this block's entry, which is how every block
		// declared through here, unlike the gate, reaches the creative tab.
		return AosoBlocks.block(name, supplier, TAB);
	}

	/**
	 * The gate: unbreakable, immovable, without collision or loot, and lit.
	 * Registered directly, so it stays out of the creative tab.
	 */
	public static final DeferredBlock<SteamGateBlock> STEAM_GATE = AosoBlocks.BLOCKS.register("steam_gate", () ->
		new SteamGateBlock(Ids.blockProps()
			.mapColor(MapColor.SNOW)
			.noCollision()
			.strength(-1.0f, 3_600_000.0f)
			.noLootTable()
			.lightLevel(state -> 11)
			.sound(SoundType.WOOL)
			.pushReaction(PushReaction.IMMOVEABLE)
		));

	/** A steam vent. */
	public static final DeferredBlock<SteamVentBlock> STEAM_VENT = block("steam_vent", () ->
		new SteamVentBlock(Ids.blockCopy(Blocks.COPPER_GRATE.waxed().unaffected())
			.mapColor(MapColor.COLOR_ORANGE)
		));

	/** A chimney pot. */
	public static final DeferredBlock<ChimneyPotBlock> CHIMNEY_POT = block("chimney_pot", () ->
		new ChimneyPotBlock(Ids.blockCopy(Blocks.TERRACOTTA)
			.noOcclusion()
			.strength(1.0f, 4.2f)
			.mapColor(MapColor.TERRACOTTA_ORANGE)
		));

	/** Brass gearing. */
	public static final DeferredBlock<BrassGearBlock> BRASS_GEAR = block("brass_gear", () ->
		new BrassGearBlock(Ids.blockCopy(Blocks.COPPER_BLOCK.waxed().unaffected())
			.noCollision()
			.noOcclusion()
			.strength(1.0f)
			.mapColor(MapColor.COLOR_ORANGE)
		));

	/** The city's clock face. */
	public static final DeferredBlock<GreatClockBlock> GREAT_CLOCK = block("great_clock", () ->
		new GreatClockBlock(Ids.blockCopy(Blocks.COPPER_BLOCK.waxed().unaffected())
			.noCollision()
			.noOcclusion()
			.strength(2.0f)
			.lightLevel(state -> 12)
			.mapColor(MapColor.GOLD)
		));

	/** @see SteamVentBlock.Breath */
	public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SteamVentBlock.Breath>> STEAM_VENT_BE =
		AosoWorld.BLOCK_ENTITIES.register("steam_vent", () ->
			new BlockEntityType<>(SteamVentBlock.Breath::new, STEAM_VENT.get())
		);

	/** @see ChimneyPotBlock.Draught */
	public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ChimneyPotBlock.Draught>> CHIMNEY_POT_BE =
		AosoWorld.BLOCK_ENTITIES.register("chimney_pot", () ->
			new BlockEntityType<>(ChimneyPotBlock.Draught::new, CHIMNEY_POT.get())
		);

	/** The chimney pot's default state. */
	public static BlockState chimneyPot() {
		// CHIMNEY_POT.get() works only once the block register has bound the holder, so this suits
		// world generation such as the cliff dwellings' chimneys, not static initialisation.
		return CHIMNEY_POT.get().defaultBlockState();
	}

	/** @see GreatClockBlock.Face */
	public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<GreatClockBlock.Face>> GREAT_CLOCK_BE =
		AosoWorld.BLOCK_ENTITIES.register("great_clock", () ->
			new BlockEntityType<>(GreatClockBlock.Face::new, GREAT_CLOCK.get())
		);

	/** Plated ironwork. */
	public static final DeferredBlock<Block> RUSTED_PLATING = block("rusted_plating", () ->
		new Block(Ids.blockCopy(Blocks.IRON_BLOCK).mapColor(MapColor.TERRACOTTA_ORANGE).strength(4.0f, 6.0f))
	);

	/** A steam engine. */
	public static final DeferredBlock<SteamEngineBlock> STEAM_ENGINE = block("steam_engine", () ->
		new SteamEngineBlock(Ids.blockCopy(Blocks.IRON_BLOCK).mapColor(MapColor.COLOR_BLACK).strength(3.0f, 6.0f))
	);

	/** A copper pipe. */
	public static final DeferredBlock<CopperPipeBlock> COPPER_PIPE = block("copper_pipe", () ->
		new CopperPipeBlock(Ids.blockCopy(Blocks.COPPER_BLOCK.waxed().unaffected())
			.noOcclusion()
			.strength(2.0f, 6.0f)
			.mapColor(MapColor.COLOR_ORANGE)
		));

	/** @see SteamEngineBlock.Works */
	public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SteamEngineBlock.Works>> STEAM_ENGINE_BE =
		AosoWorld.BLOCK_ENTITIES.register("steam_engine", () ->
			new BlockEntityType<>(SteamEngineBlock.Works::new, STEAM_ENGINE.get())
		);

	private static <I extends Item> DeferredItem<I> item(String name, Supplier<I> supplier) {
		// Registering returns a holder right away; the supplier runs later, when the item register
		// fires.
		var item = AosoItems.ITEMS.register(name, supplier);
		// Static fields initialise top to bottom, so each append lands after the blocks and items
		// declared above it, fixing the tab's order.
		TAB.add(item);
		return item;
	}

	/**
	 * A plain item with default properties, added to the tab through the helper.
	 */
	public static final DeferredItem<Item> BRASS_COG = item("brass_cog", () -> new Item(Ids.itemProps()));

	/**
	 * Tab placement comes after the Everglow tab, and the brass gear is its icon. displayItems
	 * resolves each TAB supplier only when the tab's contents are built, by which point every
	 * holder in the list is bound.
	 */
	public static final DeferredHolder<CreativeModeTab, CreativeModeTab> CREATIVE_TAB = AosoCreativeTabs.TABS.register("steam_city", () ->
		CreativeModeTab.builder()
			.title(Component.translatable("itemGroup.aoso.steam_city"))
			.icon(() -> new ItemStack(BRASS_GEAR.get()))
			.withTabsBefore(Everglow.CREATIVE_TAB.getKey())
			.displayItems((parameters, output) -> TAB.forEach(supplier -> output.accept(supplier.get())))
			.build()
	);

	/** Initialises the city's folk. */
	public static void init() {
		// Runs the folk setup, which is kept in SteamFolk rather than in these registrations.
		SteamFolk.init();
	}

	/* Sound. */

	/** Where the clock chime sounds from. */
	public static final Vec3 BELL = new Vec3(0.5, 136, -190.5);

	/** Plays the clock chime at the bell in the steam city once every 2,400 ticks. */
	public static void onLevelTick(LevelTickEvent.Post event) {
		// Client levels and every other dimension return early. The != test compares references,
		// which holds because ResourceKey.create hands back interned keys for equal registry and
		// location.
		if (!(event.getLevel() instanceof ServerLevel level) || level.dimension() != STEAM_CITY) return;
		// Every 2,400 ticks, offset by 600.
		if (level.getGameTime() % 2_400L != 600L) return;
		// A null player sends the sound to all players in range, the source included. At 20 ticks
		// per second the chime sounds at game times 600, 3000, 5400 and so on, once every two real
		// minutes. A volume of 24 widens the audible range to about 384 blocks, since vanilla
		// scales range by 16 per unit of volume above 1.
		level.playSound(null, BELL.x, BELL.y, BELL.z, CLOCK_CHIME.get(), SoundSource.AMBIENT, 24.0f, 1.0f);
	}
}
