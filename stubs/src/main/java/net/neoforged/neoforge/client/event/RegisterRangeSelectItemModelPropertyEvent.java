// Stand-in of the host's API for this project: not the real host.
package net.neoforged.neoforge.client.event;

public class RegisterRangeSelectItemModelPropertyEvent {
}
