/*
 * Checks the blood sector level against its layout: the dome's altar near the origin, standing
 * room over solid ground at the arrival point, open doorways in each dome wall facet, and a camp's
 * altar, people and boss. Chunks outside the spawn area are first built through
 * WhisperSectorTest.generate so block reads see finished terrain. Tests that add a creative player
 * tick the running launcher and then discard the mobs and the player in a finally block, because
 * the server and its levels are shared across tests. The last test calls BloodStructures.houseBeds
 * directly with a recording Put and a fake block reader.
 */
package com.torrolor.saga.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.torrolor.saga.entity.BloodMutant;
import com.torrolor.saga.entity.CampDweller;
import com.torrolor.saga.entity.CampVictim;
import com.torrolor.saga.entity.Thalaghor;
import com.torrolor.saga.registry.AosoBlocks;
import com.torrolor.saga.registry.AosoWorld;

import host.Launcher;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class BloodSectorTest {

    @Test
    void thePriestWaitsUnderTheDomeAndEntrantsLandOnTheGatePlatform() throws Exception {
        ServerLevel blood = Launcher.running().server.getLevel(AosoWorld.BLOOD_SECTOR);
        // the spawn chunks hold the dome, its altar at the centre
        boolean altar = false;
        // Scans the column at x 0, z 0 from y 60 up to 99 and ORs the hits, so the altar may sit
        // anywhere in that band but nowhere above or below it.
        for (int y = 60; y < 100; y++) altar |= blood.getBlockState(new BlockPos(0, y, 0)).is(AosoBlocks.SEAL_ALTAR.get());
        assertTrue(altar);

        Vec3 at = BloodSectorLayout.ARRIVAL;
        // Coordinates are floored before the arithmetic shift, which divides by 16 rounding down:
        // a block x of -1 gives chunk -1, where integer division would give 0.
        WhisperSectorTest.generate(blood, (int) Math.floor(at.x) >> 4, (int) Math.floor(at.z) >> 4);
        BlockPos feet = BlockPos.containing(at);
        // Air at the feet and head with a solid block below means an entrant lands standing,
        // neither stuck in a block nor falling.
        assertTrue(blood.getBlockState(feet).isAir());
        assertTrue(blood.getBlockState(feet.above()).isAir());
        assertFalse(blood.getBlockState(feet.below()).isAir());
        assertEquals(BloodSectorLayout.Zone.GATE, BloodSectorLayout.zone(at.x, at.z));
    }

    @Test
    void eachFacetOfTheDomeWallOpensItsDoorwayOnBothSidesOfItsMiddle() throws Exception {
        ServerLevel blood = Launcher.running().server.getLevel(AosoWorld.BLOOD_SECTOR);
        // Chunks -2 to 1 on each axis span blocks -32 to 31, enough to hold the wall ring of
        // radius 29.5 around the origin.
        for (int cx = -2; cx <= 1; cx++)
            for (int cz = -2; cz <= 1; cz++) WhisperSectorTest.generate(blood, cx, cz);
        for (int k = 0; k < 10; k++)
            for (double off : new double[] {-2, 2}) {
                // Facet k's middle lies at angle (k + 0.5) times pi/5, ten facets of 36 degrees;
                // off / 29.5 turns 2 blocks of arc into radians. For k 0 and off 2, a is about
                // 0.382, giving the probe block x floor(27.37) = 27, z floor(11.00) = 10.
                double a = (k + 0.5) * Math.PI / 5 + off / 29.5;
                // Probes two blocks above ground level, at doorway height inside the wall.
                BlockPos p = new BlockPos((int) Math.floor(29.5 * Math.cos(a)), BloodSectorLayout.GROUND_Y + 2,
                        (int) Math.floor(29.5 * Math.sin(a)));
                // The position is the failure message, naming which probe hit a solid block.
                assertTrue(blood.getBlockState(p).isAir(), p.toString());
            }
    }

    @Test
    void aCampIsBuiltWithItsAltarWhichKeepsItsPeopleAndItsBoss() throws Exception {
        Launcher l = Launcher.running();
        ServerLevel blood = l.server.getLevel(AosoWorld.BLOOD_SECTOR);
        BloodSectorLayout.Camp camp = BloodSectorLayout.CAMPS[0];
        assertEquals("thalaghor", camp.boss());
        // Builds every chunk under the camp square plus an 8-block margin, the block bounds turned
        // to chunk indices by the shift.
        for (int cx = (camp.x() - camp.r() - 8) >> 4; cx <= (camp.x() + camp.r() + 8) >> 4; cx++)
            for (int cz = (camp.z() - camp.r() - 8) >> 4; cz <= (camp.z() + camp.r() + 8) >> 4; cz++)
                WhisperSectorTest.generate(blood, cx, cz);
        // A non-empty list keeps the later victim count from passing trivially as 0 equal to 0.
        assertFalse(BloodStructures.victimSpots(camp).isEmpty());
        // altar() gives the altar's block x, y and z in that order.
        int[] al = BloodStructures.plan(camp).altar();
        assertTrue(blood.getBlockState(new BlockPos(al[0], al[1], al[2])).is(AosoBlocks.SEAL_ALTAR.get()));

        ServerPlayer p = new ServerPlayer(blood, new GameProfile(UUID.randomUUID(), "CampScout"));
        // The player stands at the camp centre one block above ground level and is added to the
        // level before the ticks run.
        p.snapTo(camp.x() + 0.5, BloodSectorLayout.GROUND_Y + 1, camp.z() + 0.5, 0f, 0f);
        p.setGameMode(GameType.CREATIVE);
        blood.addFreshEntity(p);
        // The camp square in x and z, from y 58 to 102.
        AABB inside = new AABB(camp.x() - camp.r(), 58, camp.z() - camp.r(), camp.x() + camp.r(), 102, camp.z() + camp.r());
        try {
            l.tick(40);
            // a small camp: seven people on the first fill, one victim at each post, and its boss
            int people = blood.getEntitiesOfClass(Mob.class, inside, m -> m instanceof CampDweller || m instanceof BloodMutant).size();
            assertEquals(7, people);
            assertEquals(BloodStructures.victimSpots(camp).size(), blood.getEntitiesOfClass(CampVictim.class, inside).size());
            // The boss is counted in the box grown by 48 blocks on every side, so one standing
            // outside the camp square still counts.
            assertEquals(1, blood.getEntitiesOfClass(Thalaghor.class, inside.inflate(48)).size());
        } finally {
            // Cleanup uses the same grown box so the boss and any mob outside the square are
            // removed as well.
            blood.getEntitiesOfClass(Mob.class, inside.inflate(48)).forEach(Mob::discard);
            p.discard();
        }
    }

    @Test
    void theChainedCellarIsDressedOnceAndACampBedStandsWholeOrNotAtAll() throws Exception {
        Launcher l = Launcher.running();
        ServerLevel blood = l.server.getLevel(AosoWorld.BLOOD_SECTOR);
        BloodStructures.House cellar = Shackles.cellarOf("chained");
        // A box 11 blocks each way from the cellar house's x and z, y 60 to 72, in which its item
        // frames are counted.
        AABB house = new AABB(cellar.x() - 11, 60, cellar.z() - 11, cellar.x() + 11, 72, cellar.z() + 11);
        l.tick(40);
        assertEquals(2, blood.getEntitiesOfClass(ItemFrame.class, house).size());
        // A second round of ticks leaving the count at 2 shows the dressing is not added again on
        // later passes.
        l.tick(40);
        assertEquals(2, blood.getEntitiesOfClass(ItemFrame.class, house).size());

        // The first house of the second camp that has no cellar; orElseThrow fails the test if
        // every house has one.
        BloodStructures.House h = BloodStructures.plan(BloodSectorLayout.CAMPS[1]).houses().stream()
                .filter(x -> !x.cellar()).findFirst().orElseThrow();
        Map<BlockPos, BlockState> put = new HashMap<>();
        // Writes go into a map keyed by position, so a second write to the same block replaces the
        // first instead of adding to the count.
        BloodStructures.Put into = (x, y, z, state) -> put.put(new BlockPos(x, y, z), state);
        // no floor under the bed: nothing, not half a bed
        BloodStructures.houseBeds(into, (x, y, z) -> Blocks.AIR.defaultBlockState(), h);
        assertTrue(put.isEmpty());
        // Now only blocks at ground level read as stone; the map is still empty from the first
        // call.
        BloodStructures.houseBeds(into, (x, y, z) -> y == BloodSectorLayout.GROUND_Y
                ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState(), h);
        long heads = put.values().stream().filter(st -> st.getValue(BedBlock.PART) == BedPart.HEAD).count();
        assertTrue(heads >= 1);
        // Beds have only head and foot parts, so a total of twice the heads means each head came
        // with exactly one foot: 2 heads must give 4 writes.
        assertEquals(2 * heads, put.size());
    }
}
