// Stand-in of the host's API for this project: not the real host.
package net.neoforged.fml.config;

import net.neoforged.neoforge.common.ModConfigSpec;

/** A config registered by a mod: its type and its spec. */
public record ModConfig(Type type, ModConfigSpec spec) {
    public enum Type {
        COMMON, CLIENT, SERVER, STARTUP, LOCAL
    }
}
