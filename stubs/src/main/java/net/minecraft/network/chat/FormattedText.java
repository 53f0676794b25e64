// Stand-in of the host's API for this project: not the real host.
package net.minecraft.network.chat;

public interface FormattedText {
    /** The plain text, without styles. */
    String getString();
}
