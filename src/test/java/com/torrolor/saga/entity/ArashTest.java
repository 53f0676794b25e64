/*
 * Tests two of Arash's effects. The first is a time stop that freezes a nearby foe and holds back
 * its damage until time resumes. The second is a Crater carved into stone a few columns per step,
 * from the centre out. Mobs come from AosoBossTest.spawn, on floors of their own away from the
 * other tests.
 */
package com.torrolor.saga.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrolor.saga.registry.AosoEntities;

import host.Launcher;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class ArashTest {

    @Test
    void timeStopsForEveryFoeNearAndItsCutsLandWhenItResumes() throws Exception {
        Launcher l = Launcher.running();
        Arash arash = AosoBossTest.spawn(AosoEntities.ARASH.get(), -9400, 9000);
        // The foe stands six blocks from Arash along x.
        BloodWolf foe = AosoBossTest.spawn(AosoEntities.BLOOD_WOLF.get(), -9394, 9000);
        try {
            float health = foe.getHealth();
            // debugMove starts the time move against the foe, and the test requires it to report
            // true.
            assertTrue(arash.debugMove("time", foe));
            l.tick(24);
            assertTrue(foe.getAttribute(Attributes.MOVEMENT_SPEED).hasModifier(Arash.FREEZE));
            // While time is stopped, the FREEZE modifier brings speed to exactly 0 and no damage
            // has landed yet.
            assertEquals(0.0, foe.getAttributeValue(Attributes.MOVEMENT_SPEED));
            assertEquals(health, foe.getHealth());
            // By 84 ticks in, the modifier is gone and the held-back damage has landed.
            l.tick(60);
            assertFalse(foe.getAttribute(Attributes.MOVEMENT_SPEED).hasModifier(Arash.FREEZE));
            assertTrue(foe.getHealth() < health, "the owed cuts did not land");
        } finally {
            arash.discard();
            foe.discard();
        }
    }

    @Test
    void aCraterIsCarvedAFewColumnsATickFromTheCentreOut() throws Exception {
        ServerLevel level = Launcher.running().server.overworld();
        BlockPos c = new BlockPos(-9500, 80, 9000);
        // A solid stone block 25 wide and 9 deep, with c on its top layer.
        for (BlockPos p : BlockPos.betweenClosed(c.offset(-12, -8, -12), c.offset(12, 0, 12)))
            level.setBlock(p, Blocks.STONE.defaultBlockState(), 2);
        Crater crater = new Crater(level, c, 6f, 4f, 0, false);
        // step returns false until the whole crater is done; here one step of 10 does not finish
        // it.
        assertFalse(crater.step(10));
        // the centre goes first, down to the bowl's floor, which stays solid; the rim is not reached yet
        assertTrue(level.getBlockState(c.below(3)).isAir());
        assertFalse(level.getBlockState(c.below(4)).isAir());
        assertTrue(level.getBlockState(c.below(5)).is(Blocks.STONE));
        assertTrue(level.getBlockState(c.offset(5, 0, 0)).is(Blocks.STONE));
        // Steps until step reports that the crater is done.
        while (!crater.step(10)) { }
        // carved, or alight on the floor below it
        assertFalse(level.getBlockState(c.offset(5, 0, 0)).is(Blocks.STONE));
        // Twelve blocks out, at the edge of the stone block, the stone is left untouched.
        assertTrue(level.getBlockState(c.offset(12, 0, 0)).is(Blocks.STONE));
    }
}
