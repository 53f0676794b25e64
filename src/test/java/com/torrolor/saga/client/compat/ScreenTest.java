/*
 * Checks that a screen written against the old handler shapes, with plain button numbers and raw
 * key codes, still gets host input through the compat Screen base, and that the clicks it hands on
 * reach its widgets. Legacy records what its old handlers receive and forwards clicks to the
 * superclass, shifted in x by moveBy. Its button records each input object it is pressed with, so
 * the test can compare both the recorded strings and the identity of those objects.
 */
package com.torrolor.saga.client.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import host.Launcher;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ScreenTest {

    @BeforeAll
    static void start() throws Exception {
        Launcher.running();
    }

    /** A screen in the old shape: it notes what its handlers get, then hands clicks on unchanged or moved. */
    static final class Legacy extends Screen {
        /**
         * Old-handler calls in arrival order, as "click <button>" or "key <key> <scancode>
         * <modifiers>".
         */
        final List<String> got = new ArrayList<>();
        /**
         * Each input the button's onPress received; one entry per click that reached it, so the
         * indices follow the clicks.
         */
        final List<InputWithModifiers> pressed = new ArrayList<>();
        /**
         * Added to x before the click goes up; at zero the host's event object is passed through
         * as is.
         */
        double moveBy;

        Legacy() {
            super(Component.literal("legacy"));
            // The button spans 0 to 20 on both axes, so clicks at (5, 5), and at x 8 after a shift
            // of 3, all land on it.
            addRenderableWidget(new AbstractButton(0, 0, 20, 20, Component.empty()) {
                @Override
                public void onPress(InputWithModifiers input) {
                    pressed.add(input);
                }

                @Override
                protected void extractContents(GuiGraphicsExtractor g, int mx, int my, float pt) {}

                @Override
                protected void updateWidgetNarration(NarrationElementOutput out) {}
            });
        }

        @Override
        public boolean mouseClicked(double x, double y, int button) {
            got.add("click " + button);
            return super.mouseClicked(x + moveBy, y, button);
        }

        @Override
        public boolean keyPressed(int key, int scancode, int modifiers) {
            got.add("key " + key + " " + scancode + " " + modifiers);
            // Returns without calling super, so key presses never reach the button and never add
            // to pressed.
            return true;
        }
    }

    @Test
    void hostInputReachesOldHandlersWithOldButtonNumbersAndBackWithItsModifiers() {
        Legacy screen = new Legacy();
        MouseButtonEvent right = new MouseButtonEvent(5, 5, new MouseButtonInfo(3, 2));
        screen.mouseClicked(new MouseButtonEvent(5, 5, new MouseButtonInfo(1, 0)), false);
        screen.mouseClicked(right, false);
        screen.mouseClicked(new MouseButtonEvent(5, 5, new MouseButtonInfo(2, 0)), false);
        screen.keyPressed(new KeyEvent(262, 79, 4));
        // Host buttons 1, 3 and 2 reach the old handler as 0, 1 and 2, while the key event's three
        // fields pass through unchanged.
        assertEquals(List.of("click 0", "click 1", "click 2", "key 262 79 4"), screen.got);
        // passed on unchanged, the widget gets the host's own event, modifiers and all
        assertSame(right, screen.pressed.get(1));

        // moved by the old handler, it gets a new one at the new place
        screen.moveBy = 3;
        // This is the fourth click to reach the button, so it sits at index 3 of pressed.
        screen.mouseClicked(right, false);
        MouseButtonEvent moved = (MouseButtonEvent) screen.pressed.get(3);
        // Traced: the host x of 5 plus a moveBy of 3 gives 8.
        assertEquals(8, moved.x());
        assertEquals(3, moved.button());
        // The rebuilt event keeps host button 3 but carries modifiers 0, not the 2 of the event it
        // replaced.
        assertEquals(0, moved.modifiers());
    }
}
