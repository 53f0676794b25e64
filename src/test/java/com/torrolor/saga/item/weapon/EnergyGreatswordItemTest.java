/*
 * Tests the energy greatsword's swing: one use takes 11 health from a mob ahead and throws it
 * forward, leaves a mob behind untouched, and starts the sword's cooldown.
 */
package com.torrolor.saga.item.weapon;

import static org.junit.jupiter.api.Assertions.*;

import com.torrolor.saga.entity.CampDweller;
import com.torrolor.saga.registry.AosoItems;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

class EnergyGreatswordItemTest {

    @Test
    void theSwingCutsAndThrowsWhatIsInTheConeAheadAndSparesWhatIsBehind() throws Exception {
        try (Arena a = new Arena(-5200, -5000)) {
            ItemStack sword = a.hold(AosoItems.ENERGY_GREATSWORD.get());
            // The mob ahead sits one block off the straight line, still inside the cone, and the
            // other stands three blocks behind the wielder.
            CampDweller ahead = a.mob(1, 0, 7), behind = a.mob(0, 0, -3);
            float health = ahead.getHealth();

            sword.getItem().use(a.level, a.player, InteractionHand.MAIN_HAND);
            assertEquals(health - 11f, ahead.getHealth(), 1e-4);
            // A z velocity above 1 shows the hit pushed the mob further ahead, away from the
            // wielder.
            assertTrue(ahead.getDeltaMovement().z > 1, "thrown away from the wielder");
            assertEquals(behind.getMaxHealth(), behind.getHealth());
            assertTrue(a.player.getCooldowns().isOnCooldown(sword));
        }
    }
}
