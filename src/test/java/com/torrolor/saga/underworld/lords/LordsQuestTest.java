package com.torrolor.saga.underworld.lords;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrolor.saga.steam.SteamCity;

import host.Launcher;

import java.util.List;

import java.util.Optional;
import java.util.OptionalLong;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;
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

    private static net.minecraft.nbt.CompoundTag kept() {
        net.minecraft.nbt.CompoundTag kept = player.getPersistentData().getCompoundOrEmpty("PlayerPersisted");
        player.getPersistentData().put("PlayerPersisted", kept);
        return kept;
    }

    private boolean told(String key) {
        return player.receivedMessages().stream().map(Component::getString).anyMatch(key::equals);
    }

    /** The host's Nether, which the launcher does not load: made once, empty, as its levels are. */
    static ServerLevel nether() {
        ServerLevel nether = launcher.server.getLevel(Level.NETHER);
        if (nether != null) return nether;
        nether = new ServerLevel(launcher.server, Level.NETHER, Holder.direct(new DimensionType(0, 256,
                OptionalLong.of(18000L), Optional.empty())), 32, null, 0L);
        launcher.server.addLevel(Level.NETHER, nether);
        NeoForge.EVENT_BUS.post(new LevelEvent.Load(nether));
        return nether;
    }

    @Test
    void eachVerbSetsTheStage() {
        Ground.stand(player, nether(), 4000.5, 64, 4000.5);
        kept().putBoolean(LordsQuest.PRICE_SEEN, true);
        assertEquals(List.of("the Lords of Hell: not begun"), launcher.command("/aosoboss lords reset"));
        assertEquals(LordsQuest.NOT_BEGUN, LordsQuest.stage(player));
        assertFalse(kept().contains(LordsQuest.PRICE_SEEN));
        launcher.command("/aosoboss lords hefastos");
        assertEquals(LordsQuest.TO_HEFASTOS, LordsQuest.stage(player));
        launcher.command("/aosoboss lords hades");
        assertEquals(LordsQuest.TO_HADES, LordsQuest.stage(player));
        launcher.command("/aosoboss lords done");
        assertEquals(List.of("stage 3, phase NONE"), launcher.command("/aosoboss lords what"));
        // no Hades on a throne here: nothing changes
        assertEquals(List.of("no Hades here"), launcher.command("/aosoboss lords ending"));
        assertEquals(LordsQuest.Phase.NONE, LordsQuest.phase());

        // away from the palace, Hades rises where the hero stands, with the allies beside him
        assertEquals(List.of("the Lords of Hell: Hades rises"), launcher.command("/aosoboss lords fallen"));
        assertEquals(LordsQuest.Phase.FALLEN, LordsQuest.phase());
        assertEquals(LordsQuest.TO_HADES, LordsQuest.stage(player));
        assertEquals(3, nether().getEntities((net.minecraft.world.entity.Entity) null,
                player.getBoundingBox().inflate(8), e -> e.getTags().contains("lords")).size());
    }

    @Test
    void theEndingRunsFromTheYieldToTheCrown() {
        for (BlockPos p : BlockPos.betweenClosed(new BlockPos(-12, 59, -350), new BlockPos(12, 59, -320)))
            steam.setBlock(p, Blocks.STONE.defaultBlockState(), 3);
        Ground.stand(player, steam, 0.5, 60, -330.5);
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) player.getInventory().setItem(i, ItemStack.EMPTY);
        Hades king = UnderworldLords.HADES.get().create(steam, EntitySpawnReason.EVENT);
        king.snapTo(0.5, 60, -343.5, 0f, 0f);
        steam.addFreshEntity(king);

        assertEquals(List.of("the Lords of Hell: the ending"), launcher.command("/aosoboss lords ending"));
        assertEquals(LordsQuest.Phase.ENDING, LordsQuest.phase());
        // the quest holds him in his yield past its own length
        launcher.tick(Hades.YIELD_TICKS + 40);
        assertTrue(king.beaten());
        launcher.tick(1500);
        assertEquals(LordsQuest.DONE, LordsQuest.stage(player));
        assertEquals(LordsQuest.Phase.NONE, LordsQuest.phase());
        assertTrue(told("aoso.lords.reward"));
        assertTrue(kept().getBooleanOr(HadesDeals.CROWN, false));
        assertEquals(1, player.getInventory().countItem(UnderworldLords.HADES_OBOL.get()));
        king.discard();
    }
}
