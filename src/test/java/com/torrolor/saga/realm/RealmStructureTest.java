/*
 * Tests realm structures in the running launcher's overworld. The first test generates a village
 * start by hand in one chunk and lays grassland under it. It then draws the piece once per covered
 * chunk and checks the results against the lots that RSite rebuilds from the piece's seed and
 * palette. The checks cover each house door, the townsfolk's town id and name, that no one is
 * placed twice, that an innkeeper exists, and that a player walking in gets the village flag. The
 * second test runs the /aosoboss realm command with palette 1 at a prepared site and checks the
 * cleared space, the seated and titled king and queen, and spruce building with no oak.
 */
package com.torrolor.saga.realm;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.torrolor.saga.quest.QuestServer;

import host.Launcher;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

class RealmStructureTest {

    @Test
    void aVillagePlacedAsTheHostPlacesItDrawsItsBuildingsAndTownsfolkAndGreetsWhoWalksIn() throws Exception {
        Launcher launcher = Launcher.running();
        ServerLevel level = launcher.server.overworld();
        // the host starts the village from its chunk and keeps the start there
        Structure village = level.registryAccess().lookupOrThrow(Registries.STRUCTURE).getValue(Realm.VILLAGE);
        ChunkGenerator gen = level.getChunkSource().getGenerator();
        // Chunk 62, 62 is where the start is generated and stored.
        ChunkPos home = new ChunkPos(62, 62);
        StructureStart start = village.generate(new Structure.GenerationContext(gen, gen.getBiomeSource(),
                level.getChunkSource().randomState(), level.getSeed(), home, level));
        level.getChunk(home.x(), home.z()).setStartForStructure(village, start);
        // The first piece carries the village centre, seed, palette and names that the rest of the
        // test reads.
        RealmStructure.Piece piece = (RealmStructure.Piece) start.getPieces().get(0);
        int cx = piece.cx, cy = piece.cy, cz = piece.cz;
        // flat grassland for the site
        for (int x = cx - 60; x <= cx + 60; x++)
            for (int z = cz - 60; z <= cz + 60; z++) {
                // Flag 2 sends each change to clients without neighbour updates. Dirt under grass
                // at cy covers 60 blocks each way from the centre.
                level.setBlock(new BlockPos(x, cy - 1, z), Blocks.DIRT.defaultBlockState(), 2);
                level.setBlock(new BlockPos(x, cy, z), Blocks.GRASS_BLOCK.defaultBlockState(), 2);
            }
        // then draws its piece once per chunk it covers
        BoundingBox box = piece.getBoundingBox();
        // Shifting right by 4 turns block coordinates into chunk coordinates, rounding negatives
        // down, so every chunk from the box's minimum to its maximum is visited.
        for (int ccx = box.minX() >> 4; ccx <= box.maxX() >> 4; ccx++)
            for (int ccz = box.minZ() >> 4; ccz <= box.maxZ() >> 4; ccz++)
                piece.postProcess(level, level.structureManager(), gen, level.getRandom(), box,
                        new ChunkPos(ccx, ccz), new BlockPos(cx, cy, cz));

        // Rebuilding the site from the piece's own seed and palette gives the lots the piece drew,
        // so their doors can be found.
        RSite site = RSite.of(RSite.Kind.VILLAGE, cx, cy, cz, piece.seed, piece.pal, gen, level);
        int houses = 0;
        for (RSite.Lot l : site.lots) {
            // Only cottages, houses and taverns are checked, and other lot kinds are skipped.
            if (l.t() != RSite.T.COTTAGE && l.t() != RSite.T.HOUSE && l.t() != RSite.T.TAVERN) continue;
            // each house's door stands mid-front, turned to the street its lot faces
            RFrame f = RFrame.lot(null, l.x0(), l.z0(), l.x1(), l.z1(), l.y(), l.front());
            // The door sits at local x width/2 on the front edge, one block above the lot's y.
            BlockState door = level.getBlockState(new BlockPos(f.x(l.width() / 2, 0), f.y(1), f.z(l.width() / 2, 0)));
            assertTrue(door.is(Blocks.OAK_DOOR), l + " has " + door);
            assertEquals(l.front(), door.getValue(DoorBlock.FACING));
            assertEquals(DoubleBlockHalf.LOWER, door.getValue(DoorBlock.HALF));
            houses++;
        }
        assertTrue(houses > 0, "no house drawn");

        // The search covers 60 blocks each way, from 20 below the centre to 40 above it.
        List<Townsfolk> folk = level.getEntitiesOfClass(Townsfolk.class,
                new AABB(cx - 60, cy - 20, cz - 60, cx + 60, cy + 40, cz + 60));
        assertTrue(folk.size() >= 10, "townsfolk " + folk.size());
        Set<String> placed = new HashSet<>();
        // The town's name is built from the piece's two name parts and compared as text.
        String town = text(RealmNames.place(piece.names()[0], piece.names()[1]));
        for (Townsfolk t : folk) {
            assertEquals(piece.townId(), t.townId());
            assertEquals(town, text(t.townName()), t.role() + " names another town");
            // drawn chunk by chunk, each person is still placed once
            assertTrue(placed.add(t.role() + " " + t.blockPosition()), "twice: " + t.role() + " " + t.blockPosition());
        }
        assertTrue(folk.stream().anyMatch(t -> t.role() == Townsfolk.Role.INNKEEPER), "the tavern keeps an innkeeper");

        // who walks into it is greeted as arriving in a village
        ServerPlayer p = launcher.player;
        // Quests are reset first, so the village flag can only come from this walk-in.
        launcher.command("/aosoquest reset");
        // The player lands 10.5 east and 5.5 south of the centre, one block above ground, inside
        // the village.
        p.teleportTo(level, cx + 10.5, cy + 1, cz + 5.5, Set.of(), 0f, 0f, true);
        try {
            launcher.tick(20);
            assertTrue(QuestServer.state(p).flags.contains("realm.village"));
        } finally {
            // Cleanup runs even after a failure: the townsfolk are removed, the player is sent
            // back, and quests are reset.
            folk.forEach(Townsfolk::discard);
            p.teleportTo(level, 0.5, -60, 0.5, Set.of(), 0f, 0f, true);
            launcher.command("/aosoquest reset");
        }
    }

