// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.level;

import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/** The structures placed in a level: none, as the stand-in generates no structures. */
public class StructureManager {
    public StructureStart getStructureWithPieceAt(int x, int y, int z, Structure structure) {
        return StructureStart.INVALID_START;
    }
}
