// Stand-in of the host's API for this project: not the real host.
package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.ComponentContents;

public record LiteralContents(String text) implements ComponentContents {
    @Override
    public String getText() {
        return text;
    }
}
