// Stand-in of the host's API for this project: not the real host.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.font.glyphs.EffectGlyph;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/** Measures text plainly: every character advances the same width, whatever its font. */
public class Font {
    private static final int ADVANCE = 6;

    private final Provider provider;

    public Font(Provider provider) {
        this.provider = provider;
    }

    public int width(String text) {
        return text.codePointCount(0, text.length()) * ADVANCE;
    }

    public int width(FormattedText text) {
        return width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        return width(text.text());
    }

    /** The longest start of the text no wider than the width (styles dropped). */
    public FormattedText substrByWidth(FormattedText text, int maxWidth) {
        String s = text.getString();
        int fits = Math.min(s.codePointCount(0, s.length()), Math.max(0, maxWidth) / ADVANCE);
        String cut = s.substring(0, s.offsetByCodePoints(0, fits));
        return () -> cut;
    }

    /** Breaks the text at spaces and newlines into lines no wider than the width where words allow. */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        Style style = text instanceof Component component ? component.getStyle() : Style.EMPTY;
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ", -1)) {
                if (!line.isEmpty() && width(line + " " + word) > maxWidth) {
                    lines.add(FormattedCharSequence.forward(line.toString(), style));
                    line.setLength(0);
                } else if (!line.isEmpty()) {
                    line.append(' ');
                }
                line.append(word);
            }
            lines.add(FormattedCharSequence.forward(line.toString(), style));
        }
        return lines;
    }

    /** Where a font's glyphs come from. */
    public interface Provider {
        GlyphSource glyphs(FontDescription description);

        EffectGlyph effect();
    }
}
