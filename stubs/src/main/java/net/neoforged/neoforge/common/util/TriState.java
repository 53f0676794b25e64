// Stand-in of the host's API for this project: not the real host.
package net.neoforged.neoforge.common.util;

public class TriState {
}
