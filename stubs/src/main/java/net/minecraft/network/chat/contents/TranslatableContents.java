// Stand-in of the host's API for this project: not the real host.
package net.minecraft.network.chat.contents;

import java.util.List;
import net.minecraft.network.chat.ComponentContents;

/** A translation key and its arguments; no language is loaded, so its text is the key. */
public final class TranslatableContents implements ComponentContents {
    private final String key;
    private final List<Object> args;

    public TranslatableContents(String key, Object... args) {
        this.key = key;
        this.args = List.of(args);
    }

    public String getKey() {
        return key;
    }

    public List<Object> getArgs() {
        return args;
    }

    @Override
    public String getText() {
        return key;
    }
}
