/*
 * Tests the eye's beam. A stone column nine blocks ahead acts as a wall, and one use must take 7
 * health from the mob in line and set it on fire. A mob 2.5 blocks to the side and a mob past the
 * wall must be spared, and the eye goes on cooldown.
 */
package com.torrolor.saga.item.weapon;

import static org.junit.jupiter.api.Assertions.*;

import com.torrolor.saga.entity.CampDweller;
import com.torrolor.saga.registry.AosoItems;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class EyeOfThalaghorItemTest {

    @Test
    void theBeamBurnsWhatStandsInItsLineUpToTheFirstWall() throws Exception {
        try (Arena a = new Arena(-5300, -5000)) {
            ItemStack eye = a.hold(AosoItems.EYE_OF_THALAGHOR.get());
            BlockPos at = a.player.blockPosition();
            // Four stones are stacked upward from the player's block level at z + 9, between the
            // mob at 5 and the mob at 12. Flag 3 updates neighbours and sends the change to
            // clients.
            for (int y = 0; y < 4; y++) a.level.setBlock(at.offset(0, y, 9), Blocks.STONE.defaultBlockState(), 3);
            CampDweller inLine = a.mob(0, 0, 5), aside = a.mob(2.5, 0, 5), pastWall = a.mob(0, 0, 12);

            eye.getItem().use(a.level, a.player, InteractionHand.MAIN_HAND);
            assertEquals(inLine.getMaxHealth() - 7f, inLine.getHealth(), 1e-4);
            assertTrue(inLine.isOnFire());
            assertEquals(aside.getMaxHealth(), aside.getHealth(), "outside the beam's width");
            assertEquals(pastWall.getMaxHealth(), pastWall.getHealth(), "the wall stops the beam");
            assertTrue(a.player.getCooldowns().isOnCooldown(eye));
        }
    }
}
