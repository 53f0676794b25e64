/*
 * Runs the block loot generator against the running server's registries and checks that it writes
 * one table for each distinct loot table id named by the mod's registered blocks. registries()
 * passes those registries through but answers enchantment lookups from a small registry holding
 * only Fortune. The generator's output is captured as keys only.
 */
package com.torrolor.saga.datagen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.registry.AosoBlocks;

import host.Launcher;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.PlainRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.storage.loot.LootTable;

import org.junit.jupiter.api.Test;

class AosoBlockLootTest {

    /** The game's registries as a data run sees them, with the vanilla enchantment the tables name. */
    private static HolderLookup.Provider registries() throws Exception {
        HolderLookup.Provider game = Launcher.running().server.registryAccess();
        // A separate registry holding Fortune as a plain Enchantment, so the tables can resolve it
        // by its key.
        PlainRegistry<Enchantment> enchantments = new PlainRegistry<>(Registries.ENCHANTMENT);
        enchantments.add(Enchantments.FORTUNE.identifier(), new Enchantment());
        return new HolderLookup.Provider() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> HolderLookup<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
                // Every key other than the enchantment registry falls through to the game's own
                // lookup.
                return key.equals(Registries.ENCHANTMENT) ? (HolderLookup<T>) enchantments : game.lookupOrThrow(key);
            }
        };
    }

    @Test
    void everyLootTableABlockNamesIsWrittenOnce() throws Exception {
        List<ResourceKey<LootTable>> out = new ArrayList<>();
        // The provider refuses a run that leaves a block with a loot table id and no table.
        new AosoBlockLoot(registries()).generate((key, table) -> out.add(key));
        // Blocks without a loot table give an empty Optional and drop out; distinct() counts a
        // shared id once, so the blood torch and its wall torch add one between them.
        long dropping = AosoBlocks.BLOCKS.getEntries().stream().map(h -> ((Block) h.get()).getLootTable())
                .flatMap(java.util.Optional::stream).distinct().count();
        // Equal sizes tie the output to the distinct ids; together with the provider refusing a
        // missing table, a duplicate write would push the output past this count.
        assertEquals(dropping, out.size());
        // A floor on the count, since both sides could still match if the block registry came up
        // nearly empty.
        assertTrue(out.size() > 150);
        assertTrue(out.contains(ResourceKey.create(Registries.LOOT_TABLE, Aoso.id("blocks/krekels_sapphire_ore"))));
        // The wall torch drops from the standing torch's table.
        assertEquals(AosoBlocks.BLOOD_TORCH.get().getLootTable(), AosoBlocks.BLOOD_WALL_TORCH.get().getLootTable());
    }
}
