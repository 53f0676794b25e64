// Stand-in of the host's API for this project: not the real host.
package net.minecraft.locale;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/** The current language: left to right, no translations loaded. */
public final class Language {
    private static final Language INSTANCE = new Language();

    private Language() {
    }

    public static Language getInstance() {
        return INSTANCE;
    }

    public boolean isDefaultRightToLeft() {
        return false;
    }

    public FormattedCharSequence getVisualOrder(FormattedText text) {
        return FormattedCharSequence.forward(text.getString(), Style.EMPTY);
    }
}
