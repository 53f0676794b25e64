/*
 * Checks the whisper sector's flat ground, its biome zones and its placed features, and provides
 * generate, which the blood sector tests also use to build chunks on demand. generate runs the
 * level's generator on one chunk, terrain first and biome decoration second, since decoration
 * places features onto the built terrain. The feature tests show that SealDomainFeature and
 * ObeliskFeature place only when called for their own chunk, and that OrchardRowsPlacement keeps
 * trees on rows.
 */
package com.torrolor.saga.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.torrolor.saga.entity.EchoWhisperer;
import com.torrolor.saga.registry.AosoBlocks;
import com.torrolor.saga.registry.AosoWorld;

import host.Launcher;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

class WhisperSectorTest {

    /** The chunk at (cx, cz) as the level's generator makes it. */
    static LevelChunk generate(ServerLevel level, int cx, int cz) {
        ChunkGenerator gen = level.getChunkSource().getGenerator();
        LevelChunk chunk = level.getChunk(cx, cz);
        // join blocks until the terrain is built, so the decoration step below always sees
        // finished terrain.
        gen.buildTerrain(chunk, null, null, level.structureManager(), null, null, Set.of()).join();
        gen.applyBiomeDecoration(level, chunk, level.structureManager());
        return chunk;
    }

    @Test
    void theSectorIsLevelGroundAroundThePlazaAndItsZonesAreItsBiomes() throws Exception {
        ServerLevel whisper = Launcher.running().server.getLevel(AosoWorld.WHISPER_SECTOR);
        // the spawn chunks hold the plaza, its floor at the surface height
        BlockPos plaza = new BlockPos(-12, WhisperSectorLayout.SURFACE, -10);
        // The layout's height at the plaza equals SURFACE, and the block there is solid with air
        // above, so the plaza's top block sits exactly at SURFACE.
        assertEquals(WhisperSectorLayout.SURFACE, WhisperSectorLayout.height(plaza.getX(), plaza.getZ()));
        assertFalse(whisper.getBlockState(plaza).isAir());
        assertTrue(whisper.getBlockState(plaza.above()).isAir());
        assertTrue(whisper.getBlockState(new BlockPos(-12, 0, -10)).is(Blocks.BEDROCK));

        var biomes = whisper.getChunkSource().getGenerator().getBiomeSource();
        // getNoiseBiome takes quarter-block coordinates, so (0, 16, 0) is block (0, 64, 0), (2,
        // 16, 350) is block (8, 64, 1400), and (1300, 16, 0) is block x 5200.
        assertEquals("aoso:whisper_clearing", biomes.getNoiseBiome(0, 16, 0, null).unwrapKey().orElseThrow().identifier().toString());
        assertEquals("aoso:whisper_glade", biomes.getNoiseBiome(2, 16, 350, null).unwrapKey().orElseThrow().identifier().toString());
        assertEquals("aoso:whisper_void", biomes.getNoiseBiome(1300, 16, 0, null).unwrapKey().orElseThrow().identifier().toString());
        // south of the clearing, off the paths, is the orchard
        assertEquals(WhisperSectorLayout.Zone.SOUTH, WhisperSectorLayout.zone(300, 1000));
        // Quarter coordinates (75, 16, 250) are block (300, 64, 1000), the same point checked as
        // the SOUTH zone just above.
        assertEquals("aoso:whisper_orchard", biomes.getNoiseBiome(75, 16, 250, null).unwrapKey().orElseThrow().identifier().toString());
    }

