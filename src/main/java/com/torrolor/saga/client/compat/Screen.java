/*
 * Adapts the platform's screen class to a legacy-style API that uses plain coordinates, button
 * numbers, key codes and a wrapping graphics object. Each final override of a new-style input
 * method stores its event in a field. It then calls the overridable legacy method with the decoded
 * values and restores the previous field in a finally block. Unless a subclass overrides them, the
 * legacy methods hand the stored event to the superclass when the arguments still match it, and
 * build a fresh event otherwise. Rendering and resizing take the same route: final overrides call
 * legacy-named methods, whose defaults call back into the superclass.
 */
package com.torrolor.saga.client.compat;

import com.torrolor.saga.client.AosoFonts;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.network.chat.Component;

/** A screen written against the old event API, and the funnel every one of them runs through. */
public abstract class Screen extends net.minecraft.client.gui.screens.Screen {

    protected Screen(Component title) {
        super(Minecraft.getInstance(), AosoFonts.text(), title);
    }

    /**
     * Final, so every background pass goes through renderBackground, where subclasses hook in. The
     * raw extractor is wrapped in a new GuiGraphics on each call.
     */
    @Override
    public final void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
                                        float a) {
        renderBackground(new GuiGraphics(graphics), mouseX, mouseY, a);
    }

    @Override
    public final void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
                                         float a) {
        render(new GuiGraphics(graphics), mouseX, mouseY, a);
    }

    /**
     * The default falls back to the superclass with the unwrapped extractor. A subclass that
     * overrides this without calling super draws no standard background.
     */
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float a) {
        super.extractBackground(graphics.raw(), mouseX, mouseY, a);
    }

    public void render(GuiGraphics graphics, int mouseX, int mouseY, float a) {
        super.extractRenderState(graphics.raw(), mouseX, mouseY, a);
    }

    public void renderTransparentBackground(GuiGraphics graphics) {
        super.extractTransparentBackground(graphics.raw());
    }

    /** Converts an SDL mouse button number to the legacy one: right and middle swapped. */
    public static int legacyButton(int button) {
        return switch (button) {
            case 1 -> 0;
            case 2 -> 2;
            case 3 -> 1;
            default -> button;
        };
    }

    /**
     * Inverse of legacyButton, so sdlButton(legacyButton(b)) == b for every b. For example, legacy
     * 1 maps to 3, and 3 maps back to 1.
     */
    private static int sdlButton(int legacy) {
        return switch (legacy) {
            case 0 -> 1;
            case 1 -> 3;
            case 2 -> 2;
            default -> legacy;
        };
    }

    /**
     * Returns the event being dispatched only when x, y and button all equal it exactly, so its
     * modifiers are kept. Any change, such as a shifted coordinate, gives a new event with
     * modifiers 0.
     */
    private MouseButtonEvent event(double x, double y, int legacy) {
        if (this.mouse != null && this.mouse.x() == x && this.mouse.y() == y
                && legacyButton(this.mouse.button()) == legacy) {
            return this.mouse;
        }
        return new MouseButtonEvent(x, y, new MouseButtonInfo(sdlButton(legacy), 0));
    }

    private MouseButtonEvent mouse;

    private boolean doubleClick;

    private KeyEvent key;
    private CharacterEvent character;

    @Override
    public final boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Saving and restoring the previous values means a nested dispatch, such as one screen
        // forwarding to another, leaves no stale event behind when it returns.
        MouseButtonEvent saved = this.mouse;
        boolean savedDoubleClick = this.doubleClick;
        this.mouse = event;
        this.doubleClick = doubleClick;
        try {
            return mouseClicked(event.x(), event.y(), legacyButton(event.button()));
        } finally {
            this.mouse = saved;
            this.doubleClick = savedDoubleClick;
        }
    }

    public boolean mouseClicked(double x, double y, int legacy) {
        MouseButtonEvent event = event(x, y, legacy);
        // The double-click flag is passed on only when the stored event itself is reused. A call
        // with other coordinates or another button reports a single click.
        return super.mouseClicked(event, event == this.mouse && this.doubleClick);
    }

    @Override
    public final boolean mouseReleased(MouseButtonEvent event) {
        MouseButtonEvent saved = this.mouse;
        this.mouse = event;
        try {
            return mouseReleased(event.x(), event.y(), legacyButton(event.button()));
        } finally {
            this.mouse = saved;
        }
    }

    public boolean mouseReleased(double x, double y, int legacy) {
        return super.mouseReleased(event(x, y, legacy));
    }

    @Override
    public final boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        MouseButtonEvent saved = this.mouse;
        this.mouse = event;
        try {
            return mouseDragged(event.x(), event.y(), legacyButton(event.button()), dragX, dragY);
        } finally {
            this.mouse = saved;
        }
    }

    public boolean mouseDragged(double x, double y, int legacy, double dragX, double dragY) {
        return super.mouseDragged(event(x, y, legacy), dragX, dragY);
    }

    @Override
    public final boolean keyPressed(KeyEvent event) {
        KeyEvent saved = this.key;
        this.key = event;
        try {
            return keyPressed(event.key(), event.keycode(), event.modifiers());
        } finally {
            this.key = saved;
        }
    }

    public boolean keyPressed(int key, int scancode, int modifiers) {
        // Reuses the stored event when the key code matches, keeping its scancode and modifiers.
        // Otherwise a new event is built from the passed values.
        KeyEvent event = this.key != null && this.key.key() == key ? this.key
                : new KeyEvent(key, scancode, modifiers);
        return super.keyPressed(event);
    }

    @Override
    public final boolean charTyped(CharacterEvent event) {
        CharacterEvent saved = this.character;
        this.character = event;
        try {
            return charTyped((char) event.codepoint(), 0);
        } finally {
            this.character = saved;
        }
    }

    public boolean charTyped(char typed, int modifiers) {
        // While a character event is being dispatched it is forwarded unchanged, so the typed
        // argument is used only when no event is in flight.
        return super.charTyped(this.character != null
                ? this.character
                : new CharacterEvent(typed));
    }

    /**
     * Overridable hook. The default ignores the Minecraft argument.
     */
    public void resize(Minecraft mc, int width, int height) {
        super.resize(width, height);
    }

    @Override
    public final void resize(int width, int height) {
        resize(Minecraft.getInstance(), width, height);
    }

}
