// Stand-in of the host's API for this project: not the real host.
package net.minecraft.data.loot;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.advancements.critereon.StatePropertiesPredicate;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.functions.ApplyBonusCount;
import net.minecraft.world.level.storage.loot.predicates.LootItemBlockStatePropertyCondition;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

/** Block drops for data generation: a subclass adds a table for each of its blocks in {@link #generate()}. */
public abstract class BlockLootSubProvider {
    /** What the breaking tool must be for an entry to drop. */
    private enum Tool implements LootItemCondition, LootItemCondition.Builder {
        SILK_TOUCH, NO_SILK_TOUCH, SHEARS;

        @Override
        public LootItemCondition build() {
            return this;
        }
    }

    protected final HolderLookup.Provider registries;
    private final Map<ResourceKey<LootTable>, LootTable.Builder> tables = new LinkedHashMap<>();

    protected BlockLootSubProvider(Set<Item> explosionResistant, FeatureFlagSet enabledFeatures,
                                   HolderLookup.Provider registries) {
        this.registries = registries;
    }

    protected abstract void generate();

    /** The blocks that must each have a table. */
    protected abstract Iterable<Block> getKnownBlocks();

    /**
     * Runs {@link #generate()} and hands out each table under its loot table id, once for the blocks
     * sharing one (a block dropping like another); a table no known block names is refused.
     */
    public void generate(BiConsumer<ResourceKey<LootTable>, LootTable> output) {
        generate();
        List<Block> missing = new ArrayList<>();
        Set<ResourceKey<LootTable>> done = new HashSet<>();
        for (Block block : getKnownBlocks()) {
            var key = block.getLootTable();
            if (key.isEmpty() || !done.add(key.get())) continue;
            LootTable.Builder table = tables.remove(key.get());
            if (table == null) missing.add(block);
            else output.accept(key.get(), table.build());
        }
        if (!missing.isEmpty()) throw new IllegalStateException("Missing loot tables for " + missing);
        if (!tables.isEmpty()) throw new IllegalStateException("Created block loot tables for non-blocks: " + tables.keySet());
    }

    protected void add(Block block, LootTable.Builder table) {
        tables.put(block.getLootTable().orElseThrow(() -> new IllegalStateException("Block " + block + " does not have loot table")), table);
    }

    protected void add(Block block, Function<Block, LootTable.Builder> table) {
        add(block, table.apply(block));
    }

    protected void dropSelf(Block block) {
        add(block, createSingleItemTable(block));
    }

    protected LootTable.Builder createSingleItemTable(ItemLike item) {
        return LootTable.lootTable().withPool(LootPool.lootPool().add(LootItem.lootTableItem(item)));
    }

    /** One slab, and a second one when the slab was double. */
    protected LootTable.Builder createSlabItemTable(Block slab) {
        return createSingleItemTable(slab).withPool(LootPool.lootPool()
                .when(LootItemBlockStatePropertyCondition.hasBlockStateProperties(slab)
                        .setProperties(StatePropertiesPredicate.Builder.properties()
                                .hasProperty(SlabBlock.TYPE, SlabType.DOUBLE)))
                .add(LootItem.lootTableItem(slab)));
    }

    /** The block with silk touch, otherwise the entry. */
    protected LootTable.Builder createSilkTouchDispatchTable(Block block, LootItem.Builder otherwise) {
        return LootTable.lootTable().withPool(LootPool.lootPool()
                .add(LootItem.lootTableItem(block).when(Tool.SILK_TOUCH))
                .add(otherwise.when(Tool.NO_SILK_TOUCH)));
    }

    protected LootTable.Builder createSingleItemTableWithSilkTouch(Block block, ItemLike otherwise) {
        return createSilkTouchDispatchTable(block, LootItem.lootTableItem(otherwise));
    }

    /** The ore with silk touch, otherwise the item, more of it with fortune. */
    protected LootTable.Builder createOreDrop(Block block, Item item) {
        var fortune = registries.lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(Enchantments.FORTUNE);
        return createSilkTouchDispatchTable(block,
                LootItem.lootTableItem(item).apply(ApplyBonusCount.addOreBonusCount(fortune)));
    }

    protected LootTable.Builder createShearsOnlyDrop(ItemLike item) {
        return LootTable.lootTable().withPool(LootPool.lootPool().when(Tool.SHEARS).add(LootItem.lootTableItem(item)));
    }
}
