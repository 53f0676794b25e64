/*
 * Spawns a Krickles king and has the launcher's player hand it a blue gem twice. The first time,
 * with the player marked "aoso_sivaros_done", the gem goes and the player gets a medal and 16
 * Krekels sapphires, and the done mark is cleared. The second time, on an emptied inventory,
 * brings a medal but no sapphires. The finally removes the king, the "aoso_krickles_cured" key and
 * every item, so the player is left as the other tests expect.
 */
package com.torrolor.saga.cosmos;

import static org.junit.jupiter.api.Assertions.*;

import com.torrolor.saga.registry.AosoItems;
import com.torrolor.saga.sivaros.Sivaros;

import host.Launcher;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

class KricklesFolkTest {

    @Test
    void theBlueGemCuresTheKingWhoRewardsTheFirstCureOnly() throws Exception {
        Launcher launcher = Launcher.running();
        ServerPlayer p = launcher.player;
        ServerLevel level = p.level();
        KricklesFolk king = KricklesFolk.make(level, KricklesFolk.KING, 0, 7000.5, -60, 0.5, 0f, new BlockPos(7000, -60, 0), 0);
        level.addFreshEntity(king);
        var inv = p.getInventory();
        try {
            // The first cure is tried with the mission marked done.
            p.getPersistentData().putBoolean("aoso_sivaros_done", true);
            p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Sivaros.BLUE_GEM.get()));
            king.mobInteract(p, InteractionHand.MAIN_HAND);
            // The gem is used up by the cure.
            assertEquals(0, inv.countItem(Sivaros.BLUE_GEM.get()));
            assertTrue(inv.contains(new ItemStack(Sivaros.MEDAL.get())));
            assertEquals(16, inv.countItem(AosoItems.KREKELS_SAPPHIRE.get()));
            // the mission may be set off again
            assertFalse(p.getPersistentData().contains("aoso_sivaros_done"));

            // Emptying the inventory makes the counts below come only from the second cure.
            for (int i = 0; i < inv.getContainerSize(); i++) inv.setItem(i, ItemStack.EMPTY);
            p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Sivaros.BLUE_GEM.get()));
            king.mobInteract(p, InteractionHand.MAIN_HAND);
            assertEquals(1, inv.countItem(Sivaros.MEDAL.get()));
            assertEquals(0, inv.countItem(AosoItems.KREKELS_SAPPHIRE.get()));
        } finally {
            king.discard();
            p.getPersistentData().remove("aoso_krickles_cured");
            for (int i = 0; i < inv.getContainerSize(); i++) inv.setItem(i, ItemStack.EMPTY);
        }
    }
}
