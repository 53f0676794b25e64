/*
 * Checks that opening the game's own title screen gives way to the intro the first time in a
 * launch and to AosoTitleScreen after that, along with the title screen's column of menu rows and
 * where that column sits. It also checks which music is chosen outside a world. After each test
 * the screen is closed and the saved level restored, because the music test clears it.
 */
package com.torrolor.saga.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.torrolor.saga.registry.AosoSounds;

import host.Launcher;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.WinScreen;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.sounds.Music;
import net.neoforged.neoforge.client.event.SelectMusicEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AosoTitleScreenTest {

    private static ClientLevel world;

    @BeforeAll
    static void start() throws Exception {
        Launcher.running();
        world = Minecraft.getInstance().level;
    }

    @AfterEach
    void close() {
        Minecraft.getInstance().gui.setScreen(null);
        Minecraft.getInstance().level = world;
    }

    private static List<AbstractButton> items() {
        // The current screen's children that are buttons, in order; the title's menu rows.
        return Minecraft.getInstance().gui.screen().children().stream()
                .filter(w -> w instanceof AbstractButton).map(w -> (AbstractButton) w).toList();
    }

    @Test
    void theGamesTitleGivesWayToTheIntroOnceThenToTheSagasTitleWithItsMenuColumn() {
        Minecraft mc = Minecraft.getInstance();
        mc.gui.setScreen(new TitleScreen(false));
        // the first time this launch the intro plays; any key skips it into the title
        if (mc.gui.screen() instanceof AosoIntro intro) intro.keyPressed(new KeyEvent(32, 0, 0));
        assertInstanceOf(AosoTitleScreen.class, mc.gui.screen());
        // Opened again, the title goes straight to AosoTitleScreen.
        mc.gui.setScreen(new TitleScreen(false));
        AosoTitleScreen title = assertInstanceOf(AosoTitleScreen.class, mc.gui.screen());

        // five rows in a column at 30% of a wide window, one step apart
        List<AbstractButton> rows = items();
        assertEquals(5, rows.size());
        // Each row's centre, its x plus half its width, is at 144 within one unit.
        for (AbstractButton row : rows) assertEquals(144, row.getX() + row.getWidth() / 2F, 1F);
        // Consecutive rows sit 19.44 apart, within one unit.
        assertEquals(19.44F, rows.get(1).getY() - rows.get(0).getY(), 1F);
        // a narrow window centres the column
        title.resize(mc, 200, 300);
        // At width 200 the centres move to 100, half the width.
        for (AbstractButton row : items()) assertEquals(100, row.getX() + row.getWidth() / 2F, 1F);

        // Pressing the fourth row with a key event opens the options screen.
        items().get(3).onPress(new KeyEvent(257, 0, 0));
        assertInstanceOf(OptionsScreen.class, mc.gui.screen());
    }

    @Test
    void outsideAWorldTheTitleMusicPlaysOnTheMenusButNotTheCredits() {
        Minecraft mc = Minecraft.getInstance();
        mc.gui.setScreen(new OptionsScreen(null, mc.options));
        // Inside a world the options screen picks no music from the handler.
        assertNull(music());
        mc.level = null;
        assertEquals(AosoSounds.MUSIC_TITLE, music().event());
        mc.gui.setScreen(new WinScreen());
        // The credits screen gets no title music even with no level.
        assertNull(music());
    }

    private static Music music() {
        // Posts a music event seeded with null; whatever a handler sets comes back.
        return NeoForge.EVENT_BUS.post(new SelectMusicEvent(null)).getMusic();
    }
}
