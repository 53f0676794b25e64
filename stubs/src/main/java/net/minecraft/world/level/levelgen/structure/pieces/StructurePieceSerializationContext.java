// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.level.levelgen.structure.pieces;

public class StructurePieceSerializationContext {
}