    @Test
    void aDomainsAltarStandsAtItsCentreAndRaisesItsWhisperer() throws Exception {
        Launcher l = Launcher.running();
        ServerLevel whisper = l.server.getLevel(AosoWorld.WHISPER_SECTOR);
        // the echo domain, at (8, 1400)
        for (int cx = -1; cx <= 1; cx++)
            for (int cz = 86; cz <= 88; cz++) generate(whisper, cx, cz);
        RandomSource random = RandomSource.create(5L);
        // From the chunk at block x 16 the feature places nothing; from chunk (0, 87), whose
        // corner is (0, 1392) and which holds x 8, z 1400, it places the domain.
        assertFalse(new SealDomainFeature().place(whisper, null, random, new BlockPos(16, 64, 1392)));
        assertTrue(new SealDomainFeature().place(whisper, null, random, new BlockPos(0, 64, 1392)));
        // The altar stands one block above the surface at the domain centre.
        BlockPos altar = new BlockPos(8, WhisperSectorLayout.SURFACE + 1, 1400);
        assertTrue(whisper.getBlockState(altar).is(AosoBlocks.SEAL_ALTAR.get()));

        ServerPlayer p = new ServerPlayer(whisper, new GameProfile(UUID.randomUUID(), "Pilgrim"));
        // The player stands 20 blocks south of the altar, inside the search box.
        p.snapTo(8.5, 65, 1420.5, 0f, 0f);
        p.setGameMode(GameType.CREATIVE);
        whisper.addFreshEntity(p);
        AABB domain = new AABB(altar).inflate(96, 48, 96);
        try {
            l.tick(40);
            List<EchoWhisperer> raised = whisper.getEntitiesOfClass(EchoWhisperer.class, domain);
            assertEquals(1, raised.size());
            // The whisperer stands about 3.5 blocks south of the altar block, allowing one block
            // either way.
            assertEquals(1403.5, raised.get(0).getZ(), 1.0);
        } finally {
            whisper.getEntitiesOfClass(EchoWhisperer.class, domain).forEach(EchoWhisperer::discard);
            // The altar is removed again because the whisper sector is shared with other tests.
            whisper.setBlock(altar, Blocks.AIR.defaultBlockState(), 3);
            p.discard();
        }
    }

    @Test
    void theObeliskRisesOnlyAtTheOriginAndTheOrchardStandsInRows() {
        // A separate level built outside the running server, so the obelisk's blocks are not
        // placed in any shared world.
        ServerLevel level = new ServerLevel(new MinecraftServer(Path.of("obelisk-test")), Level.OVERWORLD,
                Holder.direct(new DimensionType(0, 256, OptionalLong.empty(), Optional.empty())), 63, null, 0L);
        ObeliskFeature obelisk = new ObeliskFeature();
        // Called away from the origin the feature returns false and leaves the shaft's space
        // empty.
        assertFalse(obelisk.place(level, null, RandomSource.create(1L), new BlockPos(16, 64, 0)));
        assertTrue(level.getBlockState(new BlockPos(0, 100, 0)).isAir());
        assertTrue(obelisk.place(level, null, RandomSource.create(1L), new BlockPos(0, 64, 0)));
        // a 9 wide shaft, glyphs on its face centres every fourth row, a single stone at the tip
        assertTrue(level.getBlockState(new BlockPos(4, 66, 4)).is(AosoBlocks.OBELISK_STONE.get()));
        assertTrue(level.getBlockState(new BlockPos(0, 80, 3)).is(AosoBlocks.OBELISK_GLYPH.get()));
        assertTrue(level.getBlockState(new BlockPos(0, 81, 3)).is(AosoBlocks.OBELISK_STONE.get()));
        // The top stone at y 209 with air at 210 fixes the obelisk's full height.
        assertTrue(level.getBlockState(new BlockPos(0, 209, 0)).is(AosoBlocks.OBELISK_STONE.get()));
        assertTrue(level.getBlockState(new BlockPos(0, 210, 0)).isAir());

        List<BlockPos> trees = new ArrayList<>();
        // Each position the placement gives is collected through trees::add.
        OrchardRowsPlacement.INSTANCE.modify(null, RandomSource.create(3L), new BlockPos(-32, 64, 48), trees::add);
        assertFalse(trees.isEmpty());
        // rows at x mod 8 = 3, each tree within a block of its place
        for (BlockPos t : trees) assertTrue(Math.abs(Math.floorMod(t.getX() - 3 + 1, 8) - 1) <= 1, t.toString());
        // two rows of three places, some left empty
        assertTrue(trees.size() <= 6, trees.toString());
    }
}
