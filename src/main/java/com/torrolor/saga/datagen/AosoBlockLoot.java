/*
 * Builds the mod's block loot tables during data generation by extending Minecraft's
 * BlockLootSubProvider. generate() registers one table per block through add or the dropSelf
 * shorthand, starting with the everglow and steam helpers and then looping over the stone and wood
 * families and fixed block arrays. Most tables use base-class presets: self drop, slab, ore,
 * shears-only and silk-touch. The pomegranate bush, lumen vines and glowworm silk get hand-built
 * pools with block-state, chance and Fortune conditions. getKnownBlocks supplies the block list
 * that the base class checks the built tables against.
 */
package com.torrolor.saga.datagen;

import com.torrolor.saga.cosmos.Cosmos;
import com.torrolor.saga.everglow.Everglow;
import com.torrolor.saga.everglow.HangingGlowBlock;
import com.torrolor.saga.hope.LastHope;
import com.torrolor.saga.registry.AosoBlocks;
import com.torrolor.saga.registry.AosoItems;
import com.torrolor.saga.steam.SteamCity;
import com.torrolor.saga.underworld.Underworld;
import com.torrolor.saga.underworld.life.PomegranateBushBlock;
import com.torrolor.saga.underworld.life.UnderworldLife;

import java.util.Set;

import net.minecraft.advancements.critereon.StatePropertiesPredicate;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.loot.BlockLootSubProvider;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.functions.ApplyBonusCount;
import net.minecraft.world.level.storage.loot.functions.SetItemCountFunction;
import net.minecraft.world.level.storage.loot.predicates.LootItemBlockStatePropertyCondition;
import net.minecraft.world.level.storage.loot.predicates.LootItemRandomChanceCondition;
import net.minecraft.world.level.storage.loot.providers.number.UniformGenerator;

/** Block loot tables for the mod's blocks. */
public final class AosoBlockLoot extends BlockLootSubProvider {

    /**
     * Keeps the registry lookup in the inherited registries field, which generate later uses to
     * resolve the Fortune enchantment holder.
     */
    public AosoBlockLoot(HolderLookup.Provider registries) {
        // The empty set exempts no item from the base class's explosion handling, and passing
        // every feature flag means no block is skipped as feature-disabled.
        super(Set.of(), FeatureFlags.REGISTRY.allFlags(), registries);
    }

