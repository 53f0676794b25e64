/*
 * Drives the quest client through a running launcher. Server commands complete quests, and the
 * test then inspects the client's toast manager and open screen. Screens and toasts are drawn into
 * a Drawn recorder so their text can be read. Every test starts and ends with the reset command
 * and no open screen, so state from one test does not carry into the next.
 */
package com.torrolor.saga.client.quest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrolor.saga.client.Drawn;
import com.torrolor.saga.quest.QuestServer;
import com.torrolor.saga.quest.Quests;
import com.torrolor.saga.registry.AosoItems;

import host.Launcher;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.Toast;
import net.minecraft.world.InteractionHand;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class QuestClientTest {

    private static Launcher launcher;

    @BeforeAll
    static void start() throws Exception {
        launcher = Launcher.running();
    }

    /**
     * Runs both before and after each test, so each test begins after the reset command and leaves
     * none of its screens open.
     */
    @BeforeEach
    @AfterEach
    void reset() {
        launcher.command("/aosoquest reset");
        Minecraft.getInstance().gui.setScreen(null);
    }

    private static List<Toast> toasts() {
        return Minecraft.getInstance().gui.toastManager().toasts();
    }

    /** What the toast draws at {@code ms} into its life, and whether it still wants to show. */
    private static Drawn shown(Toast toast, long ms) {
        Drawn g = new Drawn();
        // The test below relies on this call to update the toast's wanted visibility from the
        // given time: after drawing at 7000 ms it expects HIDE.
        toast.extractRenderState(g, Minecraft.getInstance().font, ms);
        return g;
    }

    @Test
    void questsCompletedMidSessionRaiseAToastEachAtMostFourASync() {
        Quests.Quest quest = Quests.chapter(1).get(0);
        int before = toasts().size();
        launcher.command("/aosoquest " + quest.id);
        // Keeps only the toasts appended by this command, and copies them before later reads of
        // the live list.
        List<Toast> fresh = List.copyOf(toasts().subList(before, toasts().size()));
        assertTrue(fresh.stream().anyMatch(t -> shown(t, 0).texts.contains(quest.title())));
        Toast toast = fresh.get(0);
        assertEquals(Toast.Visibility.SHOW, toast.getWantedVisibility());
        shown(toast, 7000);
        assertEquals(Toast.Visibility.HIDE, toast.getWantedVisibility());

        before = toasts().size();
        launcher.command("/aosoquest all");
        // Completing every quest at once adds exactly four new toasts, not one per quest, while
        // QuestClient still counts all of chapter 0 as done.
        assertEquals(4, toasts().size() - before);
        assertEquals(Quests.chapter(0).size(), QuestClient.done(0));
    }

    @Test
    void theKeyAndTheBookOpenTheLogWhoseClaimAllTakesTheViewedChaptersRewards() {
        launcher.command("/aosoquest all");
        Minecraft mc = Minecraft.getInstance();
        // The key goes down and up before the tick, and the assertion after one tick shows that
        // the client still acts on the press.
        QuestClient.OPEN.setDown(true);
        QuestClient.OPEN.setDown(false);
        launcher.tick(1);
        assertInstanceOf(QuestScreen.class, mc.gui.screen());
        mc.gui.setScreen(null);
        // Chapter 0 is chosen before the book opens, so claim-all acts on chapter 0 and chapter
        // 1's waiting count stays as read below.
        QuestClient.lastChapter = 0;
        AosoItems.QUEST_BOOK.get().use(mc.level, mc.player, InteractionHand.MAIN_HAND);
        QuestScreen log = assertInstanceOf(QuestScreen.class, mc.gui.screen());
        int waiting = QuestClient.waiting(1);
        assertEquals(Quests.chapter(0).size(), QuestClient.waiting(0));

        Drawn frame = new Drawn();
        log.extractRenderState(frame, 0, 0, 0F);
        assertTrue(frame.texts.contains("aoso.quest.claim_all"));
        // Clicks where the claim-all control is expected. Afterwards chapter 0 has nothing
        // waiting, chapter 1 is unchanged, and the server has recorded the claim.
        log.mouseClicked(20, 17, 0);
        assertEquals(0, QuestClient.waiting(0));
        assertEquals(waiting, QuestClient.waiting(1));
        assertTrue(QuestServer.state(launcher.player).claimed.contains(Quests.chapter(0).get(0).id));
    }
}
