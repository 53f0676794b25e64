/*
 * Walks every block registered through AosoBlocks and checks that a block's loot table id is
 * "blocks/" plus its own registry path in the mod's namespace. It skips blocks with no loot table
 * and the blood wall torch. It requires more than 150 blocks to have been checked, so an empty or
 * mostly skipped registry cannot pass.
 */
package com.torrolor.saga.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.registry.AosoBlocks;

import host.Launcher;

import net.minecraft.world.level.block.Block;

import org.junit.jupiter.api.Test;

class IdsTest {

    @Test
    void eachBlockMadeInARegistersFactoryCarriesItsOwnId() throws Exception {
        Launcher.running();
        int dropping = 0;
        for (var h : AosoBlocks.BLOCKS.getEntries()) {
            Block block = (Block) h.get();
            // The loot table is named after the id the block's properties were given.
            var table = block.getLootTable();
            // The wall torch is left out by name; blocks without a table have nothing to compare.
            if (table.isEmpty() || block == AosoBlocks.BLOOD_WALL_TORCH.get()) continue;
            dropping++;
            assertEquals(Aoso.id("blocks/" + h.getId().getPath()), table.get().identifier(), h.getId().toString());
        }
        assertTrue(dropping > 150);
    }
}