    @Override
    protected void generate() {
        // The helpers go first only to group their blocks; each add and dropSelf stores a table
        // under the block's own loot table id.
        everglow();
        steam();

        // ── Stone families: base, stairs and wall drop themselves, slabs use the slab table ──
        for (AosoBlocks.StoneFamily f : AosoBlocks.STONE_FAMILIES) {
            dropSelf(f.base().get());
            dropSelf(f.stairs().get());
            // createSlabItemTable drops two slab items when the broken state is a double slab, and
            // one otherwise.
            add(f.slab().get(), createSlabItemTable(f.slab().get()));
            // Only the wall is optional in a stone family; a null wall means the family simply
            // gets no wall table.
            if (f.wall() != null) dropSelf(f.wall().get());
        }

        // ── Wood families: self-drop, slabs double on ──
        for (AosoBlocks.WoodFamily w : AosoBlocks.WOOD_FAMILIES) {
            // Unlike stone families, every wood part is dereferenced without a null check, so each
            // WoodFamily must supply all six blocks.
            dropSelf(w.log().get());
            dropSelf(w.planks().get());
            dropSelf(w.stairs().get());
            add(w.slab().get(), createSlabItemTable(w.slab().get()));
            dropSelf(w.fence().get());
            dropSelf(w.gate().get());
        }

        // ── Blocks that drop themselves ──
        for (Block b : new Block[] {
                AosoBlocks.CHISELED_ASHSTONE.get(), AosoBlocks.ZAFODIL_PILLAR.get(),
                AosoBlocks.CHISELED_ZAFODIL.get(), AosoBlocks.CRACKED_ARASH_STONE_BRICKS.get(),
                AosoBlocks.KREKELS_SAPPHIRE_BLOCK.get(), AosoBlocks.ANALOG_BARK.get(),
                AosoBlocks.SMOLDERING_ANALOG_BARK.get(), AosoBlocks.DEAD_ISLET_STONE.get(),
                AosoBlocks.WHISPER_STONE.get(), AosoBlocks.OBELISK_STONE.get(),
                AosoBlocks.OBELISK_GLYPH.get(), AosoBlocks.BLOOD_STONE.get(),
                AosoBlocks.HARDENED_BLOOD.get(), AosoBlocks.BLOOD_SOIL.get(),
                AosoBlocks.RIDDLE_STONE.get(), AosoBlocks.CHISELED_RIDDLE_STONE.get()}) {
            // Every block in this array drops itself as one item through the base class's
            // single-item table.
            dropSelf(b);
        }

        // ── Ores: drop the gem, fortune-aware ──
        add(AosoBlocks.KREKELS_SAPPHIRE_ORE.get(),
                createOreDrop(AosoBlocks.KREKELS_SAPPHIRE_ORE.get(), AosoItems.KREKELS_SAPPHIRE.get()));
        // All three ore variants yield the same KREKELS_SAPPHIRE item. createOreDrop returns the
        // ore block under Silk Touch, and otherwise one gem raised by Fortune's ore bonus.
        add(AosoBlocks.DEEPSLATE_KREKELS_SAPPHIRE_ORE.get(),
                createOreDrop(AosoBlocks.DEEPSLATE_KREKELS_SAPPHIRE_ORE.get(), AosoItems.KREKELS_SAPPHIRE.get()));
        add(AosoBlocks.KRICKLES_SAPPHIRE_ORE.get(),
                createOreDrop(AosoBlocks.KRICKLES_SAPPHIRE_ORE.get(), AosoItems.KREKELS_SAPPHIRE.get()));

        // ── Leaves: drop only with shears ──
        add(AosoBlocks.BLOODWOOD_LEAVES.get(), createShearsOnlyDrop(AosoBlocks.BLOODWOOD_LEAVES.get()));

        // More self-dropping blocks of the blood set; they share the same preset as the earlier
        // array.
        for (Block b : new Block[] {
                AosoBlocks.BLOOD_MUD.get(), AosoBlocks.PACKED_BLOOD_MUD.get(),
                AosoBlocks.RUNED_BLOOD_STONE.get(), AosoBlocks.SCRATCHED_MURAL.get(),
                AosoBlocks.HANGING_SKULL.get(), AosoBlocks.BLOOD_TORCH.get(),
                AosoBlocks.BLOOD_LANTERN.get()}) {
            dropSelf(b);
        }

        // Blood Grass Block: drops Blood Soil, keeps itself with silk touch
        add(AosoBlocks.BLOOD_GRASS_BLOCK.get(),
                createSingleItemTableWithSilkTouch(AosoBlocks.BLOOD_GRASS_BLOCK.get(), AosoBlocks.BLOOD_SOIL.get()));
        // Without shears these three blocks drop nothing at all, the same shears-only rule used
        // for the bloodwood leaves.
        add(AosoBlocks.BLOOD_GRASS.get(), createShearsOnlyDrop(AosoBlocks.BLOOD_GRASS.get()));
        add(AosoBlocks.ASHEN_LEAVES.get(), createShearsOnlyDrop(AosoBlocks.ASHEN_LEAVES.get()));
        add(AosoBlocks.WHISPERWOOD_LEAVES.get(), createShearsOnlyDrop(AosoBlocks.WHISPERWOOD_LEAVES.get()));

        // ── Neptune + Krickles ──
        for (Block b : new Block[] {
                Cosmos.NEPTUNE_FROST.get(), Cosmos.NEPTUNE_ROCK.get(), Cosmos.NEPTUNE_CRYSTAL.get(),
                Cosmos.NEPTUNE_CRYSTAL_BRICKS.get(), Cosmos.ANCIENT_STONE.get(),
                Cosmos.CRACKED_ANCIENT_STONE_BRICKS.get(), Cosmos.ENGRAVED_ANCIENT_STONE.get(),
                Cosmos.KRICKLES_SOIL.get(), Cosmos.KRICKLES_STONE.get(),
                Cosmos.KRICKLES_CRYSTAL.get(), Cosmos.KRICKLES_SHARD.get(),
                AosoBlocks.SHACKLES.get()}) {
            // SHACKLES sits with the Cosmos blocks but takes the same self-drop preset.
            dropSelf(b);
        }
        // Krickles Frostgrass: drops soil, keeps itself with silk touch
        add(Cosmos.KRICKLES_FROSTGRASS.get(),
                createSingleItemTableWithSilkTouch(Cosmos.KRICKLES_FROSTGRASS.get(), Cosmos.KRICKLES_SOIL.get()));
        // Same shears-only preset as the other leaves.
        add(Cosmos.SILVERWOOD_LEAVES.get(), createShearsOnlyDrop(Cosmos.SILVERWOOD_LEAVES.get()));

        // ── The Underworld ──
        for (Block b : new Block[] {
                Underworld.INFERNAL_ROCK.get(), Underworld.CRACKED_INFERNAL_BRICKS.get(),
                Underworld.HORNED_INFERNAL_BRICKS.get(), Underworld.INFERNAL_PILLAR.get(),
                Underworld.SMOLDERING_ROCK.get(), Underworld.ASH.get(),
                Underworld.EMBER_ASH.get(), Underworld.EMBER_CLUSTER.get()}) {
            // Plain self drops for the Underworld stone and ash blocks.
            dropSelf(b);
        }
        // Ember grass follows the shears-only rule used for the other grasses.
        add(Underworld.EMBER_GRASS.get(), createShearsOnlyDrop(Underworld.EMBER_GRASS.get()));

        // ── Underworld flora ──
        // Asphodel drops itself
        dropSelf(UnderworldLife.ASPHODEL.get());

        // Pomegranate Bush — the multi-item drop depending on age
        Block bush = UnderworldLife.POMEGRANATE_BUSH.get();
        // Enchantments.FORTUNE is only a resource key, so the holder needed by the bonus function
        // must come from the enchantment registry. Generation fails here if that registry or entry
        // is missing.
        var ench = registries.lookupOrThrow(Registries.ENCHANTMENT);
        // Each pool is gated on a single AGE value, so a broken bush matches at most one pool; any
        // age other than 0, 2 or 3 matches none and drops nothing. Counts are whole numbers drawn
        // inclusively from the range. At age 3 with Fortune III the uniform bonus adds 0 to 3, so
        // a base of 2 to 3 becomes 2 to 6.
        add(bush, LootTable.lootTable()
                // Age 3: 2–3, plus fortune
                .withPool(LootPool.lootPool()
                        .when(LootItemBlockStatePropertyCondition
                                .hasBlockStateProperties(bush)
                                .setProperties(StatePropertiesPredicate.Builder.properties()
                                        .hasProperty(PomegranateBushBlock.AGE, 3)))
                        .add(LootItem.lootTableItem(UnderworldLife.POMEGRANATE.get()))
                        .apply(SetItemCountFunction.setCount(UniformGenerator.between(2f, 3f)))
                        .apply(ApplyBonusCount
                                .addUniformBonusCount(ench.getOrThrow(Enchantments.FORTUNE))))
                // Age 2: 1–2
                .withPool(LootPool.lootPool()
                        .when(LootItemBlockStatePropertyCondition
                                .hasBlockStateProperties(bush)
                                .setProperties(StatePropertiesPredicate.Builder.properties()
                                        .hasProperty(PomegranateBushBlock.AGE, 2)))
                        .add(LootItem.lootTableItem(UnderworldLife.POMEGRANATE.get()))
                        .apply(SetItemCountFunction.setCount(UniformGenerator.between(1f, 2f))))
                // Age 0: 1 fruit
                .withPool(LootPool.lootPool()
                        .when(LootItemBlockStatePropertyCondition
                                .hasBlockStateProperties(bush)
                                .setProperties(StatePropertiesPredicate.Builder.properties()
                                        .hasProperty(PomegranateBushBlock.AGE, 0)))
                        .add(LootItem.lootTableItem(UnderworldLife.POMEGRANATE.get()))));
    }

