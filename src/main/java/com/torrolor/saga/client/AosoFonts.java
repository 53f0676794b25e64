package com.torrolor.saga.client;

import com.torrolor.saga.Aoso;

import java.lang.reflect.Field;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GlyphSource;
import net.minecraft.client.gui.font.glyphs.EffectGlyph;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.MutableComponent;

/**
 * AOSO's fonts: the running text, the titles and the chapter card, as
 * font descriptions and as fonts that draw the default font in AOSO's
 * letters.
 */
public final class AosoFonts {

    private AosoFonts() {
    }

    /** The running text of the saga. */
    public static final FontDescription TEXT =
            new FontDescription.Resource(Aoso.id("text"));

    /** The titles, the nameplates. */
    public static final FontDescription TITLE =
            new FontDescription.Resource(Aoso.id("title"));

    /** The chapter's card. */
    public static final FontDescription CARD =
            new FontDescription.Resource(Aoso.id("title_card"));

    /**
     * Each font is built on first use and kept; a fallback to the game's font is kept too, so it
     * is never retried.
     */
    @Nullable
    private static Font text;

    @Nullable
    private static Font title;

    @Nullable
    private static Font card;

    /**
     * The first field of Font whose type is exactly Font.Provider, found once and reused.
     */
    @Nullable
    private static Field providerField;

    /** The game's font, drawing the default font in the running text's letters. */
    public static Font text() {
        if (text == null) {
            text = over(TEXT);
        }
        return text;
    }

    /** The game's font, drawing the default font in the title letters. */
    public static Font title() {
        if (title == null) {
            title = over(TITLE);
        }
        return title;
  }

    /** The game's font, drawing the default font in the card letters. */
    public static Font card() {
        if (card == null) {
            card = over(CARD);
        }
        return card;
  }

    /** A title, rendered in AOSO's letters. */
    public static MutableComponent titled(Component title) {
        // Works on a copy, so the given component keeps its own style.
        return title.copy().withStyle(style -> style.withFont(TITLE));
    }

    /** The running text, rendered in AOSO's letters. */
    public static MutableComponent worded(Component text) {
        return text.copy().withStyle(style -> style.withFont(TEXT));
    }

    /**
     * A font that shares the game font's provider but looks up the
     * given font wherever the default font is asked for.
     */
    private static Font over(FontDescription replacement) {
        Font game = Minecraft.getInstance().font;
        Font.Provider base = provider(game);
        if (base == null) {
            // the provider could not be reached: fall back to the game's font
            return game;
        }
        // Only the default font is redirected; text already styled with another font keeps it, and
        // effects come from the game's provider unchanged.
        return new Font(new Font.Provider() {
            @Override
            public GlyphSource glyphs(FontDescription description) {
                return base.glyphs(
                        FontDescription.DEFAULT.equals(description)
                                ? replacement
                                : description);
            }

            @Override
            public EffectGlyph effect() {
                return base.effect();
            }
        });
    }

    /** Reads the font's provider field by reflection; null if it cannot. */
    @Nullable
    private static Font.Provider provider(Font game) {
        try {
            if (providerField == null) {
                // If no field matches, providerField stays null and the scan repeats on the next
                // call.
                for (Field field : Font.class.getDeclaredFields()) {
                    if (field.getType() == Font.Provider.class) {
                        field.setAccessible(true);
                        providerField = field;
                        break;
                    }
                }
            }
            return providerField == null ? null
                    : (Font.Provider) providerField.get(game);
        } catch (Throwable thrown) {
            Aoso.LOG.warn(
                    "AOSO: its letters could not be set over the game's;"
                            + " the game's own are used",
                    thrown);
            return null;
        }
    }

}
