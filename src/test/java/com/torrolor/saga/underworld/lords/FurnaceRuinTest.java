/*
 * Checks that FurnaceRuin breaks an ordinary block and records it, refuses a gate block, a block
 * inside a spared sphere and bedrock, and then, after its record is saved to an NBT tag and loaded
 * into a new instance, puts the broken block back. Order matters: the record is saved after the
 * breaking, and beginMending must come before the tick that restores it.
 */
package com.torrolor.saga.underworld.lords;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrolor.saga.underworld.Underworld;

import host.Launcher;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class FurnaceRuinTest {

    @Test
    void theRuinRecordsWhatItBreaksSparesWhatItMustAndMendsItAfterASave() throws Exception {
        ServerLevel level = Launcher.running().server.overworld();
        // Four blocks in a plus around a spot of this test's own: the one to break plus three that
        // must be kept.
        BlockPos stone = new BlockPos(13000, 64, 13000), gate = stone.offset(1, 0, 0), spared = stone.offset(0, 0, 1), bedrock = stone.offset(-1, 0, 0);
        BlockState bricks = Blocks.STONE_BRICKS.defaultBlockState();
        level.setBlock(stone, bricks, 3);
        level.setBlock(gate, Underworld.GATE.get().defaultBlockState(), 3);
        level.setBlock(spared, bricks, 3);
        level.setBlock(bedrock, Blocks.BEDROCK.defaultBlockState(), 3);
        FurnaceRuin ruin = new FurnaceRuin();
        // A sphere of radius 0.5 around the centre of that block covers just that block.
        ruin.spare(Vec3.atCenterOf(spared), 0.5);
        Vec3 at = Vec3.atCenterOf(stone);
        BlockState air = Blocks.AIR.defaultBlockState();
        // ruin returns true when it replaces the block with the given state, here air.
        assertTrue(ruin.ruin(level, stone, air, 0, at));
        assertTrue(level.getBlockState(stone).isAir());
        for (BlockPos kept : new BlockPos[] {gate, spared, bedrock}) assertFalse(ruin.ruin(level, kept, air, 0, at));

        CompoundTag saved = new CompoundTag();
        ruin.save(saved);
        FurnaceRuin loaded = new FurnaceRuin();
        // The block registry lookup lets the loaded record turn saved block names back into
        // states.
        loaded.load(saved, BuiltInRegistries.BLOCK.asLookup());
        loaded.beginMending();
        loaded.tick(level);
        // assertSame holds because a block's default state is one shared instance.
        assertSame(bricks, level.getBlockState(stone));
        assertFalse(loaded.any());
    }
}
