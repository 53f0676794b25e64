/*
 * Checks how CombatMemory keeps track of one foe's habits. Melee hits chain into a streak that
 * also records the heaviest blow. A thrown hit breaks the chain and raises the ranged share. A
 * blow landed by the lord clears the streak. A sudden sideways velocity reads as a dodge, and
 * sweep drops a foe left unseen too long. Every assertion reads the same Habits object, fetched
 * once with of, so each step sees what the earlier calls left, and the tick arguments must keep
 * rising for the gaps to mean what the messages say.
 */
package com.torrolor.saga.combat;

import static org.junit.jupiter.api.Assertions.*;

import com.torrolor.saga.entity.CampDweller;
import com.torrolor.saga.entity.CampStone;
import com.torrolor.saga.registry.AosoEntities;

import host.Launcher;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class CombatMemoryTest {

    @Test
    void strikesChainWithinThreeSecondsRangedHitsAreToldApartAndStrafesReadAsDodges() throws Exception {
        ServerLevel level = Launcher.running().server.overworld();
        CampDweller lord = AosoEntities.CAMP_DWELLER.get().create(level, EntitySpawnReason.COMMAND);
        CampDweller foe = AosoEntities.CAMP_DWELLER.get().create(level, EntitySpawnReason.COMMAND);
        foe.snapTo(0, 0, 5, 0f, 0f);
        CombatMemory memory = new CombatMemory();
        CombatMemory.Habits h = memory.of(foe);

        // Ticks 100 and 150 are 50 apart, close enough to chain; the next hit at 220 comes 70
        // ticks after 150 and starts over.
        memory.struck(foe, level.damageSources().mobAttack(foe), 4f, 100);
        memory.struck(foe, level.damageSources().mobAttack(foe), 7f, 150);
        assertEquals(2, h.streak);
        assertEquals(7f, h.heaviest);
        assertEquals(0f, h.ranged);
        memory.struck(foe, level.damageSources().thrown(new CampStone(level, foe, new ItemStack(Items.BONE)), foe), 2f, 220);
        assertEquals(1, h.streak, "a gap of 70 ticks starts a new streak");
        // A single ranged hit raises the share from 0 to 0.18.
        assertEquals(0.18f, h.ranged, 1e-6);
        // The last strike at 220 lies 10 ticks before 230, inside the window of 20.
        assertTrue(h.active(230, 20));
        memory.landed(foe, 240);
        assertEquals(0, h.streak, "the lord's blow breaks it");

        // The first watch sees zero velocity, so the 0.4 sideways jump at 242 reads as sudden.
        memory.watch(lord, foe, 241, 2, 12);
        foe.setDeltaMovement(new Vec3(0.4, 0, 0));
        memory.watch(lord, foe, 242, 2, 12);
        assertEquals(0.25f, h.dodge, 1e-6, "a sudden sidestep");
        memory.watch(lord, foe, 243, 2, 12);
        assertTrue(h.dodge < 0.25f, "keeping the same sideways speed is no new dodge");

        // Sweeping at 343 is 100 ticks after the last watch at 243, within the limit of 200; at
        // 444 it is 201 ticks, past it, so of then hands out a fresh record.
        memory.sweep(243 + 100, 200);
        assertSame(h, memory.of(foe));
        memory.sweep(243 + 201, 200);
        assertNotSame(h, memory.of(foe), "forgotten once unseen too long");
    }
}
