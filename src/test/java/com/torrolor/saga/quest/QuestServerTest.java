/*
 * Tests the server side of quests on one running launcher and its player. The /aosoquest command
 * marks, resets and syncs quest state. A periodic sweep marks quests done from held items, and
 * claims pay rewards once, either for one quest or for a whole chapter. Kills and talks are
 * tallied toward goals, and the state and the quest book survive logout and login. Each test
 * starts and ends with the reward items removed and the quests reset, so one test's rewards never
 * reach another.
 */
package com.torrolor.saga.quest;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.authlib.GameProfile;
import com.torrolor.saga.underworld.life.Legionnaire;

import host.Launcher;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class QuestServerTest {

    /**
     * The launcher is shared by all the tests and is set once before any of them runs.
     */
    static Launcher launcher;

    @BeforeAll
    static void start() throws Exception {
        launcher = Launcher.running();
    }

    /**
     * Running before and after every test keeps items and quest state from leaking between tests,
     * in whatever order they run.
     */
    @BeforeEach
    @AfterEach
    void clear() {
        var inv = launcher.player.getInventory();
        // Every inventory slot holding one of the four items the tests give or pay is emptied.
        for (int i = 0; i < inv.getContainerSize(); i++)
            for (String mine : List.of("aoso:guiding_ember", "minecraft:blaze_rod", "aoso:brass_cog", "minecraft:cooked_beef"))
                if (inv.getItem(i).is(item(mine))) inv.setItem(i, ItemStack.EMPTY);
        // The reset puts the player's quests back to the start state, which includes the init
        // flag.
        launcher.command("/aosoquest reset");
    }

    private static Item item(String id) {
        // The item is looked up by its namespaced id in the item registry.
        return BuiltInRegistries.ITEM.getValue(Identifier.parse(id));
    }

    @Test
    void theCommandMarksResetsAndSyncsTheQuests() {
        // The current sync handler is saved so the wrapper can forward to it and the finally block
        // can restore it.
        Consumer<QuestNet.Sync> client = QuestNet.onSync;
        List<Quests.State> synced = new ArrayList<>();
        // Each synced state is recorded, then the packet is passed on so the client still receives
        // it.
        QuestNet.onSync = s -> { synced.add(Quests.State.load(s.state())); client.accept(s); };
        try {
            assertEquals(List.of("AOSO quests: c1_ember"), launcher.command("/aosoquest c1_ember"));
            // s is the live state the server keeps, so it shows the effect of later commands
            // without being read again.
            Quests.State s = QuestServer.state(launcher.player);
            assertTrue(s.done.contains("c1_ember"));
            assertTrue(synced.getLast().done.contains("c1_ember"), "the client was sent the state");
            // saved in the kept data the next login reads
            assertTrue(Quests.State.load(launcher.player.getPersistentData().getCompoundOrEmpty("PlayerPersisted")
                    .getCompoundOrEmpty("aoso_quests")).done.contains("c1_ember"));

            launcher.command("/aosoquest all");
            // Marking all quests makes the done set as large as the quest list.
            assertEquals(Quests.all().size(), s.done.size());
            launcher.command("/aosoquest reset");
            assertFalse(s.done.contains("c1_ember"));
            // After a reset the init flag is set again, so the next sweep behaves like a first
            // one.
            assertTrue(s.flags.contains("init"), "the sweep after a reset runs as a first one");
            int done = s.done.size();
            // An unknown quest id replies "nothing" and changes no quest.
            assertEquals(List.of("AOSO quests: nothing"), launcher.command("/aosoquest nothing"));
            assertEquals(done, s.done.size());
        } finally {
            QuestNet.onSync = client;
        }
    }

    @Test
    void theSweepFindsAHeldItemAndAClaimPaysOnce() {
        ServerPlayer p = launcher.player;
        // A claim sent before the quest is done pays nothing.
        ClientPacketDistributor.sendToServer(new QuestNet.Claim("c1_ember"));
        assertEquals(0, p.getInventory().countItem(item("minecraft:blaze_rod")), "not done yet: nothing to claim");

        p.getInventory().add(new ItemStack(item("aoso:guiding_ember")));
        // Twenty ticks give the sweep time to find the ember in the inventory and mark c1_ember
        // done.
        launcher.tick(20);
        assertTrue(QuestServer.state(p).done.contains("c1_ember"));

        int xp = p.totalExperience;
        // The same claim is sent twice, yet it pays once: four blaze rods and 100 experience, not
        // double.
        ClientPacketDistributor.sendToServer(new QuestNet.Claim("c1_ember"));
        ClientPacketDistributor.sendToServer(new QuestNet.Claim("c1_ember"));
        assertEquals(4, p.getInventory().countItem(item("minecraft:blaze_rod")));
        assertEquals(xp + 100, p.totalExperience);

        // a chapter claim pays the done quests not yet claimed; bad chapters are ignored
        launcher.command("/aosoquest c1_steam");
        // "*x" names no chapter number and "*3" names no chapter, so neither pays anything.
        ClientPacketDistributor.sendToServer(new QuestNet.Claim("*x"));
        ClientPacketDistributor.sendToServer(new QuestNet.Claim("*3"));
        assertEquals(0, p.getInventory().countItem(item("aoso:brass_cog")));
        // "*0" is the chapter holding both c1 quests. It pays c1_steam's eight cogs and no more
        // rods, because c1_ember was already claimed.
        ClientPacketDistributor.sendToServer(new QuestNet.Claim("*0"));
        assertEquals(8, p.getInventory().countItem(item("aoso:brass_cog")));
        assertEquals(4, p.getInventory().countItem(item("minecraft:blaze_rod")));
        assertTrue(QuestServer.state(p).claimed.containsAll(List.of("c1_ember", "c1_steam")));
    }

    @Test
    void killsAndTalksCountTowardTheirGoals() {
        ServerPlayer p = launcher.player;
        var legionnaire = BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.parse("aoso:legionnaire"));
        // each falls apart at the first lethal blow, and the second shatters it once it has collapsed
        for (int i = 0; i < 5; i++) {
            // Each legionnaire is created at the player and hit twice for 100 as a player attack:
            // the first blow collapses it and the second shatters it.
            LivingEntity mob = (LivingEntity) legionnaire.create(p.level(), EntitySpawnReason.COMMAND);
            mob.snapTo(p.position());
            p.level().addFreshEntity(mob);
            for (int blow = 0; blow < 2; blow++) mob.hurtServer(p.level(), p.damageSources().playerAttack(p), 100f);
        }
        // The counts are read only after COLLAPSE_TICKS + 1 ticks, when the collapse time has run
        // out.
        launcher.tick(Legionnaire.COLLAPSE_TICKS + 1);
        // Hades is created but never added to the level, and the interact event alone counts as
        // talking to it.
        LivingEntity hades = (LivingEntity) BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.parse("aoso:hades"))
                .create(p.level(), EntitySpawnReason.COMMAND);
        NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(p, InteractionHand.MAIN_HAND, hades));
        // Five legionnaires, each hit twice, give a tally of five, one per kill.
        assertEquals(5, QuestServer.state(p).count("kill:aoso:legionnaire"));
        // A sweep after 20 ticks marks both the kill goal and the meeting done.
        launcher.tick(20);
        assertTrue(QuestServer.state(p).done.containsAll(List.of("c1_legion", "c1_hades_meet")));
    }

    @Test
    void theStateAndTheBookSurviveLoggingOutAndIn() {
        // A new player whose UUID is derived from its name is placed far from the launcher's
        // player.
        ServerPlayer p = new ServerPlayer(launcher.server.overworld(), new GameProfile(
                UUID.nameUUIDFromBytes("Quester".getBytes(StandardCharsets.UTF_8)), "Quester"));
        p.snapTo(4000.5, 64, 4000.5, 0f, 0f);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(p));
        // The first login gives one quest book.
        assertEquals(1, p.getInventory().countItem(item("aoso:quest_book")));
        QuestServer.command(p, "c2_orb");
        QuestServer.reach(p, "kill:aoso:legionnaire", 3);
        // Reaching 3 and then 2 keeps the tally at 3, because a lower value never lowers it.
        QuestServer.reach(p, "kill:aoso:legionnaire", 2);

        // A logout followed by a new login must keep the done quest and the tally.
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(p));
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(p));
        Quests.State s = QuestServer.state(p);
        assertTrue(s.done.contains("c2_orb"));
        assertEquals(3, s.count("kill:aoso:legionnaire"), "a tally only rises");
        // A second login gives no second book.
        assertEquals(1, p.getInventory().countItem(item("aoso:quest_book")), "the book is given once");
        // The test ends with the player logged out.
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(p));
    }
}
