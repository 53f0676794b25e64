// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.level.pathfinder;

import java.util.List;
import net.minecraft.core.BlockPos;

/** A walk as its block nodes, and whether it ends at the target. */
public final class Path {
    private final List<BlockPos> nodes;
    private final boolean reached;

    public Path(List<BlockPos> nodes, boolean reached) {
        this.nodes = List.copyOf(nodes);
        this.reached = reached;
    }

    public int getNodeCount() {
        return nodes.size();
    }

    public boolean canReach() {
        return reached;
    }
}
