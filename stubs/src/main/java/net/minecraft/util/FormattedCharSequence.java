// Stand-in of the host's API for this project: not the real host.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

/** Text laid out for display, in one style. */
public record FormattedCharSequence(String text, Style style) {
    public static final FormattedCharSequence EMPTY = new FormattedCharSequence("", Style.EMPTY);

    public static FormattedCharSequence forward(String text, Style style) {
        return new FormattedCharSequence(text, style);
    }
}
