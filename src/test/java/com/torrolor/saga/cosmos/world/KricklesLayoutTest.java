/*
 * Tests the Krickles world layout by building into throwaway levels. The first test generates and
 * decorates one chunk, the third runs two town builders over a strip of chunks, and the last
 * builds a single townhouse. level() makes each level from the generator's height and sea
 * constants. generated() runs terrain and then decoration on one chunk, and written() collects
 * every non-air position a builder leaves. The checks cover placed blocks and their facing,
 * whether bar-like blocks already match their neighbours, and whether the kingdom and ring
 * builders stay inside their radii without overlapping.
 */
package com.torrolor.saga.cosmos.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrolor.saga.cosmos.Cosmos;

import host.Launcher;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CrossCollisionBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class KricklesLayoutTest {

    /** The mod, started as the launcher starts it. */
    @BeforeAll
    static void start() throws Exception {
        Launcher.running();
    }

    /**
     * Each call makes a new server and level, so no test sees another's blocks; the dimension's
     * height is the generator's HEIGHT and its sea level is SEA.
     */
    private static ServerLevel level() {
        return new ServerLevel(new MinecraftServer(Path.of("krickles-test")), Level.OVERWORLD,
                Holder.direct(new DimensionType(0, KricklesGenerator.HEIGHT, OptionalLong.empty(), Optional.empty())),
                KricklesGenerator.SEA, null, 0L);
    }

    @Test
    void theChunkBelowTheCastleHoldsTheGrandStairAndTheMarketSquare() {
        // Chunk 0, -2 spans x 0 to 15 and z -32 to -17.
        ServerLevel level = generated(0, -2);

        // The first tread above the castle ground G, at the castle's SZ1 edge, must be a polished
        // Krickles stair facing north.
        BlockState tread = level.getBlockState(new BlockPos(0, KricklesCastle.G + 1, KricklesCastle.SZ1));
        assertTrue(tread.is(Cosmos.POLISHED_KRICKLES_STONE.stairs().get()));
        assertEquals(Direction.NORTH, tread.getValue(StairBlock.FACING));
        // the lantern on the square's north-east corner post
        assertTrue(level.getBlockState(new BlockPos(13, KricklesGenerator.GROUND + 4, KricklesKingdom.SQ_Z + 1)).is(Blocks.LANTERN));
    }

    @Test
    void theIronBarsOfAGeneratedChunkJoinWhatStandsBesideThem() {
        ServerLevel level = generated(0, -5);

        // inside the chunk's rim, where every neighbour is the chunk's own
        int bars = 0;
        // Chunk 0, -5 spans x 0 to 15 and z -80 to -65; the box trims one block off each side, so
        // every neighbour an update reads was written by this same chunk.
        for (BlockPos p : BlockPos.betweenClosed(new BlockPos(1, 1, -79), new BlockPos(14, 300, -66))) {
            BlockState s = level.getBlockState(p);
            if (!(s.getBlock() instanceof CrossCollisionBlock)) continue;
            // updateFromNeighbourShapes recomputes the state from its surroundings; getting the
            // same state back means the connections were already right when the block was placed.
            assertEquals(Block.updateFromNeighbourShapes(s, level, p), s, "unjoined at " + p);
            bars++;
        }
        // Stops the loop from passing vacuously on a chunk with no such blocks.
        assertTrue(bars > 0, "no bars in the chunk");
    }

    @Test
    void theKingdomAndTheRingShareTheTownWithinTheirRadii() {
        // Both sets are gathered over the same strip of chunks at cz 1, each in its own fresh
        // level.
        Set<BlockPos> kingdom = written(KricklesKingdom::build), ring = written(KricklesOuter::build);
        assertFalse(kingdom.isEmpty());
        assertFalse(ring.isEmpty());
        // r is the horizontal distance from the origin: a block at (30, y, 40) has r 50, so it
        // passes only if INNER is at least 50.
        assertTrue(kingdom.stream().allMatch(p -> r(p) <= KricklesOuter.INNER));
        assertTrue(ring.stream().allMatch(p -> r(p) <= KricklesOuter.EDGE));
        // no piece is built by both
        kingdom.retainAll(ring);
        assertTrue(kingdom.isEmpty());
    }

    @Test
    void aShopTownhouseKeepsItsLadderFromTheGroundStoreyUp() {
        ServerLevel level = level();
        // The Writer lets the builder place blocks straight into chunk 0, 0 of the level.
        Writer w = new Writer(level, level.getChunk(0, 0));
        // A two-storey baker's townhouse, framed at (0, 100, 0) and facing north.
        KricklesTown.townhouse(new Frame(w, 0, 100, 0, Direction.NORTH), 2, KricklesTown.Shop.BAKER, false, 1L);
        // Rungs must fill x 1, z 12 from one above the frame's base to the top of the second
        // storey; if STOREY were 5, that would be y 101 to 109.
        for (int y = 101; y < 100 + 2 * KricklesTown.STOREY; y++)
            assertTrue(level.getBlockState(new BlockPos(1, y, 12)).is(Blocks.LADDER), "no rung at " + y);
    }

    /** A fresh level holding the chunk cx, cz as the generator builds and decorates it. */
    private static ServerLevel generated(int cx, int cz) {
        ServerLevel level = level();
        KricklesGenerator generator = new KricklesGenerator(null);
        LevelChunk chunk = level.getChunk(cx, cz);
        // Terrain is built before decoration runs over the same chunk.
        generator.buildTerrain(chunk, null, null, null, null, null, Set.of());
        generator.applyBiomeDecoration(level, chunk, null);
        return level;
    }

    /** What a builder writes into a fresh level along a strip of chunks from the centre out past the edge. */
    private static Set<BlockPos> written(Consumer<Writer> builder) {
        ServerLevel level = level();
        Set<BlockPos> out = new HashSet<>();
        // Chunks 0 to 27 cover x 0 to 447, a strip running outward along positive x.
        for (int cx = 0; cx <= 27; cx++) {
            Writer w = new Writer(level, level.getChunk(cx, 1));
            builder.accept(w);
            // Only y 60 to 160 inside the writer's x0..x1, z0..z1 box is scanned; immutable() is
            // needed because betweenClosed reuses one mutable position for every step.
            for (BlockPos p : BlockPos.betweenClosed(new BlockPos(w.x0, 60, w.z0), new BlockPos(w.x1, 160, w.z1)))
                if (!level.getBlockState(p).isAir()) out.add(p.immutable());
        }
        return out;
    }

    private static double r(BlockPos p) {
        // Each coordinate is cast to double before the multiply, so large values cannot overflow
        // int.
        return Math.sqrt((double) p.getX() * p.getX() + (double) p.getZ() * p.getZ());
    }
}
