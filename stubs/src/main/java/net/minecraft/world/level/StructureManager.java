// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.level;

import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/** The structures placed in a level: the starts its chunks keep. */
public class StructureManager {
    private final Level level;

    public StructureManager(Level level) {
        this.level = level;
    }

    /** The start of that structure, kept by one of the level's chunks, whose piece holds the position. */
    public StructureStart getStructureWithPieceAt(int x, int y, int z, Structure structure) {
        for (LevelChunk chunk : level.loadedChunks()) {
            StructureStart start = chunk.getAllStarts().get(structure);
            if (start != null && start.getPieces().stream().anyMatch(p -> p.getBoundingBox().isInside(x, y, z))) return start;
        }
        return StructureStart.INVALID_START;
    }
}
