/*
 * Tests the deals Hades offers in the Steam City through the /hades price command: the helm, obol,
 * crown and home covenants each take their price and give their reward, and each is refused when
 * Hades is not near, when the player cannot pay, or for a second crown. It also checks the offer
 * list a seated Hades prints, the fight challenge that ends his calm, and the Hades obol that
 * cheats death but not the void. playerAt resets inventory, levels, persisted data, the crown's
 * health modifier and health before placing the player, so every test and leave() start from the
 * same bare player. seatedHades keeps the lord it spawns in the hades field so leave() can discard
 * it.
 */
package com.torrolor.saga.underworld.lords;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.torrolor.saga.Aoso;
import com.torrolor.saga.steam.SteamCity;
import com.torrolor.saga.underworld.life.UnderworldLife;
import com.torrolor.saga.underworld.Ground;

import host.Launcher;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class HadesDealsTest {
    private static Launcher launcher;
    private static ServerPlayer player;
    private static ServerLevel steam;
    /**
     * Null until seatedHades runs; leave discards it when set.
     */
    private Hades hades;

    @BeforeAll
    static void start() throws Exception {
        launcher = Launcher.running();
        player = launcher.player;
        steam = launcher.server.getLevel(SteamCity.STEAM_CITY);
    }

    /** The player in survival with an empty pack, on a spot of the Steam City of this test's own. */
    private void playerAt(double x, double z) {
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) player.getInventory().setItem(i, ItemStack.EMPTY);
        player.experienceLevel = 0;
        // Dropping the whole persisted compound also drops the crown flag a deal wrote.
        player.getPersistentData().remove("PlayerPersisted");
        // The crown's max health modifier is removed first, so health is then refilled to the
        // full, unlowered max.
        player.getAttribute(Attributes.MAX_HEALTH).removeModifier(Aoso.id("hades_price"));
        player.setHealth(player.getMaxHealth());
        Ground.stand(player, steam, x, 120, z);
        player.receivedMessages().clear();
    }

    /** A seated Hades three blocks from the player. */
    private Hades seatedHades() {
        hades = UnderworldLords.HADES.get().create(steam, EntitySpawnReason.EVENT);
        hades.snapTo(player.getX() + 3, player.getY(), player.getZ(), 0f, 0f);
        steam.addFreshEntity(hades);
        return hades;
    }

    @AfterEach
    void leave() {
        if (hades != null) hades.discard();
        playerAt(3000.5, 3000.5);
        Ground.spawn(player);
    }

    private boolean told(String key) {
        // A whole message must equal the key text; a key inside a longer line does not count.
        return player.receivedMessages().stream().map(Component::getString).anyMatch(key::equals);
    }

    private int count(Item item) {
        return player.getInventory().countItem(item);
    }

    @Test
    void eachCovenantTakesItsPriceAndGivesItsReward() {
        playerAt(3000.5, 3000.5);
        seatedHades();
        player.getInventory().add(new ItemStack(UnderworldLords.HEART_OF_THE_FORGE.get()));
        // The helm is paid for with the heart.
        launcher.command("/hades price helm");
        assertEquals(0, count(UnderworldLords.HEART_OF_THE_FORGE.get()));
        assertEquals(1, count(UnderworldLords.HELM_OF_DARKNESS.get()));
        assertTrue(told("aoso.hades.paid.helm"));

        // The obol costs 30 levels: 35 leaves 5, and the next test shows 29 is too few.
        player.experienceLevel = 35;
        launcher.command("/hades price obol");
        assertEquals(5, player.experienceLevel);
        assertEquals(1, count(UnderworldLords.HADES_OBOL.get()));

        launcher.command("/hades price crown");
        // The crown lowers max health to 16 and sets a flag in the player's persisted data.
        assertEquals(16f, player.getMaxHealth());
        assertEquals(16f, player.getHealth());
        assertTrue(player.getPersistentData().getCompoundOrEmpty("PlayerPersisted").getBooleanOr(HadesDeals.CROWN, false));

        // the crown keeps the player in the Steam City, not elsewhere
        launcher.tick(40);
        // After 40 ticks in the Steam City the crown has given fire resistance and strength.
        assertTrue(player.hasEffect(MobEffects.FIRE_RESISTANCE) && player.hasEffect(MobEffects.STRENGTH));

        // A return record naming dimension and coordinates; stone at y 69 sits under the target
        // point (x 3000.5, z -3000.5), since -3000.5 falls in block -3001.
        CompoundTag back = new CompoundTag();
        back.putString("dim", "minecraft:overworld");
        back.putDouble("x", 3000.5);
        back.putDouble("y", 70.0);
        launcher.server.overworld().setBlock(new BlockPos(3000, 69, -3001), Blocks.STONE.defaultBlockState(), 3);
        back.putDouble("z", -3000.5);
        player.getPersistentData().put("aoso_underworld_return", back);
        // stacks of 3 and 4 are drained in slot order
        player.getInventory().setItem(20, new ItemStack(UnderworldLife.OBOL.get(), 3));
        player.getInventory().setItem(21, new ItemStack(UnderworldLife.OBOL.get(), 4));
        launcher.command("/hades price home");
        // The player is sent to the recorded overworld point.
        assertSame(launcher.server.overworld(), player.level());
        assertEquals(-3000.5, player.getZ());
        assertTrue(player.getInventory().getItem(20).isEmpty());
        assertEquals(2, player.getInventory().getItem(21).getCount());
        assertTrue(player.hasEffect(MobEffects.WATER_BREATHING));
        // With effects cleared, 40 ticks outside the Steam City bring no fire resistance back.
        player.removeAllEffects();
        launcher.tick(40);
        assertFalse(player.hasEffect(MobEffects.FIRE_RESISTANCE));
    }

    @Test
    void theLordRefusesTheFarThePoorAndASecondCrown() {
        playerAt(3100.5, 3100.5);
        player.getInventory().add(new ItemStack(UnderworldLords.HEART_OF_THE_FORGE.get()));
        // No Hades has been spawned yet, so the refusal is for distance and the heart is kept.
        launcher.command("/hades price helm");
        assertTrue(told("aoso.hades.far"));
        assertEquals(1, count(UnderworldLords.HEART_OF_THE_FORGE.get()));

        seatedHades();
        player.getInventory().setItem(0, ItemStack.EMPTY);
        // With Hades now near but the heart gone, the refusal is for a short price instead.
        launcher.command("/hades price helm");
        assertTrue(told("aoso.hades.short.helm"));
        assertEquals(0, count(UnderworldLords.HELM_OF_DARKNESS.get()));

        // One level under the obol's price of 30: refused, and no level is taken.
        player.experienceLevel = 29;
        launcher.command("/hades price obol");
        assertTrue(told("aoso.hades.short.obol"));
        assertEquals(29, player.experienceLevel);

        // four obols of five: none is taken
        player.getInventory().add(new ItemStack(UnderworldLife.OBOL.get(), 4));
        launcher.command("/hades price home");
        assertTrue(told("aoso.hades.short.home"));
        assertEquals(4, count(UnderworldLife.OBOL.get()));
        assertSame(steam, player.level());

        launcher.command("/hades price crown");
        // The second crown is refused and max health stays at 16 instead of dropping again.
        launcher.command("/hades price crown");
        assertTrue(told("aoso.hades.already"));
        assertEquals(16f, player.getMaxHealth());
    }

    @Test
    void theSeatedLordOffersHisDealsAndAChallengeRaisesHim() {
        playerAt(3200.5, 3200.5);
        seatedHades().mobInteract(player, InteractionHand.MAIN_HAND);
        assertTrue(told("aoso.hades.offer"));
        // Each deal is listed as a line of its name and its price.
        assertTrue(told("  ▸ aoso.hades.deal.crown — aoso.hades.price.crown"));
        launcher.command("/hades price fight");
        assertTrue(told("aoso.hades.challenged"));
        // Issuing the fight deal ends his calm.
        assertFalse(hades.calm());
    }

    @Test
    void anObolCheatsDeathButNotTheVoid() {
        // a debtor of the test's own, as the void takes them for good
        ServerPlayer debtor = new ServerPlayer(steam, new GameProfile(UUID.randomUUID(), "Debtor"));
        steam.addFreshEntity(debtor);
        try {
            debtor.getInventory().add(new ItemStack(UnderworldLords.HADES_OBOL.get()));
            // At 1 health, 5 damage would kill; the obol is used up instead, health set to 10 and
            // regeneration given.
            debtor.setHealth(1f);
            debtor.hurtServer(steam, debtor.damageSources().generic(), 5f);
            assertEquals(10f, debtor.getHealth());
            assertEquals(0, debtor.getInventory().countItem(UnderworldLords.HADES_OBOL.get()));
            assertTrue(debtor.hasEffect(MobEffects.REGENERATION));

            debtor.getInventory().add(new ItemStack(UnderworldLords.HADES_OBOL.get()));
            // kill counts as the void here: the debtor dies and the obol stays unused.
            debtor.kill(steam);
            assertTrue(debtor.isDeadOrDying());
            assertEquals(1, debtor.getInventory().countItem(UnderworldLords.HADES_OBOL.get()));
        } finally {
            // Discarded in finally so a failed assertion does not leave the debtor in the level.
            debtor.discard();
        }
    }
}
