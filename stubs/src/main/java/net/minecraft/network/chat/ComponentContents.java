// Stand-in of the host's API for this project: not the real host.
package net.minecraft.network.chat;

/** What a component says before its siblings: a literal text or a translation key. */
public interface ComponentContents {
    /** The text this part gives to {@link Component#getString()}. */
    String getText();
}
