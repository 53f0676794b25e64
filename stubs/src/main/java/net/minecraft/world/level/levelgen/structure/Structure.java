// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.level.levelgen.structure;

public class Structure {
    public static class StructureSettings {
    }
}
