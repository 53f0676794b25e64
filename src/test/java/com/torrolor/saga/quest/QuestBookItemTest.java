/*
 * Tests that using the quest book on the server level opens no screen, while using it on the
 * client level opens the quest screen.
 */
package com.torrolor.saga.quest;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrolor.saga.client.quest.QuestScreen;
import com.torrolor.saga.registry.AosoItems;

import host.Launcher;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;

import org.junit.jupiter.api.Test;

class QuestBookItemTest {

    @Test
    void usingTheBookOpensTheQuestLogOnTheClientOnly() throws Exception {
        Launcher launcher = Launcher.running();
        Minecraft mc = Minecraft.getInstance();
        // Clearing any open screen first means the null check after the server-side use really
        // shows that nothing opened.
        mc.gui.setScreen(null);
        AosoItems.QUEST_BOOK.get().use(launcher.server.overworld(), launcher.player, InteractionHand.MAIN_HAND);
        assertNull(mc.gui.screen());
        AosoItems.QUEST_BOOK.get().use(mc.level, mc.player, InteractionHand.MAIN_HAND);
        assertTrue(mc.gui.screen() instanceof QuestScreen);
        // The screen is closed again so later client checks start without it.
        mc.gui.setScreen(null);
    }
}
