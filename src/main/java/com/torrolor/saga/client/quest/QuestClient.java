package com.torrolor.saga.client.quest;

import com.torrolor.saga.client.compat.Keys;
import com.torrolor.saga.quest.QuestBookItem;
import com.torrolor.saga.quest.QuestNet;
import com.torrolor.saga.quest.Quests;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;

/** Client half of the quests: the open key, the synced completion
 *  state, the toasts when a quest lands mid-session, and the quest-book
 *  hook. */
public final class QuestClient {

    private QuestClient() {}

    /**
     * Presses are drained once per client tick by the listener in register.
     */
    public static final KeyMapping OPEN = new KeyMapping(
            "key.aoso.quests", InputConstants.Type.KEYBOARD,
            InputConstants.KEY_O, Keys.CATEGORY);

    /** The last completion sync. Replaced wholesale on sync. */
    static Quests.State state = new Quests.State();
    /**
     * False from join or logout until the first sync; while false, accept stores the state without
     * raising toasts.
     */
    private static boolean synced;

    /** The chapter tab to reopen on. */
    static int lastChapter;

    public static void register(IEventBus modBus) {
        modBus.addListener((RegisterKeyMappingsEvent e) -> Keys.register(e, OPEN));
        // give the quest book item its screen
        QuestBookItem.open = QuestClient::open;
        // server pushes fresh state — diff against the previous sync so the
        // first one (join) stays silent and later ones toast the new quests
        QuestNet.onSync = sync -> accept(Quests.State.load(sync.state()));

        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> {
            Minecraft mc = Minecraft.getInstance();
            // Drains every queued press even when no screen opens, so presses made while a menu is
            // up or before a player exists never open the log later.
            while (OPEN.consumeClick()) {
                if (mc.player != null && mc.gui.screen() == null) open();
            }
        });
        // a fresh world must not inherit the last one's completions
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> {
            state = new Quests.State();
            synced = false;
        });
    }

    /** Open the quest log where you left off — the keybind and the quest
     *  book come through here. */
    public static void open() {
        Minecraft.getInstance().gui.setScreen(new QuestScreen(lastChapter));
    }

    /**
     * Replaces the state; only after an earlier sync, toasts ids missing from the previous state.
     * Ids that Quests.get cannot resolve are skipped.
     */
    private static void accept(Quests.State incoming) {
        Minecraft mc = Minecraft.getInstance();
        if (synced) {
            // quests that just landed -> a toast each
            List<Quests.Quest> fresh = new ArrayList<>();
            for (String id : incoming.done) {
                if (!state.done.contains(id) && Quests.get(id) != null) {
                    fresh.add(Quests.get(id));
                }
            }
            // shown counts up before the check, so six new quests give four toasts and the rest
            // are dropped.
            int shown = 0;
            for (Quests.Quest q : fresh) {
                if (shown++ >= 4) break;   // at most four toasts per sync
                mc.gui.toastManager().addToast(new QuestToast(q));
            }
        }
        state = incoming;
        synced = true;
    }

    /** Claimable-but-unclaimed quests in one chapter (-1 = every chapter). */
    static int waiting(int chapter) {
        int n = 0;
        // Any negative chapter, not only -1, counts over every quest.
        for (Quests.Quest q : chapter < 0 ? Quests.all() : Quests.chapter(chapter)) {
            if (state.done.contains(q.id) && !state.claimed.contains(q.id)) n++;
        }
        return n;
    }

    /** Completed quests in one chapter. */
    static int done(int chapter) {
        // Unlike waiting, there is no all-chapters case; the chapter goes straight to
        // Quests.chapter.
        int n = 0;
        for (Quests.Quest q : Quests.chapter(chapter)) {
            if (state.done.contains(q.id)) n++;
        }
        return n;
    }
}
