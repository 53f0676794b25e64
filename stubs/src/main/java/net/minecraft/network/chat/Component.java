// Stand-in of the host's API for this project: not the real host.
package net.minecraft.network.chat;

import java.util.List;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.network.chat.contents.LiteralContents;
import net.minecraft.network.chat.contents.TranslatableContents;

public interface Component extends FormattedText {
    static MutableComponent literal(String text) {
        return new MutableComponent(new LiteralContents(text));
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(new TranslatableContents(key, args));
    }

    static MutableComponent empty() {
        return literal("");
    }

    ComponentContents getContents();

    Style getStyle();

    List<Component> getSiblings();

    /** This component's own text followed by its siblings'. */
    @Override
    default String getString() {
        StringBuilder text = new StringBuilder(getContents().getText());
        for (Component sibling : getSiblings()) {
            text.append(sibling.getString());
        }
        return text.toString();
    }

    /** A copy with the same contents and style and a new list of the same siblings. */
    default MutableComponent copy() {
        MutableComponent copy = new MutableComponent(getContents()).setStyle(getStyle());
        getSiblings().forEach(copy::append);
        return copy;
    }

    /** The text laid out for drawing, in this component's style. */
    default FormattedCharSequence getVisualOrderText() {
        return FormattedCharSequence.forward(getString(), getStyle());
    }
}