    /**
     * Registers the Everglow tables; it runs from generate before the family loops.
     */
    private void everglow() {
        for (Block b : new Block[] {
                Everglow.LUMEN_STONE.get(), Everglow.CHISELED_GLOWKEEPER_BRICKS.get(),
                Everglow.GLOWKEEPER_PILLAR.get(), Everglow.GLOW_MOSS.get(),
                Everglow.GLIMMER_SAND.get(), Everglow.GLOWCAP.get(),
                Everglow.GLOWCAP_STEM.get(), Everglow.GLOWCAP_CAP.get(),
                Everglow.AZURE_CRYSTAL.get(), Everglow.VIOLET_CRYSTAL.get()}) {
            // Self drops for the Everglow stone, sand, fungus and crystal blocks.
            dropSelf(b);
        }
        // Glow sprouts drop nothing unless broken with shears.
        add(Everglow.GLOW_SPROUTS.get(), createShearsOnlyDrop(Everglow.GLOW_SPROUTS.get()));

        // Glow clusters: 2–4 shards, or themselves with Silk Touch
        add(Everglow.AZURE_CLUSTER.get(), b -> createSilkTouchDispatchTable(b,
                LootItem.lootTableItem(Everglow.AZURE_SHARD.get())
                        .apply(SetItemCountFunction.setCount(UniformGenerator.between(2f, 4f)))));
        // createSilkTouchDispatchTable returns the cluster block under Silk Touch, and otherwise
        // the shard entry with an inclusive count from 2 to 4. The lambda form hands the cluster
        // block in as b.
        add(Everglow.VIOLET_CLUSTER.get(), b -> createSilkTouchDispatchTable(b,
                LootItem.lootTableItem(Everglow.VIOLET_SHARD.get())
                        .apply(SetItemCountFunction.setCount(UniformGenerator.between(2f, 4f)))));

        // Lumen Vines: Glowfruit at the tip only
        Block vines = Everglow.LUMEN_VINES.get();
        // Only a vine state with TIP set to true satisfies the pool, so breaking any other segment
        // yields nothing and the vine block itself is never dropped.
        add(vines, LootTable.lootTable().withPool(LootPool.lootPool()
                .when(LootItemBlockStatePropertyCondition
                        .hasBlockStateProperties(vines)
                        .setProperties(StatePropertiesPredicate.Builder.properties()
                                .hasProperty(HangingGlowBlock.TIP, true)))
                .add(LootItem.lootTableItem(Everglow.GLOWFRUIT.get()))));

        // A single roll yields one string with 35 percent chance and nothing otherwise; the block
        // itself never drops.
        add(Everglow.GLOWWORM_SILK.get(),
                LootTable.lootTable().withPool(LootPool.lootPool()
                        .add(LootItem.lootTableItem(Items.STRING))
                        .when(LootItemRandomChanceCondition.randomChance(0.35f))));
    }

