/*
 * Checks the menus' rise: a screen opened with no level is shifted down by a pose translation in
 * Render.Pre, and Render.Post restores the pose; inside a world there is no shift. After each test
 * the screen is closed and the saved level put back, because one test clears it.
 */
package com.torrolor.saga.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Launcher;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix3x2f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AosoMenusTest {

    private static ClientLevel world;

    @BeforeAll
    static void start() throws Exception {
        Launcher.running();
        // Saved so that the test clearing the level can have it restored.
        world = Minecraft.getInstance().level;
    }

    @AfterEach
    void back() {
        Minecraft.getInstance().gui.setScreen(null);
        Minecraft.getInstance().level = world;
    }

    /** How far down the screen is drawn this frame, and whether the frame leaves the pose as it found it. */
    private static float[] frame() {
        Minecraft mc = Minecraft.getInstance();
        // A new 480 by 270 extractor whose pose starts as the identity matrix.
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(480, 270);
        NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Pre(mc.gui.screen(), g));
        // m21 is the y translation of the 3x2 pose, the distance the screen is drawn down the
        // screen.
        float shift = g.pose().m21();
        NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Post(mc.gui.screen(), g));
        // 1 when Post has left the pose equal to a new identity matrix.
        return new float[] {shift, g.pose().equals(new Matrix3x2f()) ? 1 : 0};
    }

    @Test
    void aMenuOpenedOutsideAWorldRisesIntoPlaceButNotInsideOne() {
        Minecraft mc = Minecraft.getInstance();
        mc.gui.setScreen(new OptionsScreen(null, mc.options));
        assertEquals(0F, frame()[0]);

        mc.level = null;
        mc.gui.setScreen(new OptionsScreen(null, mc.options));
        float[] rising = frame();
        // Just after opening the shift is mid-rise: above 0 and no more than 9.
        assertTrue(rising[0] > 0F && rising[0] <= 9F, "shift " + rising[0]);
        assertEquals(1F, rising[1]);
    }
}
