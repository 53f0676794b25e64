// Stand-in of the host's API for this project: not the real host.
package net.minecraft.util;

public enum Unit {
    INSTANCE
}