    @Test
    void theCommandBuildsAKingdomUnderThePlayerInTheAskedPalette() throws Exception {
        Launcher launcher = Launcher.running();
        ServerLevel level = launcher.server.overworld();
        // A fixed site is used, with grass laid at cy −61 over dirt, 70 blocks each way.
        int cx = -6000, cy = -61, cz = -6000;
        for (int x = cx - 70; x <= cx + 70; x++)
            for (int z = cz - 70; z <= cz + 70; z++) {
                level.setBlock(new BlockPos(x, cy - 1, z), Blocks.DIRT.defaultBlockState(), 2);
                level.setBlock(new BlockPos(x, cy, z), Blocks.GRASS_BLOCK.defaultBlockState(), 2);
            }
        // what stood there before is swept away
        level.setBlock(new BlockPos(cx + 3, cy + 40, cz + 3), Blocks.GLASS.defaultBlockState(), 2);
        var p = launcher.player;
        p.teleportTo(level, cx + 0.5, cy + 1, cz + 0.5, Set.of(), 0f, 0f, true);
        try {
            // The command builds at the player's position and replies with one line naming the
            // kind, the centre and the lots.
            List<String> said = launcher.command("/aosoboss realm 1");
            assertEquals(1, said.size());
            assertTrue(said.get(0).startsWith("built anew: kingdom at " + cx + " " + cy + " " + cz + " lots "), said.get(0));
            // The glass placed 40 blocks up is gone, so the build cleared the space above the
            // site.
            assertTrue(level.getBlockState(new BlockPos(cx + 3, cy + 40, cz + 3)).isAir());

            AABB town = new AABB(cx - 70, cy - 10, cz - 70, cx + 70, cy + 70, cz + 70);
            List<Townsfolk> folk = level.getEntitiesOfClass(Townsfolk.class, town);
            // the king and queen on their thrones carry the kingdom's rulers' names
            int[] n = RSite.of(RSite.Kind.KINGDOM, cx, cy, cz, level.getSeed(), 1, null, level).name;
            String king = text(Component.translatable("aoso.realm.king_title", RealmNames.king(n[2])));
            String queen = text(Component.translatable("aoso.realm.queen_title", RealmNames.queen(n[3])));
            assertTrue(folk.stream().anyMatch(t -> t.role() == Townsfolk.Role.KING && t.seated() && text(t.title()).equals(king)));
            assertTrue(folk.stream().anyMatch(t -> t.role() == Townsfolk.Role.QUEEN && t.seated() && text(t.title()).equals(queen)));
            // the northern palette builds in spruce, never in the temperate oak
            int spruce = 0, oak = 0;
            // Planks are counted from the ground up to 30 blocks above it, 60 blocks each way.
            for (BlockPos at : BlockPos.betweenClosed(new BlockPos(cx - 60, cy, cz - 60), new BlockPos(cx + 60, cy + 30, cz + 60))) {
                var state = level.getBlockState(at);
                if (state.is(Blocks.SPRUCE_PLANKS)) spruce++;
                if (state.is(Blocks.OAK_PLANKS)) oak++;
            }
            assertTrue(spruce > 100, "spruce " + spruce);
            assertEquals(0, oak);
        } finally {
            // The townsfolk in the build box are removed even on failure, and the player is sent
            // back.
            level.getEntitiesOfClass(Townsfolk.class, new AABB(cx - 70, cy - 10, cz - 70, cx + 70, cy + 70, cz + 70)).forEach(Townsfolk::discard);
            p.teleportTo(level, 0.5, -60, 0.5, Set.of(), 0f, 0f, true);
        }
    }

    /** A text as its key and its arguments', e.g. aoso.realm.king_title[aoso.realm.king_name.3[]]. */
    private static String text(Object c) {
        // A translatable component becomes its key followed by its arguments, each converted the
        // same way, so nested names compare exactly. Anything else goes through String.valueOf.
        return c instanceof Component m && m.getContents() instanceof TranslatableContents t
                ? t.getKey() + t.getArgs().stream().map(RealmStructureTest::text).toList() : String.valueOf(c);
    }
}
