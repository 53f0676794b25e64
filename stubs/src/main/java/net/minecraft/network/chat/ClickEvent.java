// Stand-in of the host's API for this project: not the real host.
package net.minecraft.network.chat;

/** What clicking a piece of chat text does. */
public interface ClickEvent {
    record RunCommand(String command) implements ClickEvent {}
}
