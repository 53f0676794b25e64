// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;

/** One placed structure: its pieces. A start without pieces is the invalid start. */
public class StructureStart {
    public static final StructureStart INVALID_START = new StructureStart(List.of());

    private final List<StructurePiece> pieces;

    public StructureStart(List<StructurePiece> pieces) {
        this.pieces = List.copyOf(pieces);
    }

    public boolean isValid() {
        return !pieces.isEmpty();
    }

    public List<StructurePiece> getPieces() {
        return pieces;
    }
}