    /**
     * Despite the helper's grouping, besides the SteamCity blocks it also registers three Cosmos
     * Krickles blocks and LastHope.BALANCE, all as plain self drops.
     */
    private void steam() {
        dropSelf(SteamCity.STEAM_VENT.get());
        dropSelf(SteamCity.CHIMNEY_POT.get());
        dropSelf(SteamCity.BRASS_GEAR.get());
        dropSelf(SteamCity.GREAT_CLOCK.get());
        dropSelf(SteamCity.RUSTED_PLATING.get());
        dropSelf(SteamCity.STEAM_ENGINE.get());
        dropSelf(SteamCity.COPPER_PIPE.get());
        // These Cosmos blocks get their tables here rather than in the Cosmos array inside
        // generate.
        dropSelf(Cosmos.CHISELED_KRICKLES_STONE.get());
        dropSelf(Cosmos.GILDED_KRICKLES_STONE.get());
        dropSelf(Cosmos.KRICKLES_PILLAR.get());
        dropSelf(LastHope.BALANCE.get());
    }

    /**
     * The base class walks this list when it collects the generated tables, so it decides which
     * blocks are checked for a matching table.
     */
    @Override
    protected Iterable<Block> getKnownBlocks() {
        // The method reference builds an Iterable whose iterator opens a fresh stream on each
        // call, so the list can be walked more than once. The cast turns each registry entry's
        // value into a Block.
        return AosoBlocks.BLOCKS.getEntries().stream().map(h -> (Block) h.get())::iterator;
    }
}
