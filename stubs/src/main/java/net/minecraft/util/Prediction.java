// Stand-in of the host's API for this project: not the real host.
package net.minecraft.util;

/** Which side acts on a player's action. */
public enum Prediction {
    SERVER_ONLY
}
