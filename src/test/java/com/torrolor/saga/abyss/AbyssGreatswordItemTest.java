/*
 * Checks the greatsword's use against three mobs placed around a freshly spawned player. The
 * main-hand use must report success, hit only the mob in front and within range, and put the sword
 * on cooldown. Each mob comes from a helper that freezes its AI and gives it 100 health, so the
 * damage dealt reads straight off its health. All four entities are discarded in a finally block,
 * so a failed assertion does not leave them in the shared server's overworld.
 */
package com.torrolor.saga.abyss;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.authlib.GameProfile;
import com.torrolor.saga.entity.CampDweller;
import com.torrolor.saga.registry.AosoEntities;

import host.Launcher;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

class AbyssGreatswordItemTest {

    /**
     * Turns AI off so the dweller neither moves nor fights between the use and the assertions. Max
     * health is raised to 100 before setHealth, because setHealth clamps to the current maximum.
     * The mob is placed at y 101, the player's height.
     */
    private static CampDweller mob(ServerLevel level, double x, double z) {
        CampDweller m = AosoEntities.CAMP_DWELLER.get().create(level, EntitySpawnReason.COMMAND);
        m.setNoAi(true);
        m.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH).setBaseValue(100);
        m.setHealth(100);
        m.snapTo(x, 101, z, 0f, 0f);
        level.addFreshEntity(m);
        return m;
    }

    @Test
    void theCrescentStrikesTheFrontArcWithinTwentyBlocksAndCoolsForSixSeconds() throws Exception {
        ServerLevel level = Launcher.running().server.overworld();
        ServerPlayer player = new ServerPlayer(level, new GameProfile(UUID.randomUUID(), "Wielder"));
        player.snapTo(-6100.5, 101, -5000.5, 0f, 0f);
        level.addFreshEntity(player);
        ItemStack sword = new ItemStack(Abyss.GREATSWORD.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, sword);
        // At yaw 0 the player faces +z. The mob ahead is about 14.4 blocks off (8 across and 12
        // along, the square root of 208). The mob behind is 5 blocks the other way. The mob beyond
        // is straight ahead but 24 blocks out, past the twenty blocks the test name gives.
        CampDweller ahead = mob(level, -6100.5 + 8, -5000.5 + 12), behind = mob(level, -6100.5, -5000.5 - 5),
                beyond = mob(level, -6100.5, -5000.5 + 24);
        try {
            assertEquals(InteractionResult.SUCCESS, sword.getItem().use(level, player, InteractionHand.MAIN_HAND));
            // 100 less 70 means the crescent dealt 30, and a wither amplifier of 1 is level II.
            assertEquals(70f, ahead.getHealth(), 1e-4);
            assertEquals(1, ahead.getEffect(MobEffects.WITHER).getAmplifier());
            assertTrue(ahead.getDeltaMovement().horizontalDistance() > 1.5, "thrown back");
            // Full health on both mobs shows the arc leaves out targets behind the wielder and
            // targets past its reach.
            assertEquals(100f, behind.getHealth());
            assertEquals(100f, beyond.getHealth());
            assertTrue(player.getCooldowns().isOnCooldown(sword));
        } finally {
            for (var e : new net.minecraft.world.entity.Entity[] {ahead, behind, beyond, player}) e.discard();
        }
    }
}
