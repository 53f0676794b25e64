// Stand-in of the host's API for this project: not the real host.
package net.neoforged.neoforge.common.util;

/** True, false, or left to the default. */
public enum TriState {
    TRUE, FALSE, DEFAULT
}
