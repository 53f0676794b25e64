// Stand-in of the host's API for this project: not the real host.
package net.neoforged.fml.config;

public class ModConfig {
    public static class Type {
    }
}
