// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.level.levelgen;

import java.util.function.Predicate;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;

/** The height of one chunk's 16 x 16 columns for one type: one above the highest block the type counts. */
public class Heightmap {
    private final Types type;
    private final int[] heights = new int[256];

    public Heightmap(Types type, int minY) {
        this.type = type;
        java.util.Arrays.fill(heights, minY);
    }

    /** Raises the column at local x, z when the state at y counts and lies above it; true when it changed. */
    public boolean update(int x, int y, int z, BlockState state) {
        int i = (x & 15) + (z & 15) * 16;
        if (y + 1 <= heights[i] || !type.isOpaque().test(state)) return false;
        heights[i] = y + 1;
        return true;
    }

    public enum Types {
        WORLD_SURFACE_WG(s -> !s.isAir()),
        WORLD_SURFACE(s -> !s.isAir()),
        OCEAN_FLOOR_WG(BlockState::isSolid),
        OCEAN_FLOOR(BlockState::isSolid),
        MOTION_BLOCKING(s -> s.isSolid() || !s.getFluidState().isEmpty()),
        MOTION_BLOCKING_NO_LEAVES(s -> (s.isSolid() || !s.getFluidState().isEmpty())
                && !(s.getBlock() instanceof LeavesBlock));

        private final Predicate<BlockState> opaque;

        Types(Predicate<BlockState> opaque) {
            this.opaque = opaque;
        }

        public Predicate<BlockState> isOpaque() {
            return opaque;
        }
    }
}
