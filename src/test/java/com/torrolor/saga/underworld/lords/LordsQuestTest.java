/*
 * Tests the Lords of Hell quest through the /aosoboss lords command and the world itself: each
 * verb sets the stage and answers with a line, a new hero at the Nether palace goes through
 * prologue and palace phases, the ending runs from Hades's yield to the crown reward, and a forced
 * yield brings a sunk Hades back up. The stage is read per player through LordsQuest.stage, while
 * the phase comes from LordsQuest.phase with no player. After each test the command resets the
 * quest and the player is sent back to spawn, so every test starts not begun.
 */
package com.torrolor.saga.underworld.lords;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrolor.saga.steam.SteamCity;
import com.torrolor.saga.underworld.Ground;

import host.Launcher;

import java.util.List;


import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LordsQuestTest {
    private static Launcher launcher;
    private static ServerPlayer player;
    private static ServerLevel steam;

    @BeforeAll
    static void start() throws Exception {
        launcher = Launcher.running();
        player = launcher.player;
        steam = launcher.server.getLevel(SteamCity.STEAM_CITY);
    }

    @AfterEach
    void leave() {
        launcher.command("/aosoboss lords reset");
        Ground.spawn(player);
    }

    /**
     * When the compound is missing, the one returned is put back, so writes made to it still reach
     * the player's persisted data.
     */
    private static net.minecraft.nbt.CompoundTag kept() {
        net.minecraft.nbt.CompoundTag kept = player.getPersistentData().getCompoundOrEmpty("PlayerPersisted");
        player.getPersistentData().put("PlayerPersisted", kept);
        return kept;
    }

    private boolean told(String key) {
        return player.receivedMessages().stream().map(Component::getString).anyMatch(key::equals);
    }

    @Test
    void eachVerbSetsTheStage() {
        // Far from the palace in the Nether, so no palace event starts.
        Ground.stand(player, launcher.server.getLevel(Level.NETHER), 4000.5, 64, 4000.5);
        // Reset must also clear this flag, as the check after the reset shows.
        kept().putBoolean(LordsQuest.PRICE_SEEN, true);
        assertEquals(List.of("the Lords of Hell: not begun"), launcher.command("/aosoboss lords reset"));
        assertEquals(LordsQuest.NOT_BEGUN, LordsQuest.stage(player));
        assertFalse(kept().contains(LordsQuest.PRICE_SEEN));
        launcher.command("/aosoboss lords hefastos");
        assertEquals(LordsQuest.TO_HEFASTOS, LordsQuest.stage(player));
        launcher.command("/aosoboss lords hades");
        assertEquals(LordsQuest.TO_HADES, LordsQuest.stage(player));
        launcher.command("/aosoboss lords done");
        // The done verb is reported as stage 3.
        assertEquals(List.of("stage 3, phase NONE"), launcher.command("/aosoboss lords what"));
        // no Hades on a throne here: nothing changes
        assertEquals(List.of("no Hades here"), launcher.command("/aosoboss lords ending"));
        assertEquals(LordsQuest.Phase.NONE, LordsQuest.phase());

        // away from the palace, Hades rises where the hero stands, with the allies beside him
        assertEquals(List.of("the Lords of Hell: Hades rises"), launcher.command("/aosoboss lords fallen"));
        assertEquals(LordsQuest.Phase.FALLEN, LordsQuest.phase());
        assertEquals(LordsQuest.TO_HADES, LordsQuest.stage(player));
        // Three entities tagged "lords" within 8 blocks: Hades and his allies.
        assertEquals(3, launcher.server.getLevel(Level.NETHER).getEntities((net.minecraft.world.entity.Entity) null,
                player.getBoundingBox().inflate(8), e -> e.getTags().contains("lords")).size());
    }

    @Test
    void aNewHeroAtThePalaceIsGreetedAndJoinedByTheAllies() {
        launcher.command("/aosoboss lords reset");
        // A spot near the palace at (0, -300) in the Nether.
        Ground.stand(player, launcher.server.getLevel(Level.NETHER), 0.5, 64, -300.5);
        // The prologue starts within 20 ticks, and 600 more ticks reach the palace phase with the
        // stage moved on to Hefastos.
        launcher.tick(20);
        assertEquals(LordsQuest.Phase.PROLOGUE, LordsQuest.phase());
        launcher.tick(600);
        assertEquals(LordsQuest.Phase.PALACE, LordsQuest.phase());
        assertEquals(LordsQuest.TO_HEFASTOS, LordsQuest.stage(player));
        assertEquals(3, player.level().getEntities((net.minecraft.world.entity.Entity) null,
                player.getBoundingBox().inflate(8), e -> e.getTags().contains("lords")).size());
    }

    @Test
    void theEndingRunsFromTheYieldToTheCrown() {
        // A stone floor at y 59 under the throne area; Hades stands at z -343.5, 13 blocks north
        // of the player.
        for (BlockPos p : BlockPos.betweenClosed(new BlockPos(-12, 59, -350), new BlockPos(12, 59, -320)))
            steam.setBlock(p, Blocks.STONE.defaultBlockState(), 3);
        Ground.stand(player, steam, 0.5, 60, -330.5);
        // The pack is emptied so the reward obol counts as exactly 1.
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) player.getInventory().setItem(i, ItemStack.EMPTY);
        Hades king = UnderworldLords.HADES.get().create(steam, EntitySpawnReason.EVENT);
        king.snapTo(0.5, 60, -343.5, 0f, 0f);
        steam.addFreshEntity(king);

        assertEquals(List.of("the Lords of Hell: the ending"), launcher.command("/aosoboss lords ending"));
        assertEquals(LordsQuest.Phase.ENDING, LordsQuest.phase());
        // the quest holds him in his yield past its own length
        launcher.tick(Hades.YIELD_TICKS + 40);
        // After his yield time plus 40 ticks he is still held beaten.
        assertTrue(king.beaten());
        // 1500 more ticks let the ending finish and hand out the reward.
        launcher.tick(1500);
        assertEquals(LordsQuest.DONE, LordsQuest.stage(player));
        assertEquals(LordsQuest.Phase.NONE, LordsQuest.phase());
        assertTrue(told("aoso.lords.reward"));
        assertTrue(kept().getBooleanOr(HadesDeals.CROWN, false));
        assertEquals(1, player.getInventory().countItem(UnderworldLords.HADES_OBOL.get()));
        king.discard();
    }

    @Test
    void aForcedYieldBringsASunkenHadesBackUpWithoutTheSerpent() {
        // A wider floor, 81 by 71 blocks, around the same spot.
        for (BlockPos p : BlockPos.betweenClosed(new BlockPos(-40, 59, -370), new BlockPos(40, 59, -300)))
            steam.setBlock(p, Blocks.STONE.defaultBlockState(), 3);
        Ground.stand(player, steam, 0.5, 60, -330.5);
        // Creative keeps the player out of his reach during the fight.
        player.setGameMode(GameType.CREATIVE);
        Hades king = UnderworldLords.HADES.get().create(steam, EntitySpawnReason.EVENT);
        king.snapTo(0.5, 60, -343.5, 0f, 0f);
        steam.addFreshEntity(king);
        king.questProvoke(player, "hades_wrath", 80, 0);
        launcher.tick(Hades.RISE_TICKS + 2);
        // After he rises the unbind move starts; once it runs its length he is invisible, sunk.
        assertTrue(king.debugMove("unbind", player));
        launcher.tick(Hades.UNBIND_TICKS + 2);
        assertTrue(king.isInvisible());

        // The forced yield makes him visible again at about y 60, and no serpent stands within 64
        // blocks of him.
        king.questYield();
        assertFalse(king.isInvisible());
        assertEquals(60, king.getY(), 1.0);
        assertTrue(steam.getEntitiesOfClass(HadesSerpent.class, king.getBoundingBox().inflate(64)).isEmpty());
        player.setGameMode(GameType.SURVIVAL);
        king.discard();
    }
}
