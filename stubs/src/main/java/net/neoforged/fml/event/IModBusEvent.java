// Stand-in of the host's API for this project: not the real host.
package net.neoforged.fml.event;

/** Marks the events fired on a mod's own bus. */
public interface IModBusEvent {
}
