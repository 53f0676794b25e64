// Stand-in of the host's API for this project: not the real host.
package net.minecraft.network.chat;

import java.util.EnumSet;
import java.util.Set;
import net.minecraft.ChatFormatting;

/** How text looks, kept as data: a colour, the non-colour formats (bold, italic...) and a font. */
public final class Style {
    public static final Style EMPTY = new Style(null, EnumSet.noneOf(ChatFormatting.class), null);

    private final TextColor color;
    private final Set<ChatFormatting> formats;
    private final FontDescription font;
    private final ClickEvent clickEvent;
    private final HoverEvent hoverEvent;

    private Style(TextColor color, Set<ChatFormatting> formats, FontDescription font) {
        this(color, formats, font, null, null);
    }

    private Style(TextColor color, Set<ChatFormatting> formats, FontDescription font, ClickEvent clickEvent,
            HoverEvent hoverEvent) {
        this.color = color;
        this.formats = formats;
        this.font = font;
        this.clickEvent = clickEvent;
        this.hoverEvent = hoverEvent;
    }

    /** Null when the text takes its colour from around it. */
    public TextColor getColor() {
        return color;
    }

    public Set<ChatFormatting> getFormats() {
        return Set.copyOf(formats);
    }

    public FontDescription getFont() {
        return font;
    }

    public Style withClickEvent(ClickEvent event) {
        return new Style(color, formats, font, event, hoverEvent);
    }

    public Style withHoverEvent(HoverEvent event) {
        return new Style(color, formats, font, clickEvent, event);
    }

    /** This style laid over {@code base}: what this one sets wins. */
    public Style applyTo(Style base) {
        Set<ChatFormatting> merged = EnumSet.noneOf(ChatFormatting.class);
        merged.addAll(base.formats);
        merged.addAll(formats);
        return new Style(color != null ? color : base.color, merged, font != null ? font : base.font,
                clickEvent != null ? clickEvent : base.clickEvent, hoverEvent != null ? hoverEvent : base.hoverEvent);
    }

    public Style withColor(int rgb) {
        return new Style(new TextColor(rgb), formats, font, clickEvent, hoverEvent);
    }

    public Style withFont(FontDescription font) {
        return new Style(color, formats, font, clickEvent, hoverEvent);
    }

    public Style withItalic(boolean italic) {
        Set<ChatFormatting> newFormats = EnumSet.noneOf(ChatFormatting.class);
        newFormats.addAll(formats);
        if (italic) {
            newFormats.add(ChatFormatting.ITALIC);
        } else {
            newFormats.remove(ChatFormatting.ITALIC);
        }
        return new Style(color, newFormats, font, clickEvent, hoverEvent);
    }

    /** A colour format sets the colour; any other format is added to the formats. */
    public Style applyFormats(ChatFormatting... applied) {
        TextColor newColor = color;
        Set<ChatFormatting> newFormats = EnumSet.noneOf(ChatFormatting.class);
        newFormats.addAll(formats);
        for (ChatFormatting format : applied) {
            if (format.isColor()) {
                newColor = new TextColor(format.getColor());
            } else {
                newFormats.add(format);
            }
        }
        return new Style(newColor, newFormats, font, clickEvent, hoverEvent);
    }
}
