// Stand-in of the host's API for this project: not the real host.
package net.minecraft;

import org.jspecify.annotations.Nullable;

/** Text colours (with their RGB) and text styles. */
public enum ChatFormatting {
    DARK_GREEN(0x00AA00),
    DARK_AQUA(0x00AAAA),
    DARK_RED(0xAA0000),
    DARK_PURPLE(0xAA00AA),
    GOLD(0xFFAA00),
    GRAY(0xAAAAAA),
    DARK_GRAY(0x555555),
    BLUE(0x5555FF),
    GREEN(0x55FF55),
    AQUA(0x55FFFF),
    RED(0xFF5555),
    LIGHT_PURPLE(0xFF55FF),
    YELLOW(0xFFFF55),
    WHITE(0xFFFFFF),
    BOLD(null),
    ITALIC(null);

    private final @Nullable Integer color;

    ChatFormatting(@Nullable Integer color) {
        this.color = color;
    }

    public boolean isColor() {
        return color != null;
    }

    /** The RGB colour, or null for a style. */
    public @Nullable Integer getColor() {
        return color;
    }
}
