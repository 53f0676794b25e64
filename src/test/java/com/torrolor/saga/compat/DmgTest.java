/*
 * Checks Dmg's wrappers for hurting, dropping and killing. For an entity on the server level each
 * call acts: health drops, an item entity spawns, the entity dies. For an entity made in the
 * client's level the same calls return false or null and leave health unchanged. A second test
 * shows that Dmg.list returns a List which hands each added component to the consumer at once, in
 * call order, and keeps none.
 */
package com.torrolor.saga.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrolor.saga.registry.AosoItems;

import host.Launcher;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DmgTest {

    private static Launcher launcher;

    @BeforeAll
    static void start() throws Exception {
        launcher = Launcher.running();
    }

    @Test
    void onTheServerTheSeamHurtsDropsAndKillsAndOnTheClientNothing() {
        ServerLevel level = launcher.server.overworld();
        LivingEntity horse = EntityTypes.HORSE.create(level, EntitySpawnReason.LOAD);
        horse.snapTo(31000.5, 100, 31000.5, 0f, 0f);
        // The horse must be in the level for the drop to have a place to spawn.
        level.addFreshEntity(horse);
        float full = horse.getHealth();
        assertTrue(Dmg.hurt(horse, level.damageSources().generic(), 4f));
        assertEquals(full - 4f, horse.getHealth(), 1e-4);
        ItemEntity drop = Dmg.drop(horse, new ItemStack(AosoItems.BLOOD_INGOT.get()), 1f);
        assertTrue(drop.getItem().is(AosoItems.BLOOD_INGOT.get()));
        // With a height of 1f the item appears one block above the horse's feet.
        assertEquals(horse.getY() + 1, drop.getY(), 1e-6);
        drop.discard();
        Dmg.kill(horse);
        assertTrue(horse.isDeadOrDying());
        horse.discard();

        // Made in the client's level, so Dmg treats it as client-side.
        LivingEntity seen = EntityTypes.HORSE.create(Minecraft.getInstance().level, EntitySpawnReason.LOAD);
        assertFalse(Dmg.hurt(seen, level.damageSources().generic(), 4f));
        // The two-argument drop also returns null here.
        assertNull(Dmg.drop(seen, AosoItems.BLOOD_INGOT.get()));
        Dmg.kill(seen);
        // The client horse keeps the full health read from the server horse, since both are fresh
        // horses.
        assertEquals(full, seen.getHealth());
    }

    @Test
    void aListedLineGoesStraightOutInCallOrderAndIsNotKept() {
        List<String> out = new ArrayList<>();
        List<Component> lines = Dmg.list(c -> out.add(c.getString()));
        lines.add(Component.literal("first"));
        // The index is ignored: the line inserted at 0 still comes out after "first".
        lines.add(0, Component.literal("second"));
        assertEquals(List.of("first", "second"), out);
        assertEquals(0, lines.size());
    }
}
